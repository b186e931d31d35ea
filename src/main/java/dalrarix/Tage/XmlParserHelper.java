/*
 * Writes the backed-up references of one day, year or link into AppState's DiaryDatabase. Each
 * EinVerweis element gives Ziel, Anzeige, Typ and an optional Position. The kind argument alone
 * decides whether date, year or link is the owner key and which tables are filled.
 */
package dalrarix.Tage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlParserHelper {
    // Speichert die <EinVerweis>-Elemente eines Tages, Jahres oder Links (Umkehrung von writeItemXml)
    static void parseReferences(NodeList verweise, ScreenKind kind, Long date, int year, String link) {
        DiaryDatabase store = AppState.get().store;
        for (int i = 0; i < verweise.getLength(); i++) {
            Element verweis = (Element) verweise.item(i);
            // Ziel, Anzeige and Typ must be present in every element, since item(0) is used
            // unchecked; an empty Anzeige tag yields an empty caption.
            String ziel = verweis.getElementsByTagName("Ziel").item(0).getTextContent();
            String anzeige = verweis.getElementsByTagName("Anzeige").item(0).getTextContent();
            String typ = verweis.getElementsByTagName("Typ").item(0).getTextContent();
            // ältere Backups haben noch keine Position
            NodeList positionen = verweis.getElementsByTagName("Position");
            int position = positionen.getLength() > 0 ? DiaryUtils.parseIntSafe(positionen.item(0).getTextContent()) : 0;

            // Bilder
            if (typ.equals("B")) {
                // Type B becomes a picture row with Ziel as path and Position as order, and
                // Anzeige is dropped; the continue below skips the reference insert.
                switch (kind) {
                    case Tage:
                        store.insertDayImage(new MediaItem(date, ziel, position));
                        break;

                    case Jahre:
                        store.insertYearImage(new MediaItem(year, ziel, position));
                        break;

                    case Links:
                        store.insertLinkImage(new MediaItem(link, ziel, position));
                        break;

                    default:
                        break;
                }
                continue;
            }

            // Dateien werden als "D" exportiert und sind Verweise vom Typ "B"
            if (typ.equals("D"))
                typ = "B";
            // All other types become reference rows. For example, Ziel /m/lied.mp3, Anzeige Lied,
            // Typ A and Position 0 on a day go to insertDayLink with the same four values.
            switch (kind) {
                case Tage:
                    store.insertDayLink(date, ziel, anzeige, typ, position);
                    break;

                case Jahre:
                    store.insertYearLink(year, ziel, anzeige, typ, position);
                    break;

                case Links:
                    store.insertLinkRow(link, ziel, anzeige, typ, position);
                    break;

                default:
                    break;
            }
        }
    }
}
