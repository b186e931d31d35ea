/*
 * Stores a diary of days, years and named links in SQLite, together with each entry's images,
 * typed references and favourites, and moves that data to and from XML backups. Entries live in
 * three main tables, keyed by a yyyymmdd date number, a year or a link string. Each has an image
 * table and a reference table whose Typ column separates plain references from virtual ('V') media
 * rows. Readers assemble ListGroup objects from those tables, and the save methods rewrite an
 * entry by deleting all its child rows and reinserting them in list order. Import, cleanup and
 * link renaming run inside explicit BEGIN/COMMIT transactions on the one shared database handle,
 * and many steps read or write process-wide state held by AppState.
 */
package dalrarix.Tage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callbacks.EntryActionListener;
import callbacks.SyncOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends SQLiteOpenHelper so the framework runs onCreate on first open; every query and write
 * below goes through the single database handle held in the field that follows.
 */
public class DiaryDatabase extends SQLiteOpenHelper {
    /**
     * Opened during construction, right after the superclass constructor returns, so the tables
     * exist before the constructor body runs ensureSettingsColumns. On a fresh install this call
     * triggers onCreate, which assigns the field itself because this initializer has not returned
     * yet. Every method uses this one handle, including the raw BEGIN, COMMIT and ROLLBACK
     * statements, so transaction state is shared by all callers.
     */
    private SQLiteDatabase database = getWritableDatabase();
    /**
     * Kept for resource lookups; loadFavoritesEntry reads the favourites label string through it.
     */
    private final Context context;

    /**
     * Stays at 1, so new columns never arrive through onUpgrade; ensureSettingsColumns patches
     * them in on every construction instead.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "TageJahre.db";

    // Table Names
    static private final String TABLE_TAGE = "Tage";
    /**
     * Each child table repeats its parent's key column: the Tage tables hold Datum, the Jahre
     * tables hold Jahr and the Links tables hold Link. Image tables store Bild and Position.
     * Reference tables store Ziel, Anzeige, Typ and Position, with Typ 'V' marking virtual media
     * rows.
     */
    static private final String TABLE_TAGE_BILDER = "TageBilder";
    static private final String TABLE_TAGE_LINKS = "TageLinks";
    static private final String TABLE_JAHRE = "Jahre";
    static private final String TABLE_JAHRE_BILDER = "JahreBilder";
    static private final String TABLE_JAHRE_LINKS = "JahreLinks";
    /**
     * Links rows are keyed by the Link text and carry a display title in Anzeige. findLink matches
     * either column case-insensitively, while the update and delete methods match Link exactly.
     */
    static private final String TABLE_LINKS = "Links";
    static private final String TABLE_LINKS_BILDER = "LinksBilder";
    static private final String TABLE_LINKS_LINKS = "LinksLinks";
    /**
     * Holds the app settings; saveSettings and resetSettings update every row at once and
     * loadSettings keeps the values of the last row it reads.
     */
    static private final String TABLE_SETTINGS = "Settings";
    /**
     * Favourite media files with a sort Position; rows are addressed by their Bild path alone or
     * by path plus position.
     */
    static private final String TABLE_FAVORITEN = "Favoriten";

    /**
     * Imports one <EinLink> backup element. Every tag is fetched with item(0) directly, so a
     * missing tag throws and importDocument rolls back the whole import. An entry is skipped when
     * its content starts with <NoNoNo> or when the stored copy has a Modified value at least as
     * large. Otherwise the row is inserted or updated, and all its images and references are
     * replaced by those in the XML.
     */
    private void importLink(Element einLinkElement) {
        Boolean lesezeichen = false;

        // Auslesen des XML-Inhalts
        String link = einLinkElement.getElementsByTagName("Link").item(0).getTextContent();
        String anzeige = einLinkElement.getElementsByTagName("Anzeige").item(0).getTextContent();
        String inhalt = einLinkElement.getElementsByTagName("Inhalt").item(0).getTextContent();
        String modified = einLinkElement.getElementsByTagName("Modified").item(0).getTextContent();
        // Only the value 1 sets the bookmark; any other integer leaves it false, and a non-numeric
        // value throws NumberFormatException.
        if (Integer.parseInt(einLinkElement.getElementsByTagName("Lesezeichen").item(0).getTextContent()) == 1)
            lesezeichen = true;

        // Medienkarte and Art hold enum ordinals and are mapped back through DiaryUtils before the
        // NoNoNo check, so a malformed number fails even for an entry that would be skipped.
        ViewMode laylt = DiaryUtils.parseLayoutMode(Integer.parseInt(einLinkElement.getElementsByTagName("Medienkarte").item(0).getTextContent()));

        SelectionMode art = DiaryUtils.parseGroupMode(Integer.parseInt(einLinkElement.getElementsByTagName("Art").item(0).getTextContent()));

        // Einträge mit <NoNoNo> nicht importieren
        if (inhalt.startsWith("<NoNoNo>"))
            return;

        // Cleans markup before storage, so the stored Inhalt has the same plain form as the other
        // content written by this class.
        inhalt = normalizeContent(inhalt);

        // Ist der Link bereits in der Tabelle vorhanden?
        Long mod = Long.valueOf(modified);
        // findLink also matches on the Anzeige title and ignores case, so a backup link counts as
        // existing when a stored row has that title.
        ListGroup existing = findLink(AppState.getInstance().mainActivity, link, false);
        boolean isNew = existing == null;
        // The newer timestamp wins. With a stored Modified of 500, an incoming 500 or 400 is
        // ignored together with its references, while 501 replaces the row.
        if (!isNew && mod <= existing.modified) return;
        // A new link is inserted with SelectionMode.System, so the Art value read from the XML
        // reaches the database only through updateLink on an existing row. insertLink refuses to
        // add a duplicate on its own.
        if (isNew)
            insertLink(AppState.getInstance().mainActivity, link, anzeige, inhalt, lesezeichen, laylt, SelectionMode.System, Long.valueOf(modified));
        else
            updateLink(link, inhalt, lesezeichen, laylt, art, mod);
        // All three child sets are cleared before parseReferences refills them, so reimporting the
        // same backup does not pile up duplicate images or references.
        deleteLinkImages(link);
        deleteLinkVirtualLinks(link);
        deleteLinkNonVirtualLinks(link);
        // The day and year arguments are zero because the owner here is identified by the link
        // string.
        XmlParserHelper.parseReferences(einLinkElement.getElementsByTagName("EinVerweis"), ScreenKind.Links, 0L, 0, link);
    }

    /**
     * Turns an <EinePlaylist> element into a link entry whose references are the playlist's files
     * with Typ 'A'. Any link with the computed title is deleted first, so an imported playlist
     * replaces what was stored. Three names in the first switch are not imported at all.
     */
    private void importPlaylist(Element einePlaylistElement) {
        // Auslesen des XML-Inhalts
        String bezeichnung = einePlaylistElement.getElementsByTagName("Bezeichnung").item(0).getTextContent();

        // These three names fall through to break and leave the database untouched.
        switch (bezeichnung) {
            case "Orange":
            case "Sundog":
            case "Suburban Garden":
                break;

            default: {
                // Titles get a "Playlist " prefix, so "Jazz" becomes "Playlist Jazz". The single
                // literal tested next keeps its bare name and is the only playlist imported as a
                // bookmark.
                String title = "Playlist " + bezeichnung;
                boolean lesezeichen = bezeichnung.equals("101010010000");
                if (lesezeichen)
                    title = bezeichnung;

                // Ist der Link bereits in der Tabelle vorhanden?
                ListGroup existing = findLink(AppState.getInstance().mainActivity, title, false);

                // Den alten Eintrag löschen
                if (existing != null) deleteLink(title);

                // Titel anpassen bzw. Link neu einfügen
                switch (bezeichnung) {
                    // For these four names the title becomes the bare name and no link is
                    // inserted. Their files are attached to whatever link of that name exists; if
                    // none does, the rows are still written to LinksLinks under that name. The
                    // deletion above used the prefixed title, so the bare-name link keeps its
                    // earlier references.
                    case "Porcupine Tree":
                    case "Coldplay":
                    case "Rush":
                    case "Red Hot Chili Peppers":
                        title = bezeichnung;
                        break;

                    default:
                        // A fresh, empty link in vertical view mode with Modified 0, which
                        // insertLink replaces with the current timestamp.
                        insertLink(AppState.getInstance().mainActivity, title, title, "", lesezeichen, ViewMode.Vertikal, SelectionMode.System, 0L);
                        break;
                }

                // der Eintrag, wie er jetzt ist (die Verweise des alten sind gelöscht)
                existing = findLink(AppState.getInstance().mainActivity, title, false);

                // ggf. alle neuen Dateien importieren
                NodeList eineDateiListe = einePlaylistElement.getElementsByTagName("EineDatei");
                // Each non-empty Datei becomes one reference row with Typ 'A' and position 0, in
                // document order.
                for (int k = 0; k < eineDateiListe.getLength(); k++) {
                    Element eineDateiElement = (Element) eineDateiListe.item(k);
                    String datei = eineDateiElement
                            .getElementsByTagName("Datei").item(0).getTextContent();
                    // A file is inserted unless it equals the first reference already on the link,
                    // compared case-insensitively. A link inserted a moment ago has no references,
                    // so in that case every non-empty file is added.
                    if (!datei.equals("")) {
                        // Titel ggf. bereinigen
                        String caption = DiaryUtils.stripPathAndExt(datei);
                        caption = caption.replace(bezeichnung + " - ", "");
                        caption = caption.replace(bezeichnung, "");
                        // bezeichnung is rewritten inside the loop, so the second pair of
                        // replacements and all later files use the name without a "Playlist "
                        // prefix.
                        bezeichnung = bezeichnung.replace("Playlist ", "");
                        caption = caption.replace(bezeichnung + " - ", "");
                        caption = caption.replace(bezeichnung, "");

                        // Gibt es die Datendatei bereits (erster Verweis des Eintrags)?
                        if (existing == null || existing.links == null || !existing.links.iterator().hasNext() ||
                                !(existing.links.iterator().next().name.toLowerCase().equals(datei.toLowerCase())))
                            insertLinkRow(title, datei, caption, "A", 0);
                    }
                }
                break;
            }
        }
    }

    // importiert den XML-Eintrag eines Tages samt seinen Verweisen
    private void importDay(Element einTagElement) {
        Boolean lesezeichen = false;

        // Auslesen des XML-Inhalts
        long datum = Long.parseLong(einTagElement.getElementsByTagName("Datum").item(0).getTextContent());
        String inhalt = einTagElement.getElementsByTagName("Inhalt").item(0).getTextContent();
        String modified = einTagElement.getElementsByTagName("Modified").item(0).getTextContent();

        // Same reading rules as importLink: every tag must exist, Lesezeichen counts only when it
        // is 1, and Datum must parse as a plain long in yyyymmdd form.
        if (Integer.parseInt(einTagElement.getElementsByTagName("Lesezeichen").item(0).getTextContent()) == 1)
            lesezeichen = true;

        // The layout and selection ordinals are converted before the NoNoNo check, so a bad number
        // throws even for a skipped day.
        ViewMode laylt = DiaryUtils.parseLayoutMode(Integer.parseInt(einTagElement.getElementsByTagName("Medienkarte").item(0).getTextContent()));

        SelectionMode arten = DiaryUtils.parseGroupMode(Integer.parseInt(einTagElement.getElementsByTagName("Art").item(0).getTextContent()));

        // Einträge mit <NoNoNo> nicht importieren
        if (inhalt.startsWith("<NoNoNo>"))
            return;

        inhalt = normalizeContent(inhalt);

        // Ist der Tag bereits in der Tabelle vorhanden?
        Long mod = Long.valueOf(modified);
        // Looked up by exact Datum. A stored day with Modified 800 blocks an incoming 800 but not
        // 801.
        ListGroup existing = findDay(AppState.getInstance().mainActivity, datum, false);
        boolean exists = existing != null;
        if (exists && mod <= existing.modified) return;
        // An existing day takes the XML Art value. A new day goes through insertDay, which always
        // stores Art 0 and does no duplicate check of its own, so the findDay test above is what
        // keeps one row per Datum here.
        if (exists)
            updateDay(datum, inhalt, lesezeichen, laylt, arten, mod);
        else
            insertDay(datum, inhalt, lesezeichen, laylt, Long.valueOf(modified));

        // The day's images and both kinds of references are cleared first, so parseReferences
        // rebuilds them exactly from the backup.
        deleteDayImages(datum);
        deleteDayVirtualLinks(datum);
        deleteDayNonVirtualLinks(datum);
        // Only the date identifies the owner; the year argument 0 and the empty link string are
        // not used for a day.
        XmlParserHelper.parseReferences(einTagElement.getElementsByTagName("EinVerweis"), ScreenKind.Tage, datum, 0, "");
    }

    /**
     * Writes an edited link back in full. The row's content fields are updated, then every image,
     * virtual row and ordinary reference is deleted and recreated from the ListGroup. The link key
     * itself stays unchanged; saveLink handles renaming. Ordinary references are stored with
     * position 0.
     */
    private void saveLinkItem(ListGroup edited) {
        updateLink(edited.link, edited.text, edited.bookmarked, edited.viewMode, edited.selectionMode, edited.modified);
        deleteLinkNonVirtualLinks(edited.link);
        deleteLinkImages(edited.link);
        deleteLinkVirtualLinks(edited.link);
        // One running position, starting at 1, is shared by images and virtual rows in
        // getCombined's order. For [image a, virtual v, image b], a gets 1 in LinksBilder, v gets
        // 2 as a 'V' row in LinksLinks and b gets 3.
        int position = 1;
        // Bilder und virtuelle Links einfügen
        for (MediaItem ref : edited.getCombined()) {
            // Non-persistent items are written as images. Their link and position fields are set
            // on the MediaItem objects themselves, so the caller's list reflects the saved order.
            if (!ref.persistent) {
                ref.link = edited.link;
                ref.position = position;
                insertLinkImage(ref);
                position++;
            } else
                insertLinkRow(edited.link, ref.path, "", "V", position++);
        }
        // Verweise einfügen
        for (Item ref : edited.links)
            insertLinkRow(edited.link, ref.name, ref.caption, ref.kind, 0);
    }

    /**
     * A tolerant reader for the legacy settings block. A missing tag gives false, and only the
     * exact text "1" gives true, so "true" or " 1" read as false.
     */
    private boolean readBoolTag(Element xml, String tagName) {
        NodeList nodes = xml.getElementsByTagName(tagName);
        if (nodes != null && (nodes.getLength() >= 1)) {
            String value = nodes.item(0).getTextContent();
            return value.equals("1");
        }
        return false;
    }

    /**
     * A missing tag gives 0. Text that is present but not an integer throws NumberFormatException,
     * which importDocument turns into a rollback.
     */
    private int readIntTag(Element xml, String tagName) {
        NodeList nodes = xml.getElementsByTagName(tagName);
        if (nodes != null && (nodes.getLength() >= 1)) {
            return Integer.parseInt(nodes.item(0).getTextContent());
        }
        return 0;
    }

    /**
     * Removes only this link's 'V' rows; its images and ordinary references remain.
     */
    private void deleteLinkVirtualLinks(String link) {
        database.delete(TABLE_LINKS_LINKS, "Link=? AND Typ='V'", new String[]{link});
    }

    /**
     * A missing tag yields the empty string rather than null, so callers can store the result
     * directly.
     */
    private String readStringTag(Element xml, String tagName) {
        NodeList nodes = xml.getElementsByTagName(tagName);
        if (nodes != null && (nodes.getLength() >= 1)) {
            return nodes.item(0).getTextContent();
        }
        return "";
    }

    /**
     * The same delete-and-reinsert scheme as saveLinkItem, keyed by the year number. Images and
     * virtual rows share one running position from 1, and ordinary references are stored with
     * position 0.
     */
    private void saveYearItem(ListGroup edited) {
        updateYear(edited.year, edited.text, edited.bookmarked, edited.viewMode, edited.selectionMode, edited.modified);
        deleteYearNonVirtualLinks(edited.year);
        deleteYearImages(edited.year);
        deleteYearVirtualLinks(edited.year);
        int position = 1;
        // Bilder und virtuelle Links einfügen
        for (MediaItem ref : edited.getCombined()) {
            if (!ref.persistent) {
                ref.year = edited.year;
                ref.position = position;
                insertYearImage(ref);
                position++;
            } else
                insertYearLink(edited.year, ref.path, "", "V", position++);
        }
        // Links einfügen
        for (Item ref : edited.links)
            insertYearLink(edited.year, ref.name, ref.caption, ref.kind, 0);

    }

    /**
     * Replaces each anchor element with its inner text. For <a href="x" title="t">Home</a>, the
     * whole match is found, the opening tag and </a> are removed, and "Home" replaces the anchor
     * in content.
     */
    private String stripAnchorTags(String content) {
        // A reluctant match from "<a" to the nearest "</a>". The dot does not match line breaks by
        // default, so an anchor spanning lines is left alone.
        Pattern p = Pattern.compile("(<a.+?</a>)");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String link = m.group(0);
            // The quote and title replacements run after the tags are gone, so they act on the
            // anchor's inner text.
            String replaced = link
                    .replaceAll("<a.+?>", "")
                    .replaceAll("</a>", "")
                    .replaceAll("\"", "'")
                    .replaceAll("title='.+?'", "");
            // replace substitutes every identical occurrence, so repeated copies of one anchor are
            // all handled on the first match. The Matcher keeps scanning the original string, not
            // the updated one.
            content = content.replace(link, replaced);
        }
        return content;
    }

    /**
     * Removes only the year's 'V' rows; its images and ordinary references stay.
     */
    private void deleteYearVirtualLinks(Integer jahr) {
        database.delete(TABLE_JAHRE_LINKS, "Jahr=? AND Typ = 'V'", new String[]{Integer.toString(jahr)});
    }

    /**
     * The superclass receives the database name and version. The field initializer that opens the
     * database runs between that call and the assignment below.
     */
    DiaryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Runs on every construction, so a database from an older install gains any missing
        // columns before the first query of the session.
        ensureSettingsColumns();

    }

    /**
     * Inserts the first Settings row with firstRun 1. This sets FirstTime to 1 and lets a tablet
     * start with ArtikelFormat 1. Only onCreate calls it.
     */
    private void insertDefaultSettings() {
        ContentValues values;
        values = defaultSettingsValues(1);

        database.insert(TABLE_SETTINGS, null, values);
    }

    // Adds any columns that are missing in databases created by older versions.
    private void ensureSettingsColumns() {
        // Each block probes one column by selecting it. If the column is missing, rawQuery throws,
        // and the catch adds the column (sometimes with companions) and fills existing rows with a
        // default value.
        try (Cursor cursor = database.rawQuery("SELECT EinzelTitel FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            // Values for upgraded rows come from these UPDATE statements, not from
            // defaultSettingsValues. For example, EinzelTitel becomes 21 here, while a fresh
            // tablet install gets 23.
            database.execSQL("ALTER TABLE Settings ADD COLUMN EinzelTitel INTEGER");
            database.execSQL("ALTER TABLE Settings ADD COLUMN EinzelText INTEGER");
            database.execSQL("UPDATE Settings SET EinzelTitel = 21");
            database.execSQL("UPDATE Settings SET EinzelText = 17");
        }
        try (Cursor cursor = database.rawQuery("SELECT VollbildTitel FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN VollbildTitel INTEGER");
            database.execSQL("ALTER TABLE Settings ADD COLUMN VollbildText INTEGER");
            database.execSQL("UPDATE Settings SET VollbildTitel = 24");
            database.execSQL("UPDATE Settings SET VollbildText = 20");
        }
        try (Cursor cursor = database.rawQuery("SELECT AutoLinks FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN AutoLinks INTEGER");
            database.execSQL("UPDATE Settings SET AutoLinks = 1");
        }
        try (Cursor cursor = database.rawQuery("SELECT LongTapFullscreen FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN LongTapFullscreen INTEGER");
            database.execSQL("UPDATE Settings SET LongTapFullscreen = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT LinksVertikal FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN LinksVertikal INTEGER");
            database.execSQL("UPDATE Settings SET LinksVertikal = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT ArtikelFormat FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN ArtikelFormat INTEGER");
            database.execSQL("UPDATE Settings SET ArtikelFormat = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT ShowClippi FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN ShowClippi INTEGER");
            database.execSQL("UPDATE Settings SET ShowClippi = 1");
        }
        // One probe covers four columns. Only AbTage is checked, so AbJahre, AbLinks and
        // AbLesezeichen are added together with it or not at all.
        try (Cursor cursor = database.rawQuery("SELECT AbTage FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN AbTage INTEGER");
            database.execSQL("UPDATE Settings SET AbTage = 1");
            database.execSQL("ALTER TABLE Settings ADD COLUMN AbJahre INTEGER");
            database.execSQL("UPDATE Settings SET AbJahre = 1");
            database.execSQL("ALTER TABLE Settings ADD COLUMN AbLinks INTEGER");
            database.execSQL("UPDATE Settings SET AbLinks = 0");
            database.execSQL("ALTER TABLE Settings ADD COLUMN AbLesezeichen INTEGER");
            database.execSQL("UPDATE Settings SET AbLesezeichen = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT Starts FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Starts INTEGER");
            database.execSQL("UPDATE Settings SET Starts = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT Bewertet FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Bewertet INTEGER");
            database.execSQL("UPDATE Settings SET Bewertet = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT Fett FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Fett INTEGER");
            database.execSQL("UPDATE Settings SET Fett = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT BildRand FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN BildRand INTEGER");
            database.execSQL("UPDATE Settings SET BildRand = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT VersionsInfo FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN VersionsInfo INTEGER");
            database.execSQL("UPDATE Settings SET VersionsInfo = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT DiaRund FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN DiaRund INTEGER");
            database.execSQL("UPDATE Settings SET DiaRund = 1");
        }
        // The Position probe on TageLinks also adds the column to JahreLinks and LinksLinks.
        // Existing references all start at position 0.
        try (Cursor cursor = database.rawQuery("SELECT Position FROM TageLinks", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE TageLinks ADD COLUMN Position INTEGER");
            database.execSQL("UPDATE TageLinks SET Position = 0");
            database.execSQL("ALTER TABLE JahreLinks ADD COLUMN Position INTEGER");
            database.execSQL("UPDATE JahreLinks SET Position = 0");
            database.execSQL("ALTER TABLE LinksLinks ADD COLUMN Position INTEGER");
            database.execSQL("UPDATE LinksLinks SET Position = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT Voll FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Voll INTEGER");
            database.execSQL("UPDATE Settings SET Voll = 1");
        }
        try (Cursor cursor = database.rawQuery("SELECT GanzOben FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN GanzOben INTEGER");
            database.execSQL("UPDATE Settings SET GanzOben = 1");
        }
        // Extension lists are stored as comma-and-space separated strings. Video and Bilder exist
        // only in databases that pass through this block; onCreate does not create them, and no
        // method in this class reads them.
        try (Cursor cursor = database.rawQuery("SELECT Audio FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Audio TEXT");
            database.execSQL("ALTER TABLE Settings ADD COLUMN Video TEXT");
            database.execSQL("ALTER TABLE Settings ADD COLUMN Bilder TEXT");
            database.execSQL("ALTER TABLE Settings ADD COLUMN Dateien TEXT");
            database.execSQL("UPDATE Settings SET Audio = 'mp3, wav'");
            database.execSQL("UPDATE Settings SET Bilder = 'jpg, jpeg, png, gif'");
            database.execSQL("UPDATE Settings SET Dateien = 'epub, pdf, txt'");
            database.execSQL("UPDATE Settings SET Video = 'mp4, mpg, mpeg, mkv, avi'");
        }
        try (Cursor cursor = database.rawQuery("SELECT Typen FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN Typen INTEGER");
            database.execSQL("UPDATE Settings SET Typen = 0");
        }
        try (Cursor cursor = database.rawQuery("SELECT FastScrollRechts FROM Settings", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Settings ADD COLUMN FastScrollRechts INTEGER");
            database.execSQL("UPDATE Settings SET FastScrollRechts = 0");
        }
        // Media holds each entry's ViewMode ordinal. All three entry tables gain it together,
        // starting at 0.
        try (Cursor cursor = database.rawQuery("SELECT Media FROM Tage", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            // LayoutModus
            database.execSQL("ALTER TABLE Tage ADD COLUMN Media INTEGER");
            database.execSQL("ALTER TABLE Jahre ADD COLUMN Media INTEGER");
            database.execSQL("ALTER TABLE Links ADD COLUMN Media INTEGER");
            database.execSQL("UPDATE Tage SET Media = 0");
            database.execSQL("UPDATE Jahre SET Media = 0");
            database.execSQL("UPDATE Links SET Media = 0");
        }
        // Art holds the SelectionMode ordinal. Probing only Tage means Jahre and Links are
        // upgraded together with it.
        try (Cursor cursor = database.rawQuery("SELECT Art FROM Tage", new String[]{})) {
            cursor.getCount();
        } catch (Exception ignored) {
            database.execSQL("ALTER TABLE Tage ADD COLUMN Art INTEGER");
            database.execSQL("ALTER TABLE Jahre ADD COLUMN Art INTEGER");
            database.execSQL("ALTER TABLE Links ADD COLUMN Art INTEGER");
            database.execSQL("UPDATE Tage SET Art = 0");
            database.execSQL("UPDATE Jahre SET Art = 0");
            database.execSQL("UPDATE Links SET Art = 0");
        }
    }

    // Removes references to missing files and missing entries, then saves the entry.
    private void pruneMissingFiles(ListGroup entry) {
        // The switches decide which reference kinds are checked. The later image checks read the
        // same object again through AppState.
        SyncOptions syncOptions = AppState.getInstance().syncOptions;

        // Items from itemsForFilter whose name is not a valid path are dropped from entry.links.
        // Empty names and the placeholder names survive, because isValidPath accepts them.
        for (Item item : entry.itemsForFilter())
            if (!isValidPath(item.name))
                entry.links.remove(item);
        // Targets are gathered into separate lists and removed after the loops. Removing from
        // entry.links or the media lists while iterating them would throw
        // ConcurrentModificationException.
        List<Item> removeList = new ArrayList<Item>();
        List<MediaItem> removeList_V = new ArrayList<MediaItem>();
        List<MediaItem> removeList_B = new ArrayList<MediaItem>();
        for (Item item : entry.links) {
            // Day references hold a yyyymmdd number in name. A non-numeric name throws
            // NumberFormatException, which rolls back the whole transaction in
            // applyPendingChanges.
            if (syncOptions.checkDays && item.kind.equals("T")) {
                ListGroup day = findDay(AppState.getInstance().mainActivity, Long.parseLong(item.name), true);
                if (day == null)
                    removeList.add(item);
            }
            if (syncOptions.checkYears && item.kind.equals("J")) {
                ListGroup year = findYear(AppState.getInstance().mainActivity, Integer.parseInt(item.name), true);
                if (year == null)
                    removeList.add(item);
            }
            if (syncOptions.checkLinks && item.kind.equals("L")) {
                ListGroup link = findLink(AppState.getInstance().mainActivity, item.name, true);
                if (link == null)
                    removeList.add(item);
            }
        }
        // primaryItems (images) are checked only when checkImages is set, and secondaryItems
        // (virtual media) only when checkVirtual is set.
        if (AppState.getInstance().syncOptions.checkImages)
            for (MediaItem mediaItem : entry.primaryItems)
                if (!isValidPath(mediaItem.path))
                    removeList_B.add(mediaItem);
        if (AppState.getInstance().syncOptions.checkVirtual)
            for (MediaItem mediaItem : entry.secondaryItems)
                if (!isValidPath(mediaItem.path))
                    removeList_V.add(mediaItem);

        for (Item item : removeList)
            entry.links.remove(item);
        for (MediaItem imageItem : removeList_B)
            entry.primaryItems.remove(imageItem);
        for (MediaItem imageItem : removeList_V)
            entry.secondaryItems.remove(imageItem);

        // Persists the pruned entry through the same delete-and-reinsert path as an edit, which
        // also refreshes the list cache.
        saveItem(entry);
    }

    // Leere Pfade und Platzhalter gelten als gültig
    private boolean isValidPath(String path) {
        // Empty paths, null and the three placeholder literals count as valid, so they are never
        // pruned or queued.
        if (path == null || path.equals("") || path.equals("xB1x") || path.equals("xB2x") || path.equals("xB3x"))
            return true;
        // Any other path is valid only if a file or directory exists there now. A path whose
        // storage is not currently available therefore counts as missing.
        return new File(path).exists();
    }

    /**
     * Builds a complete settings row. firstRun is 1 for the initial insert and 0 for a reset; it
     * is stored as FirstTime and also decides ArtikelFormat. Sizes depend on the tablet check, for
     * example TextGroesse 19 on a tablet and 17 otherwise. Hinweis is not included, so a fresh row
     * leaves it NULL.
     */
    private static ContentValues defaultSettingsValues(int firstRun) {
        ContentValues values;
        values = new ContentValues();
        // Side effect: stores the tablet result in AppState, where other code can read it.
        AppState.getInstance().tablet = DiaryUtils.isTablet();
        // The article format is switched on only for a first run on a tablet; a reset always
        // stores 0.
        values.put("ArtikelFormat", firstRun == 1 && AppState.getInstance().tablet ? 1 : 0);
        values.put("LongTapFullscreen", 0);
        values.put("AutoLinks", 1);
        // VersionsInfo records the running app's version code, which saveSettings also rewrites on
        // every save.
        values.put("VersionsInfo", AppState.getInstance().versionCode);
        values.put("Typen", 0);
        // These extension lists are longer than the ones the column-upgrade block writes into
        // older rows.
        values.put("Audio", "mp3, wav, aac, m4a");
        values.put("Dateien", "epub, pdf, txt, doc");
        values.put("LinksVertikal", 0);
        values.put("Passwort", "");
        values.put("Uebergang", 0);
        values.put("UebergangBilder", 1);
        values.put("FirstTime", firstRun);
        values.put("EditorTitelGroesse", AppState.getInstance().tablet ? 26 : 24);
        values.put("EditorTextGroesse", AppState.getInstance().tablet ? 21 : 20);
        values.put("EinzelTitel", AppState.getInstance().tablet ? 23 : 21);
        values.put("EinzelText", AppState.getInstance().tablet ? 19 : 17);
        values.put("VollbildTitel", AppState.getInstance().tablet ? 24 : 22);
        values.put("VollbildText", AppState.getInstance().tablet ? 21 : 20);
        values.put("TextGroesse", AppState.getInstance().tablet ? 19 : 17);
        values.put("TitelGroesse", AppState.getInstance().tablet ? 23 : 21);
        values.put("Abstand", 2);
        values.put("AbstandKarten", 32);
        values.put("AlleWoerter", 0);
        values.put("GanzeWoerter", 0);
        values.put("Rund", 1);
        values.put("Rand", 1);
        values.put("Indikator", 1);
        values.put("BildRand", 0);
        values.put("Anhaengen", 1);
        values.put("ShowClippi", 1);
        values.put("Wochentag", 1);
        values.put("FastScroll", 0);
        values.put("FastScrollRechts", 0);
        values.put("GanzOben", 1);
        values.put("Voll", 1);
        values.put("DiaRund", 1);
        values.put("Starts", 0);
        values.put("Bewertet", 0);
        values.put("AbTage", 1);
        values.put("AbJahre", 1);
        values.put("AbLinks", 0);
        values.put("AbLesezeichen", 0);
        return values;
    }

    /**
     * Serialises one entry's common fields and all its references under the parent element.
     * References go into one <Verweise> element in a fixed order: images as B, then link kinds L
     * and A, virtual media as V, then kinds B, T, J, W and M. Items of any other kind are not
     * written.
     */
    private void writeItemXml(Document document, ListGroup item, Element parent) {
        appendTextElement(document, parent, "Modified", item.modified.toString());
        appendTextElement(document, parent, "Inhalt", item.getBreakText());
        appendTextElement(document, parent, "Medienkarte", String.valueOf(item.viewMode.ordinal()));
        appendTextElement(document, parent, "Art", String.valueOf(item.selectionMode.ordinal()));
        appendTextElement(document, parent, "Lesezeichen", item.bookmarked ? "1" : "0");

        // Verweise
        Element eVerweise = appendChildElement(document, parent, "Verweise");
        // Images carry the MediaItem path and position with an empty Anzeige.
        for (MediaItem verweisItem : item.primaryItems) {
            Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

            appendTextElement(document, eEinVerweis, "Ziel", verweisItem.path);
            appendTextElement(document, eEinVerweis, "Anzeige", "");
            appendTextElement(document, eEinVerweis, "Typ", "B");
            appendTextElement(document, eEinVerweis, "Position", Integer.toString(verweisItem.position));
            appendTextElement(document, eEinVerweis, "Export", "1");
        }

        // Each kind gets its own pass over item.links, so the output groups references by type
        // whatever their order in the list.
        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("L")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "L");
                appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }
        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("A")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");
                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "A");
                appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }

        // Virtual media repeat the path as the Anzeige text.
        for (MediaItem verweisItem : item.secondaryItems) {
            Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

            appendTextElement(document, eEinVerweis, "Ziel", verweisItem.path);
            appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.path);
            appendTextElement(document, eEinVerweis, "Typ", "V");
            appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
            appendTextElement(document, eEinVerweis, "Export", "1");
        }

        for (Item verweisItem : item.links) {
            // Link items of kind "B" are exported with Typ "D".
            if (verweisItem.kind.equals("B")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "D");
                appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }
        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("T")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "T");
                // Day and year references are always written with position 0, whatever position
                // the item holds.
                appendTextElement(document, eEinVerweis, "Position", "0");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }

        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("J")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "J");
                appendTextElement(document, eEinVerweis, "Position", "0");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }

        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("W")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "W");
                appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }

        for (Item verweisItem : item.links) {
            if (verweisItem.kind.equals("M")) {
                Element eEinVerweis = appendChildElement(document, eVerweise, "EinVerweis");

                appendTextElement(document, eEinVerweis, "Ziel", verweisItem.name);
                appendTextElement(document, eEinVerweis, "Anzeige", verweisItem.caption);
                appendTextElement(document, eEinVerweis, "Typ", "M");
                appendTextElement(document, eEinVerweis, "Position", verweisItem.position + "");
                appendTextElement(document, eEinVerweis, "Export", "1");
            }
        }
    }

    /**
     * The same delete-and-reinsert scheme as saveLinkItem, keyed by the date. Each image's date
     * field is set so its row belongs to this day.
     */
    private void saveDayItem(ListGroup edited) {
        updateDay(edited.date, edited.text, edited.bookmarked, edited.viewMode, edited.selectionMode, edited.modified);
        deleteDayNonVirtualLinks(edited.date);
        deleteDayImages(edited.date);
        deleteDayVirtualLinks(edited.date);
        // Positions start at 1 and are shared by images and virtual rows. Ordinary references get
        // position 0.
        int position = 1;
        // Bilder und virtuelle Links speichern
        for (MediaItem ref : edited.getCombined()) {
            if (!ref.persistent) {
                ref.date = edited.date;
                ref.position = position;
                insertDayImage(ref);
                position++;
            } else
                insertDayLink(edited.date, ref.path, "", "V", position++);
        }
        // Links speichern
        for (Item ref : edited.links)
            insertDayLink(edited.date, ref.name, ref.caption, ref.kind, 0);
    }

    private void deleteDayVirtualLinks(Long datum) {
        database.delete(TABLE_TAGE_LINKS, "Datum=? AND Typ='V'", new String[]{Long.toString(datum)});
    }

    // Merkt den Schlüssel vor, wenn das Ziel eines Verweises nicht (mehr) existiert
    private void queueMissingLink(String typ, String linkString, String key) {
        // Checks whether one reference target still exists and, if it does not, adds the owner key
        // to AppState.pendingKeys. Link targets are matched by Link, days and years by number, and
        // media kinds A, V and B by path. Any other Typ is never queued.
        switch (typ) {
            case "L":
                // linkExists matches Link exactly. A target that differs from the stored key only
                // in case counts as missing here, although findLink would find it.
                if (!linkExists(linkString)) {
                    AppState.getInstance().pendingKeys.add(key);
                }
                break;

            case "T":
                // The target must parse as a long. A non-numeric value throws, which ends the scan
                // inside collectPendingKeys' catch.
                ListGroup day = findDay(AppState.getInstance().mainActivity, Long.parseLong(linkString), true);
                if (day == null) {
                    AppState.getInstance().pendingKeys.add(key);
                }
                break;

            case "J":
                ListGroup year = findYear(AppState.getInstance().mainActivity, Integer.parseInt(linkString), true);
                if (year == null) {
                    AppState.getInstance().pendingKeys.add(key);
                }
                break;

            case "A":
            case "V":
            case "B":
                if (!isValidPath(linkString))
                    AppState.getInstance().pendingKeys.add(key);
                break;
        }
    }

    /**
     * Appends one LIKE test with the keyword inside quotes, doubling each single quote. For
     * example, operator "OR INHALT", keyword "it's", prefix "% " and postfix " %" give " OR INHALT
     * LIKE '% it''s %' ". % and _ inside the keyword keep their LIKE meaning.
     */
    private void appendLikeClause(StringBuilder sb, String operator, String keyword, String prefix, String postfix) {
        sb.append(" ").append(operator).append(" LIKE '").append(prefix).append(keyword.replace("'", "''")).append(postfix).append("' ");
    }

    /**
     * Merges an image list into the link of the same name. If the link exists, only files whose
     * path is not yet among its images are added; otherwise the link is created first. Positions
     * come from the XML through DiaryUtils.parseIntSafe.
     */
    private void importImageList(Element eineBildliste) {
        // Auslesen des XML-Inhalts
        String bezeichnung = eineBildliste.getElementsByTagName("Bezeichnung").item(0).getTextContent();
        Element bilderElement = (Element) eineBildliste.getElementsByTagName("Bilder").item(0);
        NodeList eineDateiListe = bilderElement.getElementsByTagName("EineDatei");

        // Ist der Link bereits in der Tabelle vorhanden?
        ListGroup link = findLink(AppState.getInstance().mainActivity, bezeichnung, false);
        // The existing link is loaded in full, so primaryItems holds its stored images for the
        // duplicate check.
        if (link != null) {
            // Alle noch nicht existenten Bilder einfügen
            for (int i = 0; i < eineDateiListe.getLength(); i++) {
                Element eineDatei = (Element) eineDateiListe.item(i);
                String datei = eineDatei.getElementsByTagName("Datei").item(0).getTextContent();
                String position = eineDatei.getElementsByTagName("Position").item(0).getTextContent();
                if (!datei.equals("")) {
                    boolean found = false;
                    // The comparison is exact and case-sensitive. Files added earlier in this loop
                    // are not in primaryItems, so a path repeated within one list is inserted once
                    // for each occurrence.
                    for (MediaItem existingImage : link.primaryItems)
                        if (existingImage.path.equals(datei)) {
                            found = true;
                            break;
                        }
                    if (!found)
                        // Wenn noch nicht in der DB, dann einfügen
                        insertLinkImage(new MediaItem(bezeichnung, datei, DiaryUtils.parseIntSafe(position)));
                }
            }
        } else {
            // Wenn der Link noch nicht existiert, erzeuge ihn und speichere alle Bilder
            boolean lesezeichen = bezeichnung.equals("Family") || bezeichnung.equals("Urlaub");
            // A new link is bookmarked only for two literal names. It gets ViewMode.System,
            // SelectionMode.Mehrere and the timestamp from DiaryUtils.placeholderDateKey.
            insertLink(AppState.getInstance().mainActivity, bezeichnung, bezeichnung, "", lesezeichen, ViewMode.System, SelectionMode.Mehrere, DiaryUtils.placeholderDateKey());
            // Reloaded with kurz true, so primaryItems is an empty list and every non-empty file
            // in the list is inserted below.
            link = findLink(AppState.getInstance().mainActivity, bezeichnung, true);
            for (int i = 0; i < eineDateiListe.getLength(); i++) {
                Element eineDatei = (Element) eineDateiListe.item(i);
                String datei = eineDatei.getElementsByTagName("Datei").item(0).getTextContent();
                String position = eineDatei.getElementsByTagName("Position").item(0).getTextContent();
                if (!datei.equals("")) {
                    boolean found = false;
                    for (MediaItem existingImage : link.primaryItems)
                        if (existingImage.path.equals(datei)) {
                            found = true;
                            break;
                        }
                    if (!found)
                        insertLinkImage(new MediaItem(bezeichnung, datei, DiaryUtils.parseIntSafe(position)));
                }
            }
        }
    }

    /**
     * The same rules as importDay, keyed by year. The year text goes through
     * DiaryUtils.parseIntSafe, while the other numeric tags use Integer.parseInt and throw on bad
     * input.
     */
    private void importYear(Element einJahrElement) {
        Boolean lesezeichen = false;

        // Auslesen des XML-Inhalts
        String jahr = einJahrElement.getElementsByTagName("Jahr").item(0).getTextContent();
        String inhalt = einJahrElement.getElementsByTagName("Inhalt").item(0).getTextContent();
        String modified = einJahrElement.getElementsByTagName("Modified").item(0).getTextContent();
        if (Integer.parseInt(einJahrElement.getElementsByTagName("Lesezeichen").item(0).getTextContent()) == 1)
            lesezeichen = true;
        ViewMode laylt = DiaryUtils.parseLayoutMode(Integer.parseInt(einJahrElement.getElementsByTagName("Medienkarte").item(0).getTextContent()));

        SelectionMode art = DiaryUtils.parseGroupMode(Integer.parseInt(einJahrElement.getElementsByTagName("Art").item(0).getTextContent()));

        if (inhalt.startsWith("<NoNoNo>"))
            return;

        int jahrInteger = DiaryUtils.parseIntSafe(jahr);
        inhalt = normalizeContent(inhalt);

        // Ist das Jahr bereits in der Tabelle vorhanden?
        ListGroup existingYear = findYear(AppState.getInstance().mainActivity, jahrInteger, false);
        // The timestamp check only applies to an existing year. insertYear does its own existence
        // check and stores Art 0 for a new one.
        if (existingYear != null) {
            Long mod = Long.valueOf(modified);
            if (mod <= existingYear.modified) return;
            updateYear(jahrInteger, inhalt, lesezeichen, laylt, art, mod);
        } else
            insertYear(jahrInteger, inhalt, lesezeichen, laylt, Long.valueOf(modified));
        // The children are cleared after the row is written, and parseReferences rebuilds them
        // from the backup.
        deleteYearImages(jahrInteger);
        deleteYearVirtualLinks(jahrInteger);
        deleteYearNonVirtualLinks(jahrInteger);
        XmlParserHelper.parseReferences(einJahrElement.getElementsByTagName("EinVerweis"), ScreenKind.Jahre, 0L, jahrInteger, "");
    }

    /**
     * Builds a link-type Item for a link key and never returns null. The caption is the stored
     * Anzeige, or the empty string when no row matches the key exactly.
     */
    Item findLinkItem(String linkText) {
        Item result;
        String title = "";

        // Titel (Anzeige) des Links bestimmen
        Cursor cursor = database.rawQuery("SELECT Anzeige FROM Links WHERE Link=?", new String[]{linkText});
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                title = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            }
        } finally {
            // this gets called even if there is an exception somewhere above
            if (cursor != null)
                cursor.close();
        }
        // The Item's kind is always "L", so callers can store it directly as a link reference.
        result = new Item(linkText, title, "L");
        return result;
    }

    /**
     * A raw ROLLBACK paired with beginTransaction. SQLite raises an error if no transaction is
     * open.
     */
    public void rollbackTransaction() {
        database.execSQL("Rollback Transaction;");
    }

    // Liefert einen Link (evtl. inkl. aller Bilder und Verweise) als Klasse ListGroup zurück
    ListGroup findLink(EntryActionListener activity, String query, boolean kurz) {
        // Returns null when nothing matches. Only the first matching row is used. The query
        // matches Link or Anzeige, both case-insensitively, so "berlin" finds a link stored as
        // "Berlin".
        ListGroup link = null;
        Cursor cursor = database.rawQuery("SELECT Inhalt, Anzeige, Lesezeichen, Media, Art, Modified FROM Links WHERE Link = ? COLLATE NOCASE Or Anzeige = ? COLLATE NOCASE", new String[]{query, query});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            String anzeige = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            // Children are loaded by the passed query, not by the matched Link. After a match on
            // Anzeige or in a different case, images and references come only from rows whose Link
            // equals the query exactly. With kurz true the three lists stay empty, which is enough
            // for existence checks.
            List<MediaItem> virtualLinks = !kurz ? loadLinkImages(query) : new ArrayList<MediaItem>();
            List<MediaItem> virtualLinks2 = !kurz ? loadLinkVirtualRefs(query) : new ArrayList<MediaItem>();
            List<Item> links = !kurz ? loadLinkRelations(query) : new ArrayList<Item>();
            // The resulting ListGroup uses the query string as its link key.
            link = new ListGroup(activity, query, inhalt, anzeige, virtualLinks, links, virtualLinks2, lesezeichen == 1, media, art, modified);
        }
        cursor.close();
        return link;
    }

    /**
     * Maps a screen kind to the one-letter type used in references and bookmark exports.
     * Everything other than Links and Jahre, including the favourites screens, becomes "T".
     */
    String typeCode(ScreenKind activePage) {
        String typ;
        switch (activePage) {
            case Links:
                typ = "L";
                break;

            case Jahre:
                typ = "J";
                break;

            case Tage:
            default:
                typ = "T";
                break;
        }
        return typ;
    }

    // Liefert einen Link ohne Bilder und Verweise als Klasse ListGroup zurück
    ListGroup findLinkEntry(EntryActionListener activity, String query) {
        // Like findLink with kurz true, but it matches only the Link column, case-insensitively,
        // and ignores Anzeige. The child lists are always empty.
        ListGroup link = null;
        Cursor cursor = database.rawQuery("SELECT Inhalt, Anzeige, Lesezeichen, Media, Art, Modified FROM Links WHERE Link = ? COLLATE NOCASE COLLATE NOCASE", new String[]{query});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            String anzeige = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));

            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            List<MediaItem> virtualLinks = new ArrayList<MediaItem>();
            List<MediaItem> virtualLinks2 = new ArrayList<MediaItem>();
            List<Item> links = new ArrayList<Item>();
            link = new ListGroup(activity, query, inhalt, anzeige, virtualLinks, links, virtualLinks2, lesezeichen == 1, media, art, modified);
        }
        cursor.close();
        return link;
    }

    // Liefert das Sortierkriterium für einen Link anhand seines Typs
    // Die Bilder sind zum Schluss
    String categoryPrefix(String type) {
        // Prefixes control grouping in exportFileList: B gets "1: ", A "2: ", V "3: ", P "4: " and
        // anything else "9: ". The type is upper-cased first, so "a" maps like "A". Every prefix
        // is exactly three characters, which exportFileList relies on when it cuts them off.
        String sortCat;
        switch (type.toUpperCase()) {
            case "A":
                sortCat = "2: ";
                break;
            case "B":
                sortCat = "1: ";
                break;
            case "V":
                sortCat = "3: ";
                break;
            case "P":
                sortCat = "4: ";
                break;
            default:
                sortCat = "9: ";
                break;
        }
        return sortCat;
    }

    /**
     * Imports a parsed backup inside one transaction and reports counts in a Summary. Any
     * exception rolls back all changes and puts its message in Summary.error. The node lists for
     * links, image lists, days, years, favourites and settings are taken from AppState and must be
     * prepared before this call; playlists and bookmarks are read from the document itself. Counts
     * are the number of elements seen, including entries skipped as unchanged or marked <NoNoNo>.
     */
    Summary importDocument(Document document, FilterState filterState) {
        Summary result = new Summary();
        // Merges adjacent text nodes and drops empty ones throughout the document before any
        // values are read.
        document.getDocumentElement().normalize();

        // Wir fügen alles im Rahmen einer Transaktion ein. Mit Rollback haben wir eine Operation, die entweder
        // vollständig oder gar nicht durchgeführt wird.
        beginTransaction();
        // Sections are gated by filterState. Legacy backups skip playlists, image lists and
        // bookmarks, and only they can carry settings.
        try {
            // Verknüpfungen importieren
            if (filterState.includeLinks) {

                result.linkCount = 0;
                Integer linkCount;
                // AppState supplies the <EinLink> elements; the document passed in is not searched
                // for them.
                NodeList einLinkListe = AppState.getInstance().linkNodes;
                linkCount = einLinkListe.getLength();
                result.linkCount += linkCount;
                for (int temp = 0; temp < linkCount; temp++) {
                    Element einLinkElement = (Element) einLinkListe.item(temp);
                    importLink(einLinkElement);
                }

                // legacyFormat is read from AppState, so it must match the backup being imported.
                if (!AppState.getInstance().legacyFormat) {
                    // Playlists und Dateilisten
                    // die linkCount-Eigenschaft des resultItems beinhaltet in der Folge die Anzahl der Verknüpfungen, Playlisten und Dateilisten

                    NodeList eineLocalePlaylistListe = document.getElementsByTagName("EinePlaylist");
                    // linkCount adds links, playlists and image lists together. For example, 10
                    // links, 2 playlists and 3 image lists report 15.
                    result.linkCount += eineLocalePlaylistListe.getLength();
                    for (int temp = 0; temp < eineLocalePlaylistListe.getLength(); temp++) {
                        Element einePlaylistElement = (Element) eineLocalePlaylistListe.item(temp);
                        importPlaylist(einePlaylistElement);
                    }

                    // Dateilisten zu Links
                    Integer linkListCount;
                    NodeList eineBildListe = AppState.getInstance().imageListNodes;
                    linkListCount = eineBildListe.getLength();
                    result.linkCount += linkListCount;
                    for (int temp = 0; temp < linkListCount; temp++) {
                        Element eineBildlisteElement = (Element) eineBildListe.item(temp);
                        importImageList(eineBildlisteElement);
                    }
                }
            }

            // Tage importieren
            if (filterState.includeDays) {
                result.dayCount = 0;
                Integer tagCount;
                NodeList einTagListe = AppState.getInstance().dayNodes;
                tagCount = einTagListe.getLength();
                result.dayCount += tagCount;
                for (int temp = 0; temp < tagCount; temp++) {
                    Element einTagElement = (Element) einTagListe.item(temp);
                    importDay(einTagElement);
                }
            }

            // Jahre importieren
            if (filterState.includeYears) {
                result.yearCount = 0;
                Integer jahrCount;
                NodeList einJahrListe = AppState.getInstance().yearNodes;
                jahrCount = einJahrListe.getLength();
                result.yearCount += jahrCount;
                for (int temp = 0; temp < jahrCount; temp++) {
                    Element einJahrElement = (Element) einJahrListe.item(temp);
                    importYear(einJahrElement);
                }
            }

            // Favoriten
            if (filterState.includeFavorites) {
                result.favoriteCount = 0;
                Integer favCount;
                NodeList einFavListe = AppState.getInstance().favoriteNodes;
                favCount = einFavListe.getLength();
                result.favoriteCount += favCount;
                for (int temp = 0; temp < favCount; temp++) {
                    Element einFavoriteElement = (Element) einFavListe.item(temp);
                    String datei = einFavoriteElement.getElementsByTagName("Datei").item(0).getTextContent();
                    String position = einFavoriteElement.getElementsByTagName("Position").item(0).getTextContent();
                    // A favourite already stored under the same file path keeps its old position.
                    // Position must be an integer, or the whole import fails.
                    if (!isFavorite(datei))
                        insertFavorite(datei, Integer.parseInt(position));
                }
            }

            // Lesezeichen und ExArten importieren (nur bei neuen Backups)
            if (!AppState.getInstance().legacyFormat) {
                // bookmarkCount is the element count, even for entries with an unknown Typ that
                // change nothing.
                NodeList einLesezeichenListe = document.getElementsByTagName("EinLesezeichen");
                result.bookmarkCount = einLesezeichenListe.getLength();
                for (int temp = 0; temp < einLesezeichenListe.getLength(); temp++) {
                    Element einLesezeichenElement = (Element) einLesezeichenListe.item(temp);
                    String typ = einLesezeichenElement.getElementsByTagName("Typ").item(0).getTextContent();
                    switch (typ) {
                        case "T":
                            String datum = einLesezeichenElement.getElementsByTagName("Wert").item(0).getTextContent();
                            // The day value is read as yyyymmdd digit groups, for example
                            // "20210305" gives 2021, 3 and 5 for makeDateKey. A shorter string
                            // throws StringIndexOutOfBoundsException and rolls back the import.
                            setDayBookmark(DiaryUtils.makeDateKey(Integer.parseInt(datum.substring(0, 4)), Integer.parseInt(datum.substring(4, 6)), Integer.parseInt(datum.substring(6, 8))));
                            break;

                        case "J":
                            String jahr = einLesezeichenElement.getElementsByTagName("Wert").item(0).getTextContent();
                            setYearBookmark(Integer.parseInt(jahr));
                            break;

                        case "L":
                            String link = einLesezeichenElement.getElementsByTagName("Wert").item(0).getTextContent();
                            setLinkBookmark(link);
                            break;

                        default:
                            break;
                    }
                }
                NodeList exArtenList = document.getElementsByTagName("ExArten");
                for (int temp = 0; temp < exArtenList.getLength(); temp++) {
                    Element exArtenElement = (Element) exArtenList.item(temp);
                }
            }

            // Einstellungen importieren (nur im Legacy-Format)
            if (AppState.getInstance().legacyFormat && filterState.includeSettings) {
                // Settings are imported only when exactly one Einstellungen element exists.
                NodeList einstellungenListe = AppState.getInstance().settingsNodes;
                if (einstellungenListe.getLength() == 1) {
                    Element einstellungenElement = (Element) einstellungenListe.item(0);
                    // altes Backup
                    AppSettings settings = loadSettings();
                    // Current settings are loaded first, so columns without a legacy tag keep
                    // their values. Tags missing from the backup still overwrite their fields with
                    // 0 or false through the read helpers.
                    settings.titleSize = readIntTag(einstellungenElement, "KarteTitelGroesse");
                    settings.textSize = readIntTag(einstellungenElement, "KarteTextGroesse");
                    settings.lineSpacing = readIntTag(einstellungenElement, "KarteZeilenAbstand");
                    settings.cardSpacing = readIntTag(einstellungenElement, "KarteKartenAbstand");
                    settings.weekday = readBoolTag(einstellungenElement, "Wochentag");
                    settings.onTop = readBoolTag(einstellungenElement, "BilderUeberTitel");
                    settings.fullView = readBoolTag(einstellungenElement, "BilderEinzelnZeigen");
                    settings.border = readBoolTag(einstellungenElement, "Rand");
                    settings.rounded = readBoolTag(einstellungenElement, "Rund");
                    settings.indicator = readBoolTag(einstellungenElement, "Indikator");
                    settings.imageTransition = readIntTag(einstellungenElement, "AnimationBilder");
                    settings.editorTitleSize = readIntTag(einstellungenElement, "EditorTitelGroesse");
                    settings.editorTextSize = readIntTag(einstellungenElement, "EditorTextGroesse");
                    settings.useTypes = readBoolTag(einstellungenElement, "TypenVerwenden");
                    settings.allWords = readIntTag(einstellungenElement, "SucheAlleWoerter");
                    settings.wholeWords = readIntTag(einstellungenElement, "SucheGanzeWoerter");
                    settings.transition = readBoolTag(einstellungenElement, "Animation");
                    settings.fullView = readBoolTag(einstellungenElement, "Voll");
                    settings.linksVertical = readBoolTag(einstellungenElement, "LinksVertikal");
                    settings.append = readBoolTag(einstellungenElement, "Anhaengen");
                    settings.showClippi = readBoolTag(einstellungenElement, "ShowClippi");
                    settings.fastScroll = readBoolTag(einstellungenElement, "FastScroll");
                    settings.fastScrollRight = readBoolTag(einstellungenElement, "FastScrollRechts");
                    settings.roundDialogs = readBoolTag(einstellungenElement, "DialogeRund");
                    settings.bold = readBoolTag(einstellungenElement, "Fett");
                    settings.bold = readBoolTag(einstellungenElement, "Fett");
                    settings.longTapFullscreen = readBoolTag(einstellungenElement, "LongTapFullscreen");
                    settings.autoLinks = readBoolTag(einstellungenElement, "AutoLinks");
                    settings.audioTypes = readStringTag(einstellungenElement, "AudioTypen");
                    settings.fileTypes = readStringTag(einstellungenElement, "DateiTypen");
                    // saveSettings also reloads AppState.settings, so the imported values take
                    // effect at once.
                    saveSettings(settings);
                }
            }

            // Reached only when every section succeeded; all imported rows become visible
            // together.
            commitTransaction();
        } catch (Exception e) {
            // Counts assigned before the failure stay in the result, although their rows are
            // rolled back.
            result.error = e.getMessage();
            rollbackTransaction();
        }
        return result;
    }

    // Setzt das Lesezeichen für einen Link
    void setLinkBookmark(String query) {
        // Only sets the flag to 1. A key without an exact Link match updates no row.
        ContentValues values = new ContentValues();
        values.put("Lesezeichen", 1);

        database.update(TABLE_LINKS, values, "Link=?", new String[]{query});
    }

    // Erstellt eine Textdatei mit einer Liste aller verwendeten Mediendateien (Fotos, Videos und Audios)
    void exportFileList() throws IOException {
        // Writes a text listing of every media path used by images and by A, V and B references
        // into the public Downloads folder, grouped under headings, then hands the file to the
        // share helper. Paths are shortened by normalizeImagePath and de-duplicated by their
        // prefix-plus-path string. A failing query shows a toast, and the file is still written
        // with what was gathered; errors opening or writing the file propagate as IOException.
        ArrayList<String> list = new ArrayList<String>();
        String fullPath;
        try {
            // Bilder aus Links holen
            Cursor cursor = this.database.rawQuery("SELECT Bild FROM LinksBilder ORDER BY Bild", null);
            while (cursor.moveToNext()) {
                String bild = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
                // Images from all three image tables get the P prefix, so they form one group. The
                // contains check scans the whole list for every path.
                fullPath = categoryPrefix("P") + normalizeImagePath(bild);
                if (!list.contains(fullPath))
                    list.add(fullPath);
            }
            cursor.close();

            // Bilder auch noch für Jahre einbeziehen
            cursor = this.database.rawQuery("SELECT Bild FROM JahreBilder ORDER BY Bild", null);
            while (cursor.moveToNext()) {
                String bild = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
                fullPath = categoryPrefix("P") + normalizeImagePath(bild);
                if (!list.contains(fullPath))
                    list.add(fullPath);
            }
            cursor.close();

            // noch für Tage
            cursor = this.database.rawQuery("SELECT Bild FROM TageBilder ORDER BY Bild", null);
            while (cursor.moveToNext()) {
                String bild = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
                fullPath = categoryPrefix("P") + normalizeImagePath(bild);
                if (!list.contains(fullPath))
                    list.add(fullPath);
            }
            cursor.close();

            // Links
            cursor = this.database.rawQuery("SELECT Typ, Ziel FROM LinksLinks WHERE Typ IN "
                    + "('" + "A','V','B" + "')"
                    + " ORDER BY Typ, Ziel", null);
            // Typ is A, V or B here, so categoryPrefix gives "2: ", "3: " or "1: ".
            while (cursor.moveToNext()) {
                String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                if (!list.contains(categoryPrefix(typ) + normalizeImagePath(ziel))) list.add(categoryPrefix(typ) + normalizeImagePath(ziel));
            }
            cursor.close();

            // Jahre
            cursor = this.database.rawQuery("SELECT Typ, Ziel FROM JahreLinks WHERE Typ IN "
                    + "('" + "A','V','B" + "')"
                    + " ORDER BY Typ, Ziel", null);
            while (cursor.moveToNext()) {
                String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                if (!list.contains(categoryPrefix(typ) + normalizeImagePath(ziel)))
                    list.add(categoryPrefix(typ) + normalizeImagePath(ziel));
            }
            cursor.close();

            // Tage
            cursor = this.database.rawQuery("SELECT Typ, Ziel FROM TageLinks WHERE Typ IN "
                    + "('" + "A','V','B" + "')"
                    + " ORDER BY Typ, Ziel", null);
            while (cursor.moveToNext()) {
                String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                if (!list.contains(categoryPrefix(typ) + normalizeImagePath(ziel))) list.add(categoryPrefix(typ) + normalizeImagePath(ziel));
            }
            cursor.close();
        } catch (Exception e) {
            DiaryUtils.showErrorToast(e.getMessage(), AppState.getInstance().mainActivity);
        }
        // fertig, jetzt sortieren und ausgeben
        Collections.sort(list, AppState.getInstance().nameComparator);
        // The name stamp is a two-digit year, month and day, a dash, then hours, minutes and
        // seconds, so two exports in the same second share a file name.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyMMdd-HHmmss");
        String now = simpleDate.format(new Date());

        // Zieldatei im Download-Ordner
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
        // The file sits directly in the Downloads directory; the stream below creates or truncates
        // it.
        File fileWithinMyDir = new File(root + "/LifeBook Files-" + now + ".txt");

        Writer writer;
        // Creates the file and Buffered Writer object (UTF-8)
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileWithinMyDir), "UTF-8"));

        // Each heading is written once, when the first path with its prefix appears, so the
        // grouping depends on the comparator placing equal prefixes next to each other.
        boolean flag_A = false;
        boolean flag_V = false;
        boolean flag_P = false;

        try {
            String pfad;
            // A first heading from a string resource is written before any path, whichever groups
            // exist.
            writer.write("\r\n" + AppState.getInstance().mainActivity.getString(R.string.settings_audiofile_formats_label) + "\r\n------------------------\r\n");
            for (String pfadRaw : list) {
                // Each entry starts with the three-character prefix, and substring(3) below
                // removes it, so "4: /DCIM/a.jpg" is written as "/DCIM/a.jpg".
                String typ = pfadRaw.substring(0, 3);
                if (!flag_A && typ.equals("2: ")) {
                    writer.write("\r\nAudios" + "\r\n------------------------\r\n");
                    flag_A = true;
                }
                if (!flag_V && typ.equals("3: ")) {
                    writer.write("\r\nVideos" + "\r\n------------------------\r\n");
                    flag_V = true;
                }
                if (!flag_P && typ.equals("4: ")) {
                    writer.write("\r\n" + AppState.getInstance().mainActivity.getString(R.string.label_pictures_label) + "\r\n------------------------\r\n");
                    flag_P = true;
                }
                pfad = pfadRaw.substring(3);
                writer.write(pfad + "\r\n");
            }
        } finally {
            writer.close();
        }
        // Sharing starts only after the finally block has closed the writer, so the file is
        // complete.
        DiaryUtils.shareFileFromFile(fileWithinMyDir, AppState.getInstance().mainActivity.getApplicationContext(), AppState.getInstance().mainActivity);
    }

    // Diese Hilfsfunktion bereinigt den eingelesenen Text von anderen HTML-Tags
    public String normalizeContent(String inhalt) {
        // Each replacement works on the result of the previous one, so the order matters. Whole
        // <NoAndroid> blocks go before stray tags. Escaped &lt; and &gt; are decoded before the
        // img, span and div patterns, so escaped tags are stripped too. Whitespace after <br> is
        // collapsed before <br> becomes a newline. The last step turns every backslash into a
        // forward slash, in paths and in text alike.
        inhalt = inhalt.
                replaceAll("<NoAndroid>.+?</NoAndroid>", "") // Bereiche, die nicht für Android angezeigt werden sollen
                .replaceAll("<NoAndroid>", "") // wie bereits oben
                .replaceAll("</NoAndroid>", "") // wie bereits oben
                .replaceAll("<BilderJa>", "")
                .replaceAll("<a href=.+?>Neujahr</a>\\s*(</br>\\s*)*", "")
                .replaceAll("<a href=.+?>Neujahr</a>", "")
                .replaceAll("<ZeilenumbruecheIgnorieren>", "")
                .replaceAll("</ZeilenumbruecheIgnorieren>", "")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("<br>\\s*", "<br>") // <br> <br> oder <br>\nSpace etc. ersetzen
                .replaceAll("</br>\\s*", "<br>") // <br> <br> oder <br>\nSpace etc. ersetzen
                .replaceAll("\n\\s*", "\n") // \n Space ersetzen
                .replaceAll("<img.+?>", "") // <img ... > Angaben entfernen
                .replaceAll("<video.+?></video>", "")
                .replaceAll("<span.+?>", "")
                .replaceAll("<div.+?>", "")
                .replaceAll("<p align=center>", "")
                .replaceAll("<p align='center'>", "")
                .replaceAll("<p align=\"center\">", "")
                .replaceAll("</p align='center'>", "")
                .replaceAll("</p align=\"center\">", "")
                .replaceAll("</p align=center>", "")
                .replaceAll("<sym.+?>", "")
                .replaceAll("<br>", "\n") // <br> durch \n ersetzen
                .replaceAll("</br>", "\n") // <br> durch \n ersetzen
                .replaceAll("</span>", "")
                .replaceAll("</div>", "")
                .replaceAll("&nbsp;", " ")
                .replaceAll("<p>", "")
                .replaceAll("</p>", "")
                .trim()
                .replace("\\", "/");

        // <a> Tags mit eingebetteten Bildern entfernen
        Pattern p = Pattern.compile("(<a.+?</a>)");
        // Anchors that wrap an image are removed entirely, inner text included. The test looks for
        // "img src" in a copy whose double quotes have become single quotes.
        Matcher m = p.matcher(inhalt);
        while (m.find()) {
            String link = m.group(0);
            link = link.replaceAll("\"", "'");
            if (link.contains("img src"))
                inhalt = inhalt.replace(link, "");
        }

        // <a> Tags entfernen
        inhalt = stripAnchorTags(inhalt);
        // Trailing newlines left behind by removed anchors are cut one at a time; trim above has
        // already removed other trailing whitespace.
        while (inhalt.endsWith("\n"))
            inhalt = inhalt.substring(0, inhalt.length() - 1);
        return inhalt;
    }

    // Entfernt einen Verweis mit übergebenem Ziel für einen Link, wobei der Text zur Anzeige nicht beachtet wird.
    void deleteLinkTarget(String link, String ziel) {
        // Removes every row of this link with that target, whatever its Typ, so a 'V' row with the
        // same path goes too.
        database.delete(TABLE_LINKS_LINKS, "Link=? AND Ziel=?", new String[]{link, ziel});
    }

    // Entfernt eine Verknüpfung auf einen Link, einen Tag oder ein Jahr
    public void removeFromFolder(ListGroup entry, String ziel) {
        // Dispatches on the entry kind; favourites and other kinds change nothing.
        switch (entry.groupType) {
            case Tage:
                deleteDayLink(entry.date, ziel);
                break;

            case Jahre:
                deleteYearLink(entry.year, ziel);
                break;

            case Links:
                deleteLinkTarget(entry.link, ziel);
                break;

            default:
                break;
        }
    }

    /**
     * Collects every entry that names this entry as a reference target: links first, then years,
     * then days. The target is the date or year number as text, or the link string. Matching on
     * Ziel is exact, and an owner that references the entry several times appears several times.
     * For unhandled kinds the target stays empty, so only rows with an empty Ziel match.
     */
    public ArrayList findBacklinks(EntryActionListener activity, ListGroup entry) {
        // Liefert alle Links, Jahre und Tage, die auf diesen Eintrag verweisen

        String ziel = "";
        switch (entry.groupType) {
            case Tage:
                ziel = "" + entry.date;
                break;

            case Jahre:
                ziel = "" + entry.year;
                break;

            case Links:
                ziel = entry.link;
                break;

            default:
                // nicht behandelte Fälle
        }

        ArrayList<ListGroup> refItems = new ArrayList<>();

        // Links, die die entry referenzieren
        Cursor cursor = this.database.rawQuery("SELECT Link, Ziel FROM LinksLinks WHERE Ziel = ? ORDER BY Link", new String[]{ziel});
        // Owners are loaded with kurz true, so the returned groups carry no images or references.
        while (cursor.moveToNext()) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            ListGroup refItem = findLink(activity, link, true);
            refItems.add(refItem);
        }
        cursor.close();

        // Jahre, die dieses Ziel verlinken
        cursor = this.database.rawQuery("SELECT Jahr, Ziel FROM JahreLinks WHERE Ziel = ? ORDER BY Jahr", new String[]{ziel});
        while (cursor.moveToNext()) {
            int jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            ListGroup refItem = findYear(activity, jahr, true);
            refItems.add(refItem);
        }
        cursor.close();

        // Tage, die dieses Ziel verlinken
        cursor = this.database.rawQuery("SELECT Datum, Ziel FROM TageLinks WHERE Ziel = ? ORDER BY Datum", new String[]{ziel});
        while (cursor.moveToNext()) {
            long datum = cursor.getLong(cursor.getColumnIndexOrThrow("Datum"));
            ListGroup refItem = findDay(activity, datum, true);
            refItems.add(refItem);
        }
        cursor.close();

        return refItems;
    }

    // Fügt eine neue Verknüpfung für einen Link in die Datenbank ein
    void insertLinkRow(String link, String ziel, String anzeige, String typ, int position) {
        // No duplicate check: inserting the same row twice stores two rows, which
        // loadLinkRelations later collapses by type and target.
        ContentValues values = new ContentValues();
        values.put("Link", link);
        values.put("Ziel", ziel);
        values.put("Anzeige", anzeige);
        values.put("Typ", typ);
        values.put("Position", position);

        database.insert(TABLE_LINKS_LINKS, null, values);
    }

    // Liefert das letzte vorhandene Datum bis einschließlich zum übergebenen Datum (Format yyyymmdd)
    Long fallbackDateKey(Long datum_aktuell) {
        // With days 20210101 and 20210305 stored, 20210301 returns 20210101 and 20210305 returns
        // itself. MAX over no rows gives NULL, which the cursor reads as 0, so a date before every
        // stored day falls back to minDayOrDefault.
        long result = datum_aktuell;

        Cursor cursor = database.rawQuery("SELECT MAX(Datum) FROM Tage WHERE Datum <= ?", new String[]{Long.toString(datum_aktuell)});
        while (cursor.moveToNext())
            result = cursor.getLong(0);

        cursor.close();

        if (result > 0) return result;
        else
            // wenn nicht vorhanden, dann frühestes Datum der Datenbank
            return minDayOrDefault();
    }

    // Aktualisiert den Inhalt eines bereits existierenden Jahres in der Datenbank
    void updateYear(int jahr, String inhalt, boolean lesezeichen, ViewMode laylt, SelectionMode art, Long modified) {
        // Overwrites content, bookmark, view mode, selection mode and Modified of an existing
        // year. No row is created when the year is missing.
        ContentValues values = new ContentValues();
        values.put("Jahr", jahr);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        values.put("Art", art.ordinal());
        values.put("Modified", modified);

        database.update(TABLE_JAHRE, values, "Jahr=?", new String[]{Integer.toString(jahr)});
    }

    // Entfernt alle (nicht-virtuellen) Verknüpfungen einer Verknüpfung
    void deleteLinkNonVirtualLinks(String link) {
        // Removes every reference of the link except 'V' rows; images stay.
        database.delete(TABLE_LINKS_LINKS, "Link=? AND Typ<>'V'", new String[]{link});
    }

    // Erstellt die WHERE-Klausel aus den Suchbegriffen
    String buildYearWhere(FilterState filterState) {
        // Builds "WHERE (" followed by one parenthesised group per search term and a closing ")".
        // Terms are joined with AND when allWords is set and with OR otherwise, so with terms
        // "rain" and "2019" and allWords, both groups must match.
        StringBuilder s = new StringBuilder("WHERE (");
        for (int i = 0; i < filterState.searchTerms.size(); i++) {
            String sQuery = filterState.searchTerms.get(i);

            s.append("(");

            String zusatz1, zusatz2, feld;
            // Whole-word mode tests the term as the whole text, at the start, at the end, between
            // spaces, or before a full stop or comma. The shared call below adds the case of a
            // term followed by "!".
            if (filterState.wholeWords) {
                appendLikeClause(s, "INHALT", sQuery, "", "");
                appendLikeClause(s, "OR INHALT", sQuery, "", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", "");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ".%");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ",%");
                zusatz1 = "% ";
                zusatz2 = "!%";
                feld = "OR INHALT";
            } else {
                zusatz1 = zusatz2 = "%";
                feld = "INHALT";
            }

            // Without whole words this single call is a plain substring test, "%term%".
            appendLikeClause(s, feld, sQuery, zusatz1, zusatz2);

            // Every term also matches the year number through DiaryUtils.parseIntSafe, so the term
            // "2019" finds the year 2019 even if its text does not contain it.
            s.append(" OR Jahr =");
            s.append(DiaryUtils.parseIntSafe(sQuery));
            s.append(" ) "); // Schließende Klammer der WHERE-Anweisung
            // No separator follows the last term, so the group list ends cleanly before the
            // closing parenthesis.
            if (i < filterState.searchTerms.size() - 1 && filterState.allWords)
                s.append(" AND ");
            else if (i < filterState.searchTerms.size() - 1)
                s.append(" OR ");
        }
        s.append(") ");
        return s.toString();
    }

    // Aktualisiert ein Bild für ein existierendes Jahr
    void updateYearImage(MediaItem item) {
        // The row is found by year and path, so every row with that path gets the new position.
        ContentValues values = new ContentValues();

        values.put("Jahr", item.year);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        database.update(TABLE_JAHRE_BILDER, values, "Jahr=? AND Bild=?", new String[]{Integer.toString(item.year), item.path});
    }

    // Liefert alle (nicht virtuellen) Verweise und Verknüpfungen zu einem Link
    List<Item> loadLinkRelations(String query) {
        // Returns the link's ordinary references, dropping duplicates by type and target.
        List<Item> links = new ArrayList<Item>();

        ArrayList<String> refKeys = new ArrayList<>();
        Cursor cursorEinLink;
        // Rows are sorted by Typ, then Anzeige, so for each duplicate pair the first in that order
        // is kept.
        cursorEinLink = database.rawQuery("SELECT Ziel, Anzeige, Typ FROM LinksLinks WHERE Link=? AND Typ <> 'V' ORDER BY Typ, Anzeige", new String[]{query});
        while (cursorEinLink.moveToNext()) {
            String ziel = cursorEinLink.getString(cursorEinLink.getColumnIndexOrThrow("Ziel"));
            String anzeige = cursorEinLink.getString(cursorEinLink.getColumnIndexOrThrow("Anzeige"));
            String type = cursorEinLink.getString(cursorEinLink.getColumnIndexOrThrow("Typ"));
            Item item = new Item(ziel, anzeige, type);

            // Duplikate überspringen
            String key = type + ziel
                    .replace("http://www.google.de/maps?q=", "")
                    .replace("https://www.google.de/maps?q=", "");
            // The key is Typ plus target with the http and https map URL prefixes removed. A map
            // reference over http and the same one over https therefore share a key, and only the
            // first is returned.
            if (!refKeys.contains(key)) {
                links.add(item);
                refKeys.add(key);
            }
        }
        cursorEinLink.close();
        return links;
    }

    // Liefert die WHERE-Bedingung der SQL-Abfrage anhand der übergebenen Suchparameter
    String buildLinkWhere(FilterState filterState) {
        // Starts with "WHERE " and appends one parenthesised group per term, joined with AND or OR
        // according to allWords.
        StringBuilder s = new StringBuilder("WHERE ");
        for (int i = 0; i < filterState.searchTerms.size(); i++) {
            String sQuery = filterState.searchTerms.get(i);
            s.append(" ( ");

            String zusatz1, zusatz2, feld;
            // Whole-word mode tests text, title and link key for the term alone, at the start, at
            // the end and between spaces. Only the text is also tested before a full stop or
            // comma, and the shared call below adds the text case followed by "!".
            if (filterState.wholeWords) {
                appendLikeClause(s, "INHALT", sQuery, "", "");
                appendLikeClause(s, "OR ANZEIGE", sQuery, "", "");
                appendLikeClause(s, "OR LINK", sQuery, "", "");
                appendLikeClause(s, "OR INHALT", sQuery, "", " %");
                appendLikeClause(s, "OR ANZEIGE", sQuery, "", " %");
                appendLikeClause(s, "OR LINK", sQuery, "", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", "");
                appendLikeClause(s, "OR ANZEIGE", sQuery, "% ", "");
                appendLikeClause(s, "OR LINK", sQuery, "% ", "");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", " %");
                appendLikeClause(s, "OR ANZEIGE", sQuery, "% ", " %");
                appendLikeClause(s, "OR LINK", sQuery, "% ", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ".%");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ",%");

                zusatz1 = "% ";
                zusatz2 = "!%";
                feld = "OR INHALT";
            } else {
                // Substring mode tests text and title here, and the shared call adds the link key.
                appendLikeClause(s, "INHALT", sQuery, "%", "%");
                appendLikeClause(s, "OR ANZEIGE", sQuery, "%", "%");
                zusatz1 = "%";
                zusatz2 = "%";
                feld = "OR LINK";
            }

            // The last test of each group, chosen by the branch above.
            appendLikeClause(s, feld, sQuery, zusatz1, zusatz2);
            s.append(" ) "); // Schließende Klammer der WHERE-Anweisung
            if (i < filterState.searchTerms.size() - 1 && filterState.allWords)
                s.append(" AND ");
            else if (i < filterState.searchTerms.size() - 1)
                s.append(" OR ");
        }
        s.append(" ");
        return s.toString();
    }

    // Löscht ein Bild für ein Jahr aus der Datenbank
    void deleteYearImage(int jahr, String bild, int position) {
        // A position of -1 removes every row with that path; any other value removes only the row
        // at that position.
        if (position == -1)
            database.delete(TABLE_JAHRE_BILDER, "Jahr=? AND Bild=?", new String[]{Integer.toString(jahr), bild});
        else
            database.delete(TABLE_JAHRE_BILDER, "Jahr=? AND Bild=? AND Position=?", new String[]{Integer.toString(jahr), bild, Integer.toString(position)});
    }

    // Löscht einen Link, seine Bilder, Verknüpfungen und Verweise
    void deleteLink(String query) {
        // Removes the row and its children by exact Link. References from other entries whose Ziel
        // names this link remain.
        database.delete(TABLE_LINKS, "Link=?", new String[]{query});
        deleteLinkNonVirtualLinks(query);
        deleteLinkImages(query);
        deleteLinkVirtualLinks(query);
    }

    // Erzeugt die WHERE-Bedingung der SQL-Abfrage für TAGE
    String buildDayWhere(FilterState filterState) {
        // Builds the day search clause, wrapping all term groups in one pair of parentheses so
        // that queryDayItems can append date and bookmark conditions with AND.
        StringBuilder s = new StringBuilder("WHERE (");
        for (int i = 0; i < filterState.searchTerms.size(); i++) {
            String sQuery = filterState.searchTerms.get(i);

            // Hat das Suchwort das Datumsformat (genau 2 Punkte und nicht auf einen Punkt endend)?
            boolean isDate = false;
            // Counts dots by comparing lengths: "5.3.2021" loses two characters when the dots are
            // removed. "5.3." ends with a dot and is treated as text only.
            int anzPunkte = sQuery.length() - sQuery.replace(".", "").length();
            int tag = 27, monat = 4, jahr = 2000;
            // Trace for "5.3.2021": the parts give tag 5, monat 3 and jahr 2021. The preset values
            // are used only if parsing fails.
            if (anzPunkte == 2 && !sQuery.endsWith(".")) {
                try {
                    isDate = true;
                    String[] parts = sQuery.split("\\.");
                    tag = DiaryUtils.parseIntSafe(parts[0]);
                    monat = DiaryUtils.parseIntSafe(parts[1]);
                    jahr = DiaryUtils.parseIntSafe(parts[2]);
                } catch (Exception ignored) {
                }
            }

            s.append("(");

            String zusatz1, zusatz2, feld;
            if (filterState.wholeWords) {
                appendLikeClause(s, "INHALT", sQuery, "", "");
                appendLikeClause(s, "OR INHALT", sQuery, "", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", "");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", " %");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ".%");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ",%");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", "!%");
                appendLikeClause(s, "OR INHALT", sQuery, "% ", ":%");
                zusatz1 = "% ";
                zusatz2 = ";%";
                feld = "OR INHALT";
            } else {
                zusatz1 = "%";
                zusatz2 = "%";
                feld = "INHALT";
            }

            appendLikeClause(s, feld, sQuery, zusatz1, zusatz2);
            s.append(")"); // Schließende Klammer der WHERE-Anweisung

            // Datumseintrag ergänzen (wenn Datum im Suchwort enthalten ist)
            if (isDate) {
                // Datum is yyyymmdd and the arithmetic is integer: 20210305 % 100 = 5, 20210305 /
                // 100 % 100 = 3 and 20210305 / 10000 = 2021, so "5.3.2021" finds that day even
                // when its text does not contain the term.
                s.append(" OR (Datum % 100 = ").append(tag);
                s.append(" AND Datum / 100 % 100 = ").append(monat);
                s.append(" AND Datum / 10000 = ").append(jahr);
                s.append(") ");
            }

            // Terms are joined with AND when allWords is set and with OR otherwise; none follows
            // the last term.
            if (i < filterState.searchTerms.size() - 1 && filterState.allWords)
                s.append(" AND ");
            else if (i < filterState.searchTerms.size() - 1)
                s.append(" OR ");
        }
        // Closes the outer group, so an appended "AND" applies to the whole search.
        return s.append(")").toString();
    }

    // Fügt ein neues Bild für ein Jahr ein
    void insertYearImage(MediaItem item) {
        // No duplicate check; callers such as saveYearItem clear the year's images first.
        ContentValues values = new ContentValues();

        values.put("Jahr", item.year);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        database.insert(TABLE_JAHRE_BILDER, null, values);
    }

    // Löscht alle Bilder für ein Jahr
    void deleteYearImages(int jahr) {
        database.delete(TABLE_JAHRE_BILDER, "Jahr=?", new String[]{Integer.toString(jahr)});
    }

    // Aktualisiert einen bereits existierenden virtuellen Verweis in der Datenbank
    void updateLinkVirtualLink(MediaItem item) {
        // The WHERE clause does not test Typ, so any row of this link with that target is
        // rewritten as 'V' with an empty Anzeige and the item's position.
        ContentValues values = new ContentValues();

        values.put("Link", item.link);
        values.put("Ziel", item.path);
        values.put("Anzeige", "");
        values.put("Position", item.position);
        values.put("Typ", "V");

        database.update(TABLE_LINKS_LINKS, values, "Link=? AND Ziel=?", new String[]{item.link, item.path});
    }

    // Liefert die Liste der Bilder eines Jahres zurück
    List<MediaItem> loadYearImages(int jahr) {
        // Images come in Position order. A row is skipped when an equal MediaItem is already in
        // the list.
        List<MediaItem> loadedImages = new ArrayList<>();
        Cursor cursor;

        cursor = database.rawQuery("SELECT Bild, Position FROM JahreBilder Where Jahr=? ORDER BY Position", new String[]{Integer.toString(jahr)});

        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("Position"));
            MediaItem image = new MediaItem(imagePath, position);
            if (!loadedImages.contains(image))
                loadedImages.add(image);
        }
        cursor.close();
        return loadedImages;
    }

    // Fügt ein neues Jahr in die Datenbank ein
    boolean insertYear(int jahr, String inhalt, boolean lesezeichen, ViewMode laylt, Long modified) {
        // Zunächst prüfen, ob das Jahr bereits vorhanden ist
        ListGroup year = findYear(AppState.getInstance().mainActivity, jahr, true);
        // Returns false when the year already exists; the check uses a short findYear.
        if (year != null)
            return false;

        ContentValues values = new ContentValues();
        values.put("Jahr", jahr);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        // New years always start with Art 0, whatever the caller's entry uses.
        values.put("Art", 0);
        // A Modified of 0 means "now" and is replaced by DiaryUtils.currentTimestampKey.
        values.put("Modified", modified == 0 ? DiaryUtils.currentTimestampKey() : modified);

        database.insert(TABLE_JAHRE, null, values);
        return true;
    }

    // Liefert die Liste aller virtuellen (Bild-)Verweise eines Links
    List<MediaItem> loadLinkVirtualRefs(String query) {
        // Reads the link's 'V' rows sorted by target and keeps the first row per target, with that
        // row's position.
        List<MediaItem> virtualLinks = new ArrayList<MediaItem>();

        ArrayList<String> refKeys = new ArrayList<>();

        Cursor cursorEinLink;
        cursorEinLink = database.rawQuery("SELECT Ziel, Anzeige, Typ, Position FROM LinksLinks WHERE Link=? AND Typ = 'V' ORDER BY Ziel, Anzeige", new String[]{query});
        while (cursorEinLink.moveToNext()) {
            String ziel = cursorEinLink.getString(cursorEinLink.getColumnIndexOrThrow("Ziel"));
            int position = cursorEinLink.getInt(cursorEinLink.getColumnIndexOrThrow("Position"));

            if (!refKeys.contains(ziel)) {
                MediaItem item = new MediaItem(ziel, position, true);
                virtualLinks.add(item);
                refKeys.add(ziel);
            }
        }
        cursorEinLink.close();
        return virtualLinks;
    }

    // Findet ein bestimmtes Jahr und gibt den Inhalt als Klasse ListGroup zurück
    ListGroup findYear(EntryActionListener activity, int jahr, boolean kurz) {
        // Returns null when no row has that year. If several rows do, the loop keeps the last one.
        ListGroup year = null;

        Cursor cursor;
        cursor = database.rawQuery("SELECT Inhalt, Lesezeichen, Media, Art, Modified FROM Jahre WHERE Jahr=? ", new String[]{Integer.toString(jahr)});

        while (cursor.moveToNext()) {
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            // falls kurz = true, dann nur Basisdaten holen, d.h. ohne Bilder, virtuelle Verknüpfungen und Verknüpfungen
            List<MediaItem> virtualLinks = !kurz ? loadYearImages(jahr) : new ArrayList<MediaItem>();
            List<MediaItem> virtualLinks2 = !kurz ? loadYearVirtualLinks(jahr) : new ArrayList<MediaItem>();
            List<Item> links = !kurz ? loadYearLinks(jahr) : new ArrayList<Item>();

            year = new ListGroup(activity, jahr, inhalt, virtualLinks, links, virtualLinks2, lesezeichen == 1, media, art, modified);
        }
        cursor.close();
        return year;
    }

    // Entfernt alle (nicht-virtuellen) Verknüpfungen einer ListGroup
    public void deleteEntryRelations(ListGroup entry) {
        switch (entry.groupType) {
            case Tage:
                deleteDayNonVirtualLinks(entry.date);
                break;

            case Jahre:
                deleteYearNonVirtualLinks(entry.year);
                break;

            case Links:
                deleteLinkNonVirtualLinks(entry.link);
                break;

            default:
                break;
        }
    }

    // Setzt den "Lesezeichen"-Status für ein Jahr in der Datenbank
    void setYearBookmark(int jahr) {
        ContentValues values = new ContentValues();
        values.put("Lesezeichen", 1);

        database.update(TABLE_JAHRE, values, "Jahr=?", new String[]{Integer.toString(jahr)});
    }

    // Bereinigt in einer Transaktion alle Favoriten und Einträge mit fehlenden Dateien oder Verweisen.
    void applyPendingChanges() {
        // Scans for broken data, then repairs it in one transaction. Favourite keys ("FA-" plus
        // path) delete that favourite at every position. Other keys load the full entry and prune
        // it through pruneMissingFiles. On any exception all repairs are rolled back and a toast
        // shows the message.
        beginTransaction();
        try {
            // collectPendingKeys catches its own errors, so after a failed scan the keys found so
            // far are still applied.
            collectPendingKeys();
            for (String query : AppState.getInstance().pendingKeys) {
                // FA- keys come only from favourites whose file is missing; every other key names
                // a day, year or link.
                if (query.startsWith("FA-"))
                    deleteFavorite(query.replace("FA-", ""), -1);
                else {
                    ListGroup entry = findEntryByKey(AppState.getInstance().mainActivity, query);
                    pruneMissingFiles(entry);
                }
            }
            commitTransaction();
        } catch (Exception e) {
            rollbackTransaction();
            DiaryUtils.showErrorToast(e.getMessage(), AppState.getInstance().mainActivity);
        }
    }

    // Entfernt einen Verweis mit übergebenem Ziel für ein Jahr
    void deleteYearLink(int jahr, String ziel) {
        // Removes every reference of the year with that target, whatever its Typ.
        database.delete(TABLE_JAHRE_LINKS, "Jahr=? AND Ziel=?", new String[]{Integer.toString(jahr), ziel});
    }

    // Liefert die Liste aller Links, die nicht in der übergebenen Liste enthalten sind
    List<Item> listUnlinkedLinks(List<Item> links, boolean desc) {
        // Returns every stored link whose Link equals no item name in the given list, as "L" items
        // with their titles. The comparison is exact, so names that differ only in case count as
        // different. Each row scans the whole given list.
        List<Item> unreferencedLinks = new ArrayList<Item>();
        Cursor cursor = null;
        String located;
        // Only the sort direction differs between the two branches; both sort case-insensitively.
        if (desc) {
            located = "SELECT Link, Anzeige FROM Links ORDER BY Link COLLATE NOCASE DESC";
            cursor = database.rawQuery(located, null);
            located:
            while (cursor.moveToNext()) {
                String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
                String caption = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
                for (Item item : links)
                    if (item.name.equals(link))
                        continue located;
                unreferencedLinks.add(new Item(link, caption, "L"));
            }
        } else {
            located = "SELECT Link, Anzeige FROM Links ORDER BY Link COLLATE NOCASE ASC";
            cursor = database.rawQuery(located, null);

            located:
            while (cursor.moveToNext()) {
                String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
                String caption = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
                for (Item item : links)
                    if (item.name.equals(link))
                        continue located;
                unreferencedLinks.add(new Item(link, caption, "L"));
            }
        }
        cursor.close();
        return unreferencedLinks;
    }

    // Fügt einen Eintrag in die Datenbank für die Verknüpfungen aus Jahreszahlen ein
    void insertYearLink(int jahr, String ziel, String anzeige, String typ, int position) {
        ContentValues values = new ContentValues();
        values.put("Jahr", jahr);
        values.put("Ziel", ziel);
        values.put("Anzeige", anzeige);
        values.put("Typ", typ);
        values.put("Position", position);

        database.insert(TABLE_JAHRE_LINKS, null, values);
    }

    // Liefert alle Verknüpfungen zur ListGroup (außer virtuellen) zurück
    public List loadRelations(ListGroup entry) {
        // Dispatches by entry kind; any other kind gets an empty list.
        switch (entry.groupType) {
            case Tage:
                return loadDayLinks(entry.date);

            case Jahre:
                return loadYearLinks(entry.year);

            case Links:
                return loadLinkRelations(entry.link);

            default:
                // nicht behandelte Fälle
                break;
        }
        return new ArrayList<Item>();
    }

    // Entfernt alle (nicht-virtuellen) Verknüpfungen zu einem Jahr
    void deleteYearNonVirtualLinks(int jahr) {
        database.delete(TABLE_JAHRE_LINKS, "Jahr=? AND Typ<>'V'", new String[]{Integer.toString(jahr)});
    }

    // Listet alle Links auf, die in der Datenbank enthalten sind
    ArrayList<String> loadLinkKeys(boolean desc) {
        // Link keys in case-insensitive order, ascending or descending.
        ArrayList<String> alleLinks = new ArrayList<>();
        String located;
        if (desc)
            located = "SELECT Link FROM Links ORDER BY Link COLLATE NOCASE DESC";
        else
            located = "SELECT Link FROM Links ORDER BY Link COLLATE NOCASE ASC";
        Cursor cursor = database.rawQuery(located, null);
        while (cursor.moveToNext())
            alleLinks.add(cursor.getString(cursor.getColumnIndexOrThrow("Link")));
        cursor.close();
        return alleLinks;
    }

    // Liefert die Liste aller Verknüpfungen zu einem Jahr
    List<Item> loadYearLinks(int query) {
        // Same dedupe rule as loadLinkRelations: Typ plus target with the map URL prefixes
        // stripped, keeping the first row in Typ, Anzeige order.
        List<Item> links = new ArrayList<>();

        ArrayList<String> refKeys = new ArrayList<>();
        Cursor cursor;
        cursor = database.rawQuery("SELECT Ziel, Anzeige, Typ FROM JahreLinks WHERE Jahr=? AND Typ <> 'V' ORDER BY Typ, Anzeige", new String[]{Integer.toString(query)});

        while (cursor.moveToNext()) {
            String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
            String anzeige = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
            Item item = new Item(ziel, anzeige, type);
            // Duplikate überspringen
            String key = type + ziel.replace("http://www.google.de/maps?q=", "").replace("https://www.google.de/maps?q=", "");
            if (!refKeys.contains(key)) {
                links.add(item);
                refKeys.add(key);
            }
        }
        cursor.close();
        return links;
    }

    // Liefert alle Links als Liste ihrer Titel zurück
    ArrayList<String> loadLinkTitles() {
        // An entry reads "Link (Anzeige)" when the title differs from the key, such as "bln
        // (Berlin)", and is the bare key otherwise. The comparison is case-sensitive.
        ArrayList<String> alleLinks = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT Link, Anzeige FROM Links ORDER BY Link COLLATE NOCASE ASC", null);
        while (cursor.moveToNext()) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            String caption = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            if (!link.equals(caption))
                link += " " + "(" + caption + ")";
            alleLinks.add(link);
        }
        cursor.close();
        return alleLinks;
    }

    // Löscht ein Jahr und alle Sekundärdaten wie Bilder, Verweise und Verknüpfungen
    void deleteJahreEntry(Integer query) {
        // Removes the year row, its images and both kinds of references. References from other
        // entries to this year stay.
        database.delete(TABLE_JAHRE, "Jahr=?", new String[]{Integer.toString(query)});
        deleteYearNonVirtualLinks(query);
        deleteYearImages(query);
        deleteYearVirtualLinks(query);
    }

    // Führt eine Abfrage für einen Block von Links in der Datenbank durch und gibt die Liste als Klasse der ListGroup im Array zurück.
    // Je nach Parameter werden nur Einträge mit dem Lesezeichen-Kennzeichen zurückgegeben oder alle Einträge.
    ArrayList<ListGroup> queryLinkItems(EntryActionListener activity, int offset, FilterState fs, boolean isBookmarkedList) {
        // Returns one page of links that match the search. The emptiness test reads AppState's
        // filterState, while the clause is built from fs, so both must describe the same search.
        // Each row loads images and references with three more queries. Results carry
        // ViewMode.System, SelectionMode.System and Modified 0.
        ArrayList<ListGroup> alleLinks = new ArrayList<>();
        if (AppState.getInstance().filterState.searchTerms == null || AppState.getInstance().filterState.searchTerms.size() == 0)
            return alleLinks;
        // The page size applies only when the main activity limits results; otherwise 27488 rows
        // are allowed. The offset is bound as a parameter, while the limit is joined into the SQL
        // text.
        int limit = AppState.getInstance().mainActivity.limitResults ? AppState.getInstance().filterState.pageSize : 27488;
        Cursor cursor = this.database.rawQuery(
                "SELECT Link, Inhalt, Anzeige, Lesezeichen FROM Links " + buildLinkWhere(fs) + (isBookmarkedList ? " AND Lesezeichen = 1 " : "") + "ORDER BY LINK ASC LIMIT " + limit + " OFFSET ?",
                new String[]{Integer.toString(offset)});
        while (cursor.moveToNext()) {
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            String anzeige = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            List<MediaItem> virtualLinks = loadLinkImages(link);
            List<MediaItem> virtualLinks2 = loadLinkVirtualRefs(link);
            List<Item> links = loadLinkRelations(link);
            ListGroup item = new ListGroup(activity, link, inhalt, anzeige, virtualLinks, links, virtualLinks2, lesezeichen == 1, ViewMode.System, SelectionMode.System, 0L);
            alleLinks.add(item);
        }
        cursor.close();
        return alleLinks;
    }

    // Aktualisiert einen virtuellen (Bild-)Verweis in der Datenbank
    void updateYearVirtualLink(MediaItem item) {
        // The WHERE clause does not test Typ, so any row of this year with that target becomes a
        // 'V' row with an empty Anzeige.
        ContentValues values = new ContentValues();

        values.put("Jahr", item.year);
        values.put("Ziel", item.path);
        values.put("Anzeige", "");
        values.put("Position", item.position);
        values.put("Typ", "V");

        database.update(TABLE_JAHRE_LINKS, values, "Jahr=? AND Ziel=?", new String[]{Integer.toString(item.year), item.path});
    }

    // Liefert das erste vorhandene Datum ab einschließlich dem übergebenen Datum (Format yyyymmdd)
    Long nearestDateKey(Long datum_aktuell) {
        // With days 20210101 and 20210305 stored, 20210201 returns 20210305. 20210401 finds
        // nothing; MIN gives NULL, read as 0, and the result falls back to maxDayOrDefaultValue.
        long result = datum_aktuell;
        Cursor cursor = this.database.rawQuery("SELECT MIN(Datum) FROM Tage WHERE Datum >= ?", new String[]{Long.toString(datum_aktuell)});
        while (cursor.moveToNext())
            result = cursor.getLong(0);
        cursor.close();

        // wenn nicht vorhanden, dann spätestes Datum der Datenbank
        return result > 0 ? result : maxDayOrDefaultValue();
    }

    // Setzt alle Einstellungen auf ihre Ursprungswerte zurück.
    void resetSettings() {
        // Overwrites every row with the defaults for a non-first run, so FirstTime and
        // ArtikelFormat become 0 and Passwort becomes empty. Hinweis is not among the defaults and
        // keeps its value.
        ContentValues values;
        values = defaultSettingsValues(0);
        database.update(TABLE_SETTINGS, values, null, null);
    }

    // Liefert eine Liste aller virtuellen (Bild-)Verweise eines Jahres samt ihrer Positionen
    List<MediaItem> loadYearVirtualLinks(int query) {
        // Same as loadLinkVirtualRefs for a year: the first 'V' row per target is kept, in target
        // order.
        List<MediaItem> virtualLinks = new ArrayList<MediaItem>();

        ArrayList<String> refKeys = new ArrayList<>();
        Cursor cursorEinLink;
        cursorEinLink = database.rawQuery("SELECT Ziel, Anzeige, Typ, Position FROM JahreLinks WHERE Jahr=? AND Typ = 'V' ORDER BY Ziel, Anzeige", new String[]{Integer.toString(query)});
        while (cursorEinLink.moveToNext()) {
            String ziel = cursorEinLink.getString(cursorEinLink.getColumnIndexOrThrow("Ziel"));
            int position = cursorEinLink.getInt(cursorEinLink.getColumnIndexOrThrow("Position"));

            if (!refKeys.contains(ziel)) {
                MediaItem item = new MediaItem(ziel, position, true);
                virtualLinks.add(item);
                refKeys.add(ziel);
            }
        }
        cursorEinLink.close();
        return virtualLinks;
    }

    // Listet alle Jahreszahlen auf, die in der Datenbank enthalten sind
    ArrayList<String> loadJahreKeys(boolean desc) {
        // Year numbers as strings, in ascending or descending order.
        ArrayList<String> alleJahre = new ArrayList<>();
        String located;
        if (desc)
            located = "SELECT Jahr FROM Jahre ORDER BY Jahr DESC";
        else
            located = "SELECT Jahr FROM Jahre ORDER BY Jahr ASC";
        Cursor cursor = this.database.rawQuery(located, null);
        while (cursor.moveToNext())
            alleJahre.add("" + cursor.getInt(cursor.getColumnIndexOrThrow("Jahr")));
        cursor.close();
        return alleJahre;
    }

    // Lädt die Einstellungen aus der Datenbank
    AppSettings loadSettings() {
        // Replaces AppState's settings with a new object on every call and fills it from the
        // table. With several rows the last one wins; with none the AppSettings defaults stay. A
        // caller holding the previous object keeps its old values.
        AppState.getInstance().settings = new AppSettings();
        AppSettings settings = AppState.getInstance().settings;
        Cursor cursor = this.database.rawQuery("SELECT * FROM " + TABLE_SETTINGS, null);
        while (cursor.moveToNext()) {
            settings.autoLinks = cursor.getInt(cursor.getColumnIndexOrThrow("AutoLinks")) == 1;
            settings.longTapFullscreen = cursor.getInt(cursor.getColumnIndexOrThrow("LongTapFullscreen")) == 1;
            settings.articleFormat = cursor.getInt(cursor.getColumnIndexOrThrow("ArtikelFormat")) == 1;
            settings.versionInfo = cursor.getInt(cursor.getColumnIndexOrThrow("VersionsInfo"));
            settings.useTypes = cursor.getInt(cursor.getColumnIndexOrThrow("Typen")) == 1;
            settings.audioTypes = cursor.getString(cursor.getColumnIndexOrThrow("Audio"));
            settings.fileTypes = cursor.getString(cursor.getColumnIndexOrThrow("Dateien"));
            settings.transition = cursor.getInt(cursor.getColumnIndexOrThrow("Uebergang")) == 1;
            settings.imageTransition = cursor.getInt(cursor.getColumnIndexOrThrow("UebergangBilder"));
            settings.firstTime = cursor.getInt(cursor.getColumnIndexOrThrow("FirstTime")) == 1;
            settings.password = cursor.getString(cursor.getColumnIndexOrThrow("Passwort"));
            // Hinweis is NULL in a freshly inserted row; the checks after the loop turn it and a
            // NULL Passwort into empty strings.
            settings.passwordHint = cursor.getString(cursor.getColumnIndexOrThrow("Hinweis"));
            settings.editorTitleSize = cursor.getInt(cursor.getColumnIndexOrThrow("EditorTitelGroesse"));
            settings.editorTextSize = cursor.getInt(cursor.getColumnIndexOrThrow("EditorTextGroesse"));
            settings.singleTitleSize = cursor.getInt(cursor.getColumnIndexOrThrow("EinzelTitel"));
            settings.singleTextSize = cursor.getInt(cursor.getColumnIndexOrThrow("EinzelText"));
            settings.fullscreenTitleSize = cursor.getInt(cursor.getColumnIndexOrThrow("VollbildTitel"));
            settings.fullscreenTextSize = cursor.getInt(cursor.getColumnIndexOrThrow("VollbildText"));
            settings.textSize = cursor.getInt(cursor.getColumnIndexOrThrow("TextGroesse"));
            settings.titleSize = cursor.getInt(cursor.getColumnIndexOrThrow("TitelGroesse"));
            settings.lineSpacing = cursor.getInt(cursor.getColumnIndexOrThrow("Abstand"));
            settings.cardSpacing = cursor.getInt(cursor.getColumnIndexOrThrow("AbstandKarten"));
            settings.allWords = cursor.getInt(cursor.getColumnIndexOrThrow("AlleWoerter"));
            settings.wholeWords = cursor.getInt(cursor.getColumnIndexOrThrow("GanzeWoerter"));
            settings.border = cursor.getInt(cursor.getColumnIndexOrThrow("Rand")) == 1;
            settings.indicator = cursor.getInt(cursor.getColumnIndexOrThrow("Indikator")) == 1;
            settings.rounded = cursor.getInt(cursor.getColumnIndexOrThrow("Rund")) == 1;
            settings.roundDialogs = cursor.getInt(cursor.getColumnIndexOrThrow("DiaRund")) == 1;
            settings.bold = cursor.getInt(cursor.getColumnIndexOrThrow("Fett")) == 1;
            settings.linksVertical = cursor.getInt(cursor.getColumnIndexOrThrow("LinksVertikal")) == 1;
            settings.append = cursor.getInt(cursor.getColumnIndexOrThrow("Anhaengen")) == 1;
            settings.showClippi = cursor.getInt(cursor.getColumnIndexOrThrow("ShowClippi")) == 1;
            settings.weekday = cursor.getInt(cursor.getColumnIndexOrThrow("Wochentag")) == 1;
            settings.fastScroll = cursor.getInt(cursor.getColumnIndexOrThrow("FastScroll")) == 1;
            settings.fastScrollRight = cursor.getInt(cursor.getColumnIndexOrThrow("FastScrollRechts")) == 1;
            settings.onTop = cursor.getInt(cursor.getColumnIndexOrThrow("GanzOben")) == 1;
            settings.fullView = cursor.getInt(cursor.getColumnIndexOrThrow("Voll")) == 1;
            settings.imageBorder = cursor.getInt(cursor.getColumnIndexOrThrow("BildRand")) == 1;
            settings.starts = cursor.getInt(cursor.getColumnIndexOrThrow("Starts"));
            settings.rated = cursor.getInt(cursor.getColumnIndexOrThrow("Bewertet")) == 1;
            settings.abDays = cursor.getInt(cursor.getColumnIndexOrThrow("AbTage")) == 1;
            settings.abYears = cursor.getInt(cursor.getColumnIndexOrThrow("AbJahre")) == 1;
            settings.abLinks = cursor.getInt(cursor.getColumnIndexOrThrow("AbLinks")) == 1;
            settings.abBookmarks = cursor.getInt(cursor.getColumnIndexOrThrow("AbLesezeichen")) == 1;
        }
        cursor.close();
        if (settings.password == null)
            settings.password = "";
        if (settings.passwordHint == null)
            settings.passwordHint = "";
        return settings;
    }

    int findMaxYear() {
        // Wenn keine Jahre vorhanden sind (d.h. die Datenbank ist leer), geben wir das aktuelle Jahr zurück
        int result = 0;
        // MAX over an empty table returns one NULL row, read as 0, which triggers the fallback.
        // Date.getYear counts from 1900, hence the +1900.
        Cursor cursor = database.rawQuery("SELECT MAX(Jahr) FROM " + TABLE_JAHRE + " ", null);
        while (cursor.moveToNext())
            result = cursor.getInt(0);
        cursor.close();
        return (result == 0 ? new Date().getYear() + 1900 : result);
    }

    // Speichert die Einstellungen in der Datenbank
    void saveSettings(AppSettings settings) {
        // Writes every row. FirstTime is forced to 0 and VersionsInfo to the running version,
        // whatever the object holds.
        ContentValues values = new ContentValues();

        values.put("ArtikelFormat", settings.articleFormat ? 1 : 0);
        values.put("AutoLinks", settings.autoLinks ? 1 : 0);
        values.put("LongTapFullscreen", settings.longTapFullscreen ? 1 : 0);
        values.put("VersionsInfo", AppState.getInstance().versionCode);
        values.put("Typen", settings.useTypes ? 1 : 0);
        values.put("Audio", settings.audioTypes);
        values.put("Dateien", settings.fileTypes);
        // ContentValues keeps one value per key, so the later "Uebergang" put, which stores 1 or
        // 0, replaces this one.
        values.put("Uebergang", settings.transition);
        values.put("UebergangBilder", settings.imageTransition);
        values.put("FirstTime", 0);
        values.put("Passwort", settings.password);
        values.put("Hinweis", settings.passwordHint);
        values.put("EditorTitelGroesse", settings.editorTitleSize);
        values.put("EditorTextGroesse", settings.editorTextSize);
        values.put("EinzelTitel", settings.singleTitleSize);
        values.put("EinzelText", settings.singleTextSize);
        values.put("VollbildTitel", settings.fullscreenTitleSize);
        values.put("VollbildText", settings.fullscreenTextSize);
        values.put("TextGroesse", settings.textSize);
        values.put("TitelGroesse", settings.titleSize);
        values.put("Abstand", settings.lineSpacing);
        values.put("AbstandKarten", settings.cardSpacing);
        values.put("AlleWoerter", settings.allWords);
        values.put("GanzeWoerter", settings.wholeWords);
        values.put("Rand", settings.border ? 1 : 0);
        values.put("Indikator", settings.indicator ? 1 : 0);
        values.put("Rund", settings.rounded ? 1 : 0);
        values.put("Uebergang", settings.transition ? 1 : 0);
        values.put("LinksVertikal", settings.linksVertical ? 1 : 0);
        values.put("Anhaengen", settings.append ? 1 : 0);
        values.put("ShowClippi", settings.showClippi ? 1 : 0);
        values.put("Wochentag", settings.weekday ? 1 : 0);
        values.put("FastScroll", settings.fastScroll ? 1 : 0);
        values.put("FastScrollRechts", settings.fastScrollRight ? 1 : 0);
        values.put("GanzOben", settings.onTop ? 1 : 0);
        values.put("Voll", settings.fullView ? 1 : 0);
        values.put("BildRand", settings.imageBorder ? 1 : 0);
        values.put("DiaRund", settings.roundDialogs ? 1 : 0);
        values.put("Fett", settings.bold ? 1 : 0);
        values.put("Bewertet", settings.rated ? 1 : 0);
        values.put("Starts", settings.starts);
        values.put("AbTage", settings.abDays);
        values.put("AbJahre", settings.abYears);
        values.put("AbLinks", settings.abLinks);
        values.put("AbLesezeichen", settings.abBookmarks);

        database.update(TABLE_SETTINGS, values, null, null);
        // Reloading makes AppState.settings match what was just written, including the forced
        // fields.
        loadSettings();
    }

    int findMinYear() {
        // Wenn keine Jahre vorhanden sind (d.h. die Datenbank ist leer), geben wir das aktuelle Jahr zurück
        int result = 0;
        Cursor cursor = database.rawQuery("SELECT MIN(Jahr) FROM " + TABLE_JAHRE + " ", null);
        while (cursor.moveToNext())
            result = cursor.getInt(0);
        cursor.close();
        // An empty table gives a NULL minimum, read as 0, so the current year is returned instead.
        return (result == 0 ? new Date().getYear() + 1900 : result);
    }

    // Aktualisiert den Inhalt eines bereits existierenden Tages in der Datenbank
    void updateDay(long datum, String inhalt, boolean lesezeichen, ViewMode laylt, SelectionMode art, Long modified) {
        // Overwrites content, bookmark, view mode, selection mode and Modified of an existing day;
        // nothing is inserted when the date is missing.
        ContentValues values = new ContentValues();
        values.put("Datum", datum);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        values.put("Art", art.ordinal());
        values.put("Modified", modified);

        database.update(TABLE_TAGE, values, "Datum=?", new String[]{Long.toString(datum)});
    }

    // Liefert eine Liste aller Jahre in der Datenbank zurück
    public ArrayList loadYearNumbers(boolean desc) {
        // Year numbers as Integer values, in the requested order.
        ArrayList<Integer> alleJahre = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("SELECT Jahr FROM " + TABLE_JAHRE + " ORDER BY Jahr " + (desc ? "DESC" : "ASC"), null);
        while (cursor.moveToNext()) {
            int jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            alleJahre.add(jahr);
        }
        cursor.close();
        return alleJahre;
    }

    // Führt eine Abfrage für einen Block von Jahreszahlen in der Datenbank durch und gibt die Liste als Klasse der ListGroup im Array zurück
    // Je nach Parameter werden nur Einträge mit dem Lesezeichen-Kennzeichen zurückgegeben oder alle Einträge
    ArrayList<ListGroup> queryYearItems(EntryActionListener activity, int offset, FilterState fs, boolean isBookmarkedList) {
        // Same paging and search-term rules as queryLinkItems, restricted to the inclusive year
        // range fs.startCount to fs.endCount.
        ArrayList<ListGroup> alleJahre = new ArrayList<>();

        if (AppState.getInstance().filterState.searchTerms == null || AppState.getInstance().filterState.searchTerms.size() == 0)
            return alleJahre;

        // The page size applies only when the main activity limits results; otherwise 27488 rows
        // are allowed.
        int limit = AppState.getInstance().mainActivity.limitResults ? AppState.getInstance().filterState.pageSize : 27488;

        // buildYearWhere wraps the search in parentheses, so the range and bookmark conditions
        // apply to the whole search. Parameters bind in order: start year, end year, offset.
        Cursor cursor = this.database.rawQuery("SELECT Jahr, Inhalt, Lesezeichen FROM " + TABLE_JAHRE + " " + buildYearWhere(fs) +
                        " AND Jahr>= ? AND Jahr<= ? " + (isBookmarkedList ? " AND Lesezeichen = 1 " : "") +
                        "ORDER BY Jahr LIMIT " + limit + " OFFSET ? ",
                new String[]{Integer.toString(fs.startCount), Integer.toString(fs.endCount), Integer.toString(offset)});

        while (cursor.moveToNext()) {
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            int jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            List<MediaItem> loadedImages = loadYearImages(jahr);
            List<MediaItem> referencedImages = loadYearVirtualLinks(jahr);
            List<Item> remoteLinks = loadYearLinks(jahr);
            // The returned years carry ViewMode.System, SelectionMode.System and Modified 0, not
            // the stored values.
            ListGroup item = new ListGroup(activity, jahr, inhalt, loadedImages, remoteLinks, referencedImages, lesezeichen == 1, ViewMode.System, SelectionMode.System, 0L);
            alleJahre.add(item);
        }
        cursor.close();
        return alleJahre;
    }

    // Aktualisiert ein Bild für einen existierenden Tag
    void updateDayImage(MediaItem item) {
        // The row is found by date and path, so every row with that path gets the new position.
        ContentValues values = new ContentValues();

        values.put("Datum", item.date);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        database.update(TABLE_TAGE_BILDER, values, "Datum=? AND Bild=?", new String[]{Long.toString(item.date), item.path});
    }

    /**
     * Exports the years in fs's range in ascending order, each as EinJahr with its full children,
     * and counts them in summary.yearCount. Years whose selection mode is not System are also
     * queued in AppState.pendingChanges.
     */
    void writeYears(Document document, Element root, FilterState filter) {
        Element eJahre = appendChildElement(document, root, "Jahre");

        Cursor cursor = this.database.rawQuery("SELECT Jahr, Inhalt, Lesezeichen, Modified, Media, Art FROM " + TABLE_JAHRE +
                        " WHERE Jahr>=? AND Jahr<=? ORDER BY Jahr",
                new String[]{Integer.toString(filter.startCount), Integer.toString(filter.endCount)});
        while (cursor.moveToNext()) {
            filter.summary.yearCount++;
            int jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            Long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            // Bilder, Verweise und Verknüpfungen laden
            List<MediaItem> loadedImages = loadYearImages(jahr);
            List<Item> remoteLinks = loadYearLinks(jahr);
            List<MediaItem> referencedImages = loadYearVirtualLinks(jahr);
            ListGroup item = new ListGroup(AppState.getInstance().mainActivity, jahr, inhalt, loadedImages, remoteLinks, referencedImages, lesezeichen == 1, media, art, modified);

            Element eJahr = appendChildElement(document, eJahre, "EinJahr");
            appendTextElement(document, eJahr, "Jahr", Integer.toString(item.year));
            writeItemXml(document, item, eJahr);

            if (art != SelectionMode.System)
                AppState.getInstance().pendingChanges.add(new PendingChange(ScreenKind.Jahre, 0L, jahr, "", art));
        }

        cursor.close();
    }

    // Löscht ein Bild für einen Tag aus der Datenbank
    void deleteDayImage(long datum, String bild, int position) {
        // A position of -1 removes every row with that path; any other value removes only that
        // position.
        if (position == -1)
            database.delete(TABLE_TAGE_BILDER, "Datum=? AND Bild=?", new String[]{Long.toString(datum), bild});
        else
            database.delete(TABLE_TAGE_BILDER, "Datum=? AND Bild=? AND Position=?", new String[]{Long.toString(datum), bild, Integer.toString(position)});
    }

    // Schreibt alle Links in die XML-Datei
    void writeLinks(Document document, Element root, FilterState filter) {
        // Exports every link with no range filter, in case-insensitive ascending order, and counts
        // each one in summary.linkCount.
        Element eLinks = appendChildElement(document, root, "Links");

        Cursor cursor = this.database.rawQuery("SELECT Link, Anzeige, Inhalt, Lesezeichen, Modified, Media, Art FROM " + TABLE_LINKS + " ORDER BY Link COLLATE NOCASE ASC", null);
        while (cursor.moveToNext()) {
            filter.summary.linkCount++;
            String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            String anzeige = cursor.getString(cursor.getColumnIndexOrThrow("Anzeige"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            Long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            // Bilder, Verweise und Verknüpfungen laden
            List<MediaItem> loadedImages = loadLinkImages(link);
            List<Item> linkItems = loadLinkRelations(link);
            List<MediaItem> virtualItems = loadLinkVirtualRefs(link);
            ListGroup item = new ListGroup(AppState.getInstance().mainActivity, link, inhalt, anzeige, loadedImages, linkItems, virtualItems, lesezeichen == 1, media, art, modified);

            Element eLink = appendChildElement(document, eLinks, "EinLink");
            appendTextElement(document, eLink, "Link", link);
            appendTextElement(document, eLink, "Anzeige", anzeige);
            writeItemXml(document, item, eLink);

            // Links with a non-System selection mode are queued in AppState.pendingChanges with
            // their key.
            if (art != SelectionMode.System)
                AppState.getInstance().pendingChanges.add(new PendingChange(ScreenKind.Links, 0L, 0, link, art));
        }
        cursor.close();
    }

    // Liefert alle Daten eines Eintrags anhand des Parameters mit Bildern, Links und Verweisen als Klasse ListGroup zurück
    public ListGroup findEntryByKey(EntryActionListener activity, String key) {
        ListGroup item;
        // Unknown prefixes produce an empty ListGroup instead of null. Known prefixes can still
        // return null when no row exists, and day or year parts must parse as numbers.
        PrefixedPath data = new PrefixedPath(key);
        switch (data.prefix) {
            case "T":
                item = findDay(activity, Long.parseLong(data.path), false);
                break;

            case "J":
                item = findYear(activity, Integer.parseInt(data.path), false);
                break;

            case "L":
                item = findLink(activity, data.path, false);
                break;

            default:
                item = new ListGroup(activity);
                break;
        }
        return item;
    }

    // Fügt ein neues Bild für einen Tag ein
    void insertDayImage(MediaItem item) {
        // No duplicate check; saveDayItem clears the day's images before calling it.
        ContentValues values = new ContentValues();

        values.put("Datum", item.date);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        database.insert(TABLE_TAGE_BILDER, null, values);
    }

    // Erzeugt alle Daten-Felder in der XML-Datei und bettet alle Bilder, Links, Verweise etc. ein
    void writeDays(Document document, Element root, FilterState filterState) {
        // Exports the days between getFromDate and getToDate inclusive, in date order, and counts
        // them in summary.dayCount.
        Element eTage = appendChildElement(document, root, "Tage");

        Cursor cursorEinTag = this.database.rawQuery("SELECT Datum, Inhalt, Lesezeichen, Modified, Media, Art FROM " + TABLE_TAGE +
                        " WHERE Datum >= ? AND Datum <= ? ORDER BY Datum",
                new String[]{Long.toString(filterState.getFromDate()), Long.toString(filterState.getToDate())});
        while (cursorEinTag.moveToNext()) {
            filterState.summary.dayCount++;
            long datum = cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Datum"));
            int lesezeichen = cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Media")));

            SelectionMode art = DiaryUtils.parseGroupMode(cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Art")));

            String inhalt = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Inhalt"));

            Long modified = cursorEinTag.getLong(cursorEinTag.getColumnIndexOrThrow("Modified"));

            // Bilder, Verweise und Verknüpfungen laden
            List<MediaItem> loadedImages = loadDayImages(datum);

            List<Item> linkItems = loadDayLinks(datum);

            List<MediaItem> virtualItems = loadDayVirtualLinks(datum);

            ListGroup item = new ListGroup(AppState.getInstance().mainActivity, datum, inhalt, loadedImages, linkItems, virtualItems, lesezeichen == 1, media, art, modified);

            Element eEinTag = appendChildElement(document, eTage, "EinTag");

            appendTextElement(document, eEinTag, "Datum", Long.toString(datum));

            writeItemXml(document, item, eEinTag);

            // Days with a non-System selection mode are queued in AppState.pendingChanges.
            if (art != SelectionMode.System)
                AppState.getInstance().pendingChanges.add(new PendingChange(ScreenKind.Tage, datum, 0, "", art));
        }
        cursorEinTag.close();
    }

    // Bezieht aktuelle Daten von dem Eintrag mit dem übergebenen Schlüssel
    public ListGroup refreshItem(EntryActionListener activity, ListGroup item) {
        // Reloads the entry by kind. Favourites are rebuilt from their table, while the favourites
        // search returns AppState's cached entry unchanged. Any other kind gets an empty
        // ListGroup.
        ListGroup entry = null;
        switch (item.groupType) {
            case Tage:
                entry = findDay(activity, item.date, false);
                break;

            case Jahre:
                entry = findYear(activity, item.year, false);
                break;

            case Links:
                entry = findLink(activity, item.link, false);
                break;

            case Favoriten:
                entry = loadFavoritesEntry();
                break;

            case FavoritenSuche:
                entry = AppState.getInstance().favoritesEntry;
                break;

            default:
                entry = new ListGroup(activity);
                // nicht behandelte Fälle
                break;
        }
        return entry;
    }

    // Löscht alle Bilder für einen Tag aus der Datenbank
    void deleteDayImages(long datum) {
        database.delete(TABLE_TAGE_BILDER, "Datum=?", new String[]{Long.toString(datum)});
    }

    // Fängt alle Fehler bei der Bereinigung ab.
    void runPendingSafely() {
        // applyPendingChanges already catches its own exceptions; this wrapper adds a second catch
        // around the whole call.
        try {
            applyPendingChanges();
        } catch (Exception e) {
            DiaryUtils.showErrorToast(e.getMessage(), AppState.getInstance().mainActivity);
        }
    }

    // Speichert alle Daten des Eintrags in der Datenbank
    public void saveItem(ListGroup item) {
        // Dispatches by kind. Any other kind returns before the list cache is refreshed.
        switch (item.groupType) {
            case Tage:
                saveDayItem(item);
                break;

            case Jahre:
                saveYearItem(item);
                break;

            case Links:
                saveLinkItem(item);
                break;

            default:
                // nicht behandelte Fälle
                return;
        }

        // Refreshes the list cache for the entry's host, kind and label after the save.
        DiaryUtils.refreshListCache(item.host, item.groupType, item.getLabel(), true);
    }

    // Liefert die Liste der Bilder eines Tages zurück
    List<MediaItem> loadDayImages(long datum) {
        // Images come in Position order, built with the day's date. Equal MediaItems are kept
        // once.
        List<MediaItem> loadedImages = new ArrayList<>();
        Cursor cursorImages;

        cursorImages = database.rawQuery("SELECT Bild, Position FROM TageBilder WHERE Datum=? ORDER BY Position", new String[]{Long.toString(datum)});

        while (cursorImages.moveToNext()) {
            String bild = cursorImages.getString(cursorImages.getColumnIndexOrThrow("Bild"));
            int position = cursorImages.getInt(cursorImages.getColumnIndexOrThrow("Position"));
            MediaItem image = new MediaItem(datum, bild, position);
            if (!loadedImages.contains(image))
                loadedImages.add(image);
        }
        cursorImages.close();
        return loadedImages;
    }

    // Entfernt ein Bild (oder ein Favorit) aus der Mediendatei-Liste des Entrys
    public void removeImage(ListGroup entry, String fileName, int position) {
        // A position of -1 removes every row with that file name; favourites follow the same rule.
        switch (entry.groupType) {
            case Tage:
                deleteDayImage(entry.date, fileName, position);
                break;

            case Jahre:
                deleteYearImage(entry.year, fileName, position);
                break;

            case Links:
                deleteLinkImage(entry.link, fileName, position);
                break;

            case Favoriten:
                deleteFavorite(fileName, position);
                break;

            default:
                // nicht behandelte Fälle
                break;
        }
    }

    // Trägt bei XML-Daten ein neues Unterelement ein
    Element appendChildElement(Document document, Element root, String child) {
        // Creates the element in the given document and appends it as the last child of root.
        Element element = document.createElement(child);
        root.appendChild(element);
        return element;
    }

    // Fügt einen neuen Tag in die Datenbank ein
    void insertDay(long datum, String inhalt, boolean lesezeichen, ViewMode layMode, Long modified) {
        // No existence check, and Art is always 0. importDay calls findDay before this to keep one
        // row per date.
        ContentValues values = new ContentValues();
        values.put("Datum", datum);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", layMode.ordinal());
        values.put("Art", 0);
        values.put("Modified", modified == 0 ? DiaryUtils.currentTimestampKey() : modified);

        database.insert(TABLE_TAGE, null, values);
    }

    // Fügt ein neues Bild (oder ein Favorit) zu dem übergebenen Eintrag hinzu
    public void addImage(EntryActionListener activity, ListGroup current, String fileName) {
        // Reloads the entry first, so the new position counts what is stored now. With two images
        // and one virtual item stored, the new file gets position 4. Other kinds insert nothing.
        ListGroup entry = refreshItem(activity, current);
        int pos = entry.getCombined().size() + 1;
        switch (entry.groupType) {
            case Tage:
                insertDayImage(new MediaItem(entry.date, fileName, pos));
                break;

            case Jahre:
                insertYearImage(new MediaItem(entry.year, fileName, pos));
                break;

            case Links:
                insertLinkImage(new MediaItem(entry.link, fileName, pos));
                break;

            case Favoriten:
                insertFavorite(fileName, pos);
                break;

            default:
                // nicht behandelte Fälle
                break;
        }
    }

    // Legt einen neuen Eintrag im Element an
    Element appendTextElement(Document document, Element root, String child, String inhalt) {
        // The content goes into a text node, so markup characters in it are escaped when the
        // document is serialised, not interpreted.
        Element eTag = document.createElement(child);
        root.appendChild(eTag);
        eTag.appendChild(document.createTextNode(inhalt));
        return eTag;
    }

    // Fügt einen neuen Tag ohne Lesezeichen in die Datenbank ein
    boolean insertDayBasic(long datum, String inhalt, Long modified) {
        // Zunächst prüfen, ob das Datum bereits vorhanden ist
        ListGroup day = findDay(AppState.getInstance().mainActivity, datum, true);
        // Returns false when the day exists. Media and Art are not written for the new row.
        if (day != null)
            return false;

        ContentValues values = new ContentValues();
        values.put("Datum", datum);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", 0);
        values.put("Modified", modified == 0 ? DiaryUtils.currentTimestampKey() : modified);

        database.insert(TABLE_TAGE, null, values);
        return true;
    }

    // Liefert alle mit dem übergebenen Item verknüpften Bilder (ohne virtuelle) zurück
    public List<MediaItem> loadImages(ListGroup item) {
        // Favourites come back in the order chosen by AppState.favoritesReversed; other kinds get
        // an empty list.
        switch (item.groupType) {
            case Tage:
                return loadDayImages(item.date);

            case Jahre:
                return loadYearImages(item.year);

            case Links:
                return loadLinkImages(item.link);

            case Favoriten:
                return listFavorites(AppState.getInstance().favoritesReversed);

            default:
                // nicht behandelte Fälle
                break;
        }
        return new ArrayList<>();
    }

    // Logisches Pfad-Format ('/' + subdir)
    String normalizeImagePath(String aPicture_path) {
        // Every occurrence of rootPath becomes "/". When rootName is not empty, every occurrence
        // of rootName becomes "/card/" afterwards.
        if (AppState.getInstance().rootName.equals(""))
            return aPicture_path.replace(AppState.getInstance().rootPath, "/");
        return aPicture_path.replace(AppState.getInstance().rootPath, "/").replace(AppState.getInstance().rootName, "/card/");
    }

    // Liefert einen Tag (evtl. inkl. aller Bilder und Verweise) als Klasse ListGroup zurück
    ListGroup findDay(EntryActionListener activity, long query, boolean kurz) {
        // Returns null when no row has that date. If several rows do, the loop keeps the last one.
        ListGroup tag = null;
        Cursor cursor = database.rawQuery("SELECT Inhalt, Lesezeichen, Media, Art, Modified FROM Tage WHERE Datum=?", new String[]{Long.toString(query)});
        while (cursor.moveToNext()) {

            String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
            int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
            ViewMode media = DiaryUtils.parseLayoutMode(cursor.getInt(cursor.getColumnIndexOrThrow("Media")));
            SelectionMode art = DiaryUtils.parseGroupMode(cursor.getInt(cursor.getColumnIndexOrThrow("Art")));
            long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
            // Wenn kurz = true, dann nur die Basis-Informationen
            List<MediaItem> virtualLinks = !kurz ? loadDayImages(query) : new ArrayList<MediaItem>();
            // With kurz true the images, virtual items and references stay empty lists, and no
            // extra queries run.
            List<MediaItem> virtualLinks2 = !kurz ? loadDayVirtualLinks(query) : new ArrayList<MediaItem>();
            List<Item> links = !kurz ? loadDayLinks(query) : new ArrayList<Item>();

            tag = new ListGroup(activity, query, inhalt, virtualLinks, links, virtualLinks2, lesezeichen == 1, media, art, modified);
        }
        cursor.close();
        return tag;
    }

    // Liefert eine Liste aller ListGroup-Objekte, die als Lesezeichen markiert sind
    List<ListGroup> listBookmarks() {
        // Collects years, then links (case-insensitive), then days, each loaded in full, and
        // forces bookmarked to true on every returned group.
        List<ListGroup> bookmarks = new ArrayList<ListGroup>();

        // Jahre
        Cursor cursor = this.database.rawQuery("SELECT Jahr FROM Jahre WHERE Lesezeichen = 1 ORDER BY Jahr", null);
        int jahr;
        ListGroup item;
        while (cursor.moveToNext()) {
            jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            item = findYear(AppState.getInstance().mainActivity, jahr, false);
            item.bookmarked = true;
            bookmarks.add(item);
        }
        cursor.close();

        // Links
        cursor = this.database.rawQuery("SELECT Link FROM Links WHERE Lesezeichen = 1 ORDER BY Link COLLATE NOCASE", null);
        String link;
        while (cursor.moveToNext()) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            item = findLink(AppState.getInstance().mainActivity, link, false);
            item.bookmarked = true;
            bookmarks.add(item);
        }
        cursor.close();

        // Tage
        cursor = this.database.rawQuery("SELECT Datum FROM Tage WHERE Lesezeichen = 1 ORDER BY Datum", null);
        long datum;
        while (cursor.moveToNext()) {
            datum = cursor.getInt(cursor.getColumnIndexOrThrow("Datum"));
            item = findDay(AppState.getInstance().mainActivity, datum, false);
            item.bookmarked = true;
            bookmarks.add(item);
        }
        cursor.close();
        return bookmarks;
    }

    // Setzt den "Lesezeichen"-Status für einen Tag in der Datenbank
    void setDayBookmark(long datum) {
        // Only sets the flag to 1; a date without a row updates nothing.
        ContentValues values = new ContentValues();
        values.put("Lesezeichen", 1);

        database.update(TABLE_TAGE, values, "Datum=?", new String[]{Long.toString(datum)});
    }

    // Listet die Schlüssel aller Lesezeichen (J-, L-, T-) auf
    ArrayList<String> loadBookmarkKeys(boolean desc) {
        // Keys look like "J-2021", "L-home" and "T-20210305". They are grouped by kind, and each
        // group is sorted in the chosen direction.
        ArrayList<String> bookmarks = new ArrayList<>();
        Cursor cursor;
        String sortiert = desc ? " DESC" : " ASC";
        // Jahre
        cursor = this.database.rawQuery("SELECT Jahr FROM Jahre WHERE Lesezeichen = 1 ORDER BY Jahr" + sortiert, null);
        while (cursor.moveToNext()) {
            int jahr = cursor.getInt(cursor.getColumnIndexOrThrow("Jahr"));
            bookmarks.add("J-" + jahr);
        }
        cursor.close();

        // Links
        cursor = this.database.rawQuery("SELECT Link FROM Links WHERE Lesezeichen = 1 ORDER BY Link COLLATE NOCASE" + sortiert, null);
        while (cursor.moveToNext()) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
            bookmarks.add("L-" + link);
        }
        cursor.close();

        // Tage
        cursor = this.database.rawQuery("SELECT Datum FROM Tage WHERE Lesezeichen = 1 ORDER BY Datum" + sortiert, null);
        while (cursor.moveToNext()) {
            long datum = cursor.getInt(cursor.getColumnIndexOrThrow("Datum"));
            bookmarks.add("T-" + datum);
        }
        cursor.close();
        return bookmarks;
    }

    // Entfernt einen Verweis mit übergebenem Ziel für einen Tag, wobei der Text zur Anzeige nicht beachtet wird.
    void deleteDayLink(long datum, String ziel) {
        database.delete(TABLE_TAGE_LINKS, "Datum=? AND Ziel=?", new String[]{Long.toString(datum), ziel});
    }

    // Fügt alle Lesezeichen aus der Datenbank als Eintrag in die XML-Datei ein
    void writeBookmarks(Document document, Element root, FilterState filterState) {
        // Lesezeichen schreiben
        Element eLesezeichen = document.createElement("Lesezeichen");
        // For unhandled kinds, Bezeichnung and Typ are written but the entry gets no Wert.
        root.appendChild(eLesezeichen);

        for (ListGroup item : listBookmarks()) {
            filterState.summary.bookmarkCount++;
            Element eEinLesezeichen = appendChildElement(document, eLesezeichen, "EinLesezeichen");

            appendTextElement(document, eEinLesezeichen, "Bezeichnung", item.title);
            // Typ is T, J or L from typeCode. importDocument reads a "T" Wert back as yyyymmdd
            // digit groups.
            appendTextElement(document, eEinLesezeichen, "Typ", typeCode(item.groupType));

            String wert = "";
            switch (item.groupType) {
                case Tage:
                    wert = Long.toString(item.date);
                    break;

                case Jahre:
                    wert = Integer.toString(item.year);
                    break;

                case Links:
                    wert = item.link;
                    break;

                default:
                    // nicht behandelte Fälle
                    continue;
            }
            appendTextElement(document, eEinLesezeichen, "Wert", wert);
        }
    }

    // Fügt eine neue Verknüpfung für einen Tag in die Datenbank ein
    void insertDayLink(long datum, String ziel, String anzeige, String typ, int position) {
        // No duplicate check; loadDayLinks later collapses duplicates by type and target.
        ContentValues values = new ContentValues();
        values.put("Datum", datum);
        values.put("Ziel", ziel);
        values.put("Anzeige", anzeige);
        values.put("Typ", typ);
        values.put("Position", position);

        database.insert(TABLE_TAGE_LINKS, null, values);
    }

    // Fügt alle Systemeinstellungen als Eintrag in die XML-Datei ein
    void writeSettings(Document document, Element root) {
        // Tag names match those read by the legacy settings import in importDocument, so an export
        // can be read back.
        Element eEinstellungen = document.createElement("Einstellungen");
        root.appendChild(eEinstellungen);

        // loadSettings also replaces AppState.settings as a side effect.
        AppSettings settings = loadSettings();
        appendTextElement(document, eEinstellungen, "KarteTitelGroesse", Integer.toString(settings.titleSize));
        appendTextElement(document, eEinstellungen, "KarteTextGroesse", Integer.toString(settings.textSize));
        appendTextElement(document, eEinstellungen, "KarteZeilenAbstand", Integer.toString(settings.lineSpacing));
        appendTextElement(document, eEinstellungen, "KarteKartenAbstand", Integer.toString(settings.cardSpacing));
        appendTextElement(document, eEinstellungen, "Wochentag", settings.weekday ? "1" : "0");
        appendTextElement(document, eEinstellungen, "BilderUeberTitel", settings.onTop ? "1" : "0");
        appendTextElement(document, eEinstellungen, "BilderEinzelnZeigen", settings.fullView ? "1" : "0");
        appendTextElement(document, eEinstellungen, "Rand", settings.border ? "1" : "0");
        appendTextElement(document, eEinstellungen, "Rund", settings.rounded ? "1" : "0");
        appendTextElement(document, eEinstellungen, "AnimationBilder", Integer.toString(settings.imageTransition));
        appendTextElement(document, eEinstellungen, "Indikator", settings.indicator ? "1" : "0");
        appendTextElement(document, eEinstellungen, "EditorTitelGroesse", Integer.toString(settings.editorTitleSize));
        appendTextElement(document, eEinstellungen, "EditorTextGroesse", Integer.toString(settings.editorTextSize));
        appendTextElement(document, eEinstellungen, "TypenVerwenden", settings.useTypes ? "1" : "0");
        appendTextElement(document, eEinstellungen, "SucheAlleWoerter", Integer.toString(settings.allWords));
        appendTextElement(document, eEinstellungen, "SucheGanzeWoerter", Integer.toString(settings.wholeWords));
        appendTextElement(document, eEinstellungen, "Animation", settings.transition ? "1" : "0");
        appendTextElement(document, eEinstellungen, "Voll", settings.fullView ? "1" : "0");
        appendTextElement(document, eEinstellungen, "LinksVertikal", settings.linksVertical ? "1" : "0");
        appendTextElement(document, eEinstellungen, "Anhaengen", settings.append ? "1" : "0");
        appendTextElement(document, eEinstellungen, "ShowClippi", settings.showClippi ? "1" : "0");
        appendTextElement(document, eEinstellungen, "FastScroll", settings.fastScroll ? "1" : "0");
        appendTextElement(document, eEinstellungen, "FastScrollRechts", settings.fastScrollRight ? "1" : "0");
        appendTextElement(document, eEinstellungen, "DialogeRund", settings.roundDialogs ? "1" : "0");
        appendTextElement(document, eEinstellungen, "Fett", settings.bold ? "1" : "0");
        appendTextElement(document, eEinstellungen, "LongTapFullscreen", settings.longTapFullscreen ? "1" : "0");
        appendTextElement(document, eEinstellungen, "AutoLinks", settings.autoLinks ? "1" : "0");
        appendTextElement(document, eEinstellungen, "AudioTypen", settings.audioTypes);
        appendTextElement(document, eEinstellungen, "DateiTypen", settings.fileTypes);
    }

    // Liefert alle Tage, Jahre und Links mit Lesezeichen, die zur Suche passen
    ArrayList<ListGroup> queryAllItems(int offset, FilterState fs) {
        // A bookmark-only search across days, years and links. The same offset goes to all three
        // queries, so paging advances each kind by the same amount.
        ArrayList<ListGroup> alleTage = new ArrayList<>();
        alleTage.addAll(queryDayItems(AppState.getInstance().mainActivity, offset, fs, true));

        alleTage.addAll(queryYearItems(AppState.getInstance().mainActivity, offset, fs, true));

        alleTage.addAll(queryLinkItems(AppState.getInstance().mainActivity, offset, fs, true));

        return alleTage;
    }

    // Entfernt alle (nicht-virtuellen) Verknüpfungen eines Datums
    void deleteDayNonVirtualLinks(long datum) {
        database.delete(TABLE_TAGE_LINKS, "Datum=? AND Typ <> 'V'", new String[]{Long.toString(datum)});
    }

    // Liefert die Anzahl der Favoriten zurück
    int countFavorites() {
        // COUNT always returns one row, so result is the number of favourite rows, duplicates
        // included.
        int result = 0;
        Cursor cursor = this.database.rawQuery("SELECT Count(Bild) FROM Favoriten", null);
        while (cursor.moveToNext()) result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    // Aktualisiert einen Link samt Titel und benennt seine Verweise und Bilder mit um
    void saveLink(String oldLink, String link, String anzeige, String inhalt, boolean lesezeichen, ViewMode laylt, SelectionMode art, Long modified) {
        // When either new name is null, only the content fields of the link stored under oldLink
        // are updated.
        if (link == null || anzeige == null) {
            updateLink(oldLink, inhalt, lesezeichen, laylt, art, modified);
            return;
        }

        // The rename runs in one transaction: the row itself, then the owner column of LinksLinks
        // and LinksBilder. Ziel values in any table that name the old link are not changed. This
        // must not be called while another transaction is open.
        beginTransaction();
        // Den Link selbst ändern
        ContentValues values = new ContentValues();
        values.put("Link", link);
        values.put("Anzeige", anzeige);
        values.put("Inhalt", inhalt);
        values.put("Modified", modified);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        values.put("Art", art.ordinal());
        database.update(TABLE_LINKS, values, "Link=?", new String[]{oldLink});

        // Alle Verweise mit diesem Link aktualisieren
        String sql = "Update LinksLinks Set Link = ? Where Link = ?";
        database.execSQL(sql, new String[]{link, oldLink});

        // Alle Bilder dieses Links aktualisieren
        sql = "Update LinksBilder Set Link = ? Where Link = ?";
        database.execSQL(sql, new String[]{link, oldLink});
        commitTransaction();
    }

    // Liefert die Liste aller (nicht virtuellen) Verweise und Verknüpfungen zu einem Tag
    List<Item> loadDayLinks(long query) {
        // Same dedupe rule as loadLinkRelations, applied to the day's non-'V' rows.
        List<Item> links = new ArrayList<Item>();

        ArrayList<String> refKeys = new ArrayList<>();
        Cursor cursorEinTag;
        cursorEinTag = database.rawQuery("SELECT Ziel, Anzeige, Typ FROM TageLinks WHERE Datum=? AND Typ <> 'V' ORDER BY Typ, Anzeige", new String[]{Long.toString(query)});

        while (cursorEinTag.moveToNext()) {
            String ziel = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Ziel"));

            String anzeige = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Anzeige"));
            String type = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Typ"));
            Item item = new Item(ziel, anzeige, type);
            // Duplikate überspringen
            String key = type + ziel.replace("http://www.google.de/maps?q=", "").replace("https://www.google.de/maps?q=", "");
            if (!refKeys.contains(key)) {
                links.add(item);
                refKeys.add(key);
            }
        }
        cursorEinTag.close();
        return links;
    }

    // Aktualisiert die Position eines bereits existierenden Favoriten in der Datenbank
    void setFavoriteSort(String query, int pos) {
        ContentValues values = new ContentValues();
        values.put("Bild", query);
        values.put("Position", pos);

        // Every row with that path gets the new position.
        database.update(TABLE_FAVORITEN, values, "Bild=?", new String[]{query});
    }

    // Aktualisiert den Inhalt eines bereits existierenden Links in der Datenbank
    void updateLink(String query, String inhalt, boolean lesezeichen, ViewMode laylt, SelectionMode art, Long modified) {
        // Key and title stay unchanged; saveLink handles renaming.
        ContentValues values = new ContentValues();
        values.put("Inhalt", inhalt);
        values.put("Modified", modified);

        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        values.put("Art", art.ordinal());
        database.update(TABLE_LINKS, values, "Link=?", new String[]{query});
    }

    // Speichert Kartenansicht (Media) und Bilderart (Art) eines Eintrags
    void updateGroupSettings(ListGroup group) {
        // Writes only the view mode and selection ordinals for the entry's own row; other kinds
        // change nothing.
        ContentValues values = new ContentValues();
        values.put("Media", group.viewMode.ordinal());
        values.put("Art", group.selectionMode.ordinal());
        switch (group.groupType) {
            case Tage:
                database.update(TABLE_TAGE, values, "Datum=?", new String[]{Long.toString(group.date)});
                break;

            case Jahre:
                database.update(TABLE_JAHRE, values, "Jahr=?", new String[]{Integer.toString(group.year)});
                break;

            case Links:
                database.update(TABLE_LINKS, values, "Link=?", new String[]{group.link});
                break;

            default:
                break;
        }
    }

    // Löscht einen Tag, alle Bilder, Verweise und Verknüpfungen
    public void deleteTageEntry(long query) {
        // Removes the day row, its images and both kinds of references. References from other
        // entries to this date stay.
        database.delete(TABLE_TAGE, "Datum=? ", new String[]{Long.toString(query)});
        deleteDayNonVirtualLinks(query);
        deleteDayImages(query);
        deleteDayVirtualLinks(query);
    }

    // Löscht ein Bild aus der Favoritentabelle
    void deleteFavorite(String query, int position) {
        // A position of -1 removes the path at every position; otherwise only the row at that
        // position.
        if (position == -1)
            database.delete(TABLE_FAVORITEN, "Bild=?", new String[]{query});
        else
            database.delete(TABLE_FAVORITEN, "Bild=? AND Position=?", new String[]{query, Integer.toString(position)});
    }

    // Aktualisiert ein Bild für einen existierenden Link
    void updateLinkImage(MediaItem item) {
        ContentValues values = new ContentValues();

        values.put("Link", item.link);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        // The row is found by link and path, so every row with that path gets the new position.
        database.update(TABLE_LINKS_BILDER, values, "Link=? AND Bild=?", new String[]{item.link, item.path});
    }

    // Fügt einen neuen Favoriten in die Datenbank ein
    void insertFavorite(String query, int position) {
        // No duplicate check; toggleFavorite and the import call isFavorite first.
        ContentValues values = new ContentValues();

        values.put("Bild", query);
        values.put("Position", position);

        database.insert(TABLE_FAVORITEN, null, values);
    }

    // Löscht ein Bild für einen Link aus der Datenbank
    void deleteLinkImage(String query, String bild, int position) {
        if (position == -1)
            database.delete(TABLE_LINKS_BILDER, "Link=? AND Bild=?", new String[]{query, bild});
        else
            database.delete(TABLE_LINKS_BILDER, "Link=? AND Bild=? AND Position=?", new String[]{query, bild, Integer.toString(position)});

    }

    // Aktualisiert einen virtuellen (Bild-)Verweis in der Datenbank
    void updateDayVirtualLink(MediaItem item) {
        ContentValues values = new ContentValues();

        values.put("Datum", item.date);
        values.put("Ziel", item.path);
        values.put("Anzeige", "");
        values.put("Position", item.position);
        values.put("Typ", "V");

        database.update(TABLE_TAGE_LINKS, values, "Datum=? AND Ziel=?", new String[]{Long.toString(item.date), item.path});
    }

    // Fügt einen Favoriten in die Datenbank ein oder löscht ihn, wenn er bereits vorhanden ist
    // Bei neuem Favoriten wird er ganz hinten zur Liste hinzugefügt.
    void toggleFavorite(String query) {
        // With three favourites stored, a new one gets position 4. An existing one is removed at
        // every position, and the remaining positions are not renumbered.
        if (!isFavorite(query)) {
            insertFavorite(query, countFavorites() + 1);
        } else
            deleteFavorite(query, -1);
    }

    // Fügt ein Bild für den Link ein
    void addLinkImage(String link, MediaItem item) {
        // Sets the owner on the passed item before inserting it, so the caller's object reflects
        // the new owner.
        item.link = link;
        insertLinkImage(item);
    }

    // Liefert alle Favoriten als Liste zurück
    // Der Parameter legt die Sortierrichtung fest.
    List<MediaItem> listFavorites(boolean sortDescending) {
        // Favourites in Position order. A row is skipped when an equal MediaItem is already in the
        // list.
        List<MediaItem> favoriten = new ArrayList<>();
        Cursor cursor;
        cursor = this.database.rawQuery("SELECT Bild, Position FROM Favoriten ORDER BY Position " + (sortDescending ? "DESC" : "ASC"), null);

        while (cursor.moveToNext()) {
            String bild = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("Position"));
            MediaItem image = new MediaItem(bild, position);
            if (!favoriten.contains(image))
                favoriten.add(image);
        }
        cursor.close();
        return favoriten;
    }

    // Fügt ein neues Bild für einen Link ein
    void insertLinkImage(MediaItem item) {
        // No duplicate check; importImageList compares paths before calling it.
        ContentValues values = new ContentValues();

        values.put("Link", item.link);
        values.put("Bild", item.path);
        values.put("Position", item.position);

        database.insert(TABLE_LINKS_BILDER, null, values);
    }

    // Liefert die Liste aller virtuellen (Bild-)Verweise eines Tages zurück
    List<MediaItem> loadDayVirtualLinks(long query) {
        // Reads the day's 'V' rows sorted by target and keeps the first row per target.
        List<MediaItem> virtualLinks = new ArrayList<MediaItem>();

        ArrayList<String> refKeys = new ArrayList<>();
        Cursor cursorEinTag;
        cursorEinTag = database.rawQuery("SELECT Ziel, Anzeige, Typ, Position FROM TageLinks WHERE Datum=? AND Typ = 'V' ORDER BY Ziel, Anzeige", new String[]{Long.toString(query)});
        while (cursorEinTag.moveToNext()) {
            String ziel = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Ziel"));
            int position = cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Position"));

            if (!refKeys.contains(ziel)) {
                MediaItem item = new MediaItem(ziel, position, true);
                virtualLinks.add(item);
                refKeys.add(ziel);
            }
        }
        cursorEinTag.close();
        return virtualLinks;
    }

    // Prüft, ob der Favorit aktuell existiert
    boolean isFavorite(String query) {
        // Matches the path exactly; any number of rows makes the result true.
        String sql = "SELECT * FROM " + TABLE_FAVORITEN + " Where Bild = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{query});
        boolean istVorhanden = false;
        while (cursor.moveToNext())
            istVorhanden = true;
        cursor.close();
        return istVorhanden;
    }

    // Löscht alle Bilder für einen Link
    void deleteLinkImages(String query) {
        database.delete(TABLE_LINKS_BILDER, "Link=?", new String[]{query});
    }

    // Listet alle Daten-Labels auf, die in der Datenbank enthalten sind
    public ArrayList<String> loadTageKeys(boolean desc) {
        // Dates as strings, in ascending or descending order.
        ArrayList<String> alleTage = new ArrayList<>();
        String sql;
        if (desc)
            sql = "SELECT Datum FROM " + TABLE_TAGE + " ORDER BY Datum DESC";
        else
            sql = "SELECT Datum FROM " + TABLE_TAGE + " ORDER BY Datum ASC";
        Cursor cursor = this.database.rawQuery(sql, null);
        while (cursor.moveToNext())
            alleTage.add("" + cursor.getLong(cursor.getColumnIndexOrThrow("Datum")));
        cursor.close();
        return alleTage;
    }

    // Liefert einen virtuellen Eintrag zurück, der alle Favoriten enthält.
    ListGroup loadFavoritesEntry() {
        // Builds an entry with no database row for the favourites screen. Every favourite becomes
        // a primary item, with no dedupe; secondaryItems is empty. The order follows
        // AppState.favoritesReversed.
        ListGroup item = new ListGroup(AppState.getInstance().mainActivity);
        item.groupType = ScreenKind.Favoriten;
        item.title = context.getString(R.string.label_favorites);
        item.primaryItems = new ArrayList<MediaItem>();
        item.secondaryItems = new ArrayList<MediaItem>();
        Cursor cursor;
        cursor = this.database.rawQuery("SELECT Bild, Position FROM Favoriten ORDER BY Position " + (AppState.getInstance().favoritesReversed ? "DESC" : "ASC"), null);

        while (cursor.moveToNext()) {
            String bild = cursor.getString(cursor.getColumnIndexOrThrow("Bild"));
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("Position"));
            MediaItem image = new MediaItem(bild, position);
            item.primaryItems.add(image);
        }
        cursor.close();

        return item;
    }

    // Liefert eine Liste aller Bilder zum Link mit den Positionen
    List<MediaItem> loadLinkImages(String query) {
        // Images in Position order. Equal MediaItems are kept once.
        List<MediaItem> imageList = new ArrayList<>();
        Cursor cursorEinTag;

        cursorEinTag = database.rawQuery("SELECT Bild, Position FROM LinksBilder WHERE Link=? ORDER BY Position", new String[]{query});

        while (cursorEinTag.moveToNext()) {
            String bild = cursorEinTag.getString(cursorEinTag.getColumnIndexOrThrow("Bild"));
            int position = cursorEinTag.getInt(cursorEinTag.getColumnIndexOrThrow("Position"));
            MediaItem image = new MediaItem(bild, position);
            if (!imageList.contains(image))
                imageList.add(image);
        }
        cursorEinTag.close();
        return imageList;
    }

    // Liefert das späteste Datum der Datenbank zurück
    Long maxDayOrDefaultValue() {
        // MAX over an empty table reads as 0, which selects the fixed fallback value.
        long result = 0;
        Cursor cursor = this.database.rawQuery("SELECT MAX(Datum) FROM Tage ", null);
        while (cursor.moveToNext())
            result = cursor.getInt(0);
        cursor.close();
        // wenn nicht vorhanden, dann fest 27.04.2222
        return result > 0 ? result : 22220427L;
    }

    // Fügt alle Favoriten in die XML-Datei ein
    void writeFavorites(Document document, Element root, FilterState filterState) {
        // Favoriten schreiben
        Element eFavoriten = document.createElement("Favoriten");
        // Favourites are written in ascending position order, and each one is counted in
        // summary.favoriteCount.
        root.appendChild(eFavoriten);
        List<MediaItem> favoriten = listFavorites(false);
        for (MediaItem item : favoriten) {
            filterState.summary.favoriteCount++;
            Element eEinFavorit = appendChildElement(document, eFavoriten, "EinFavorit");
            appendTextElement(document, eEinFavorit, "Datei", item.path);
            appendTextElement(document, eEinFavorit, "Position", Integer.toString(item.position));
        }
    }

    // Liefert das früheste Datum der Datenbank zurück
    Long minDayOrDefault() {
        // MIN over an empty table reads as 0, which selects the fixed fallback value.
        long result = 0;
        Cursor cursor = this.database.rawQuery("SELECT MIN(Datum) FROM Tage ", null);
        while (cursor.moveToNext())
            result = cursor.getInt(0);
        cursor.close();
        // wenn nicht vorhanden, dann fest 27.04.1966
        return result > 0 ? result : 19660427L;
    }

    // Sammelt die Schlüssel aller Favoriten und Einträge mit fehlenden Dateien oder Verweisen.
    void collectPendingKeys() {
        // Rebuilds AppState.pendingKeys from scratch. The keys are "FA-" plus a path for
        // favourites with missing files, and "L-", "J-" or "T-" plus the owner key for entries
        // with a missing image or reference target. Each owner key is added at most once, and once
        // an owner is queued its remaining rows are not checked. Errors show a toast and leave the
        // keys found so far.
        try {
            SyncOptions syncOptions = AppState.getInstance().syncOptions;

            // Liste der zu prüfenden Verweistypen
            String typList = "";
            // Builds the SQL IN list. For example, checkAudio and checkLinks give "'A','L',".
            // Appending "xxx" and removing ",xxx" leaves "'A','L'"; with no checks set, "xxx"
            // alone is removed, leaving "".
            if (syncOptions.checkAudio)
                typList += "'A',";
            if (syncOptions.checkVirtual)
                typList += "'V',";
            if (syncOptions.checkFiles)
                typList += "'B',";
            if (syncOptions.checkLinks)
                typList += "'L',";
            if (syncOptions.checkDays)
                typList += "'T',";
            if (syncOptions.checkYears)
                typList += "'J',";
            // entfernt das letzte Komma
            typList = (typList + "xxx").replace(",xxx", "").replace("xxx", "");

            // A new list for each scan, so keys from an earlier scan are dropped.
            AppState.getInstance().pendingKeys = new ArrayList<>();

            // Image checks for favourites and all three image tables depend on checkImages alone,
            // not on typList.
            if (syncOptions.checkImages) {
                Cursor cursorFavoriten = this.database.rawQuery("SELECT Bild FROM Favoriten ORDER BY Bild", null);
                while (cursorFavoriten.moveToNext()) {
                    String bild = cursorFavoriten.getString(cursorFavoriten.getColumnIndexOrThrow("Bild"));
                    if (!isValidPath(bild))
                        AppState.getInstance().pendingKeys.add("FA-" + bild);
                }
                cursorFavoriten.close();

                Cursor cursorLinkImage = this.database.rawQuery("SELECT Link, Bild FROM LinksBilder ORDER BY Link, Bild", null);
                while (cursorLinkImage.moveToNext()) {
                    String link = cursorLinkImage.getString(cursorLinkImage.getColumnIndexOrThrow("Link"));
                    String bild = cursorLinkImage.getString(cursorLinkImage.getColumnIndexOrThrow("Bild"));
                    if (!AppState.getInstance().pendingKeys.contains("L-" + link) && !isValidPath(bild))
                        AppState.getInstance().pendingKeys.add("L-" + link);
                }
                cursorLinkImage.close();

                Cursor cursorJahrImage = this.database.rawQuery("SELECT Jahr, Bild FROM JahreBilder ORDER BY Jahr", null);
                while (cursorJahrImage.moveToNext()) {
                    int jahr = cursorJahrImage.getInt(cursorJahrImage.getColumnIndexOrThrow("Jahr"));
                    String bild = cursorJahrImage.getString(cursorJahrImage.getColumnIndexOrThrow("Bild"));
                    if (!AppState.getInstance().pendingKeys.contains("J-" + jahr) && !isValidPath(bild))
                        AppState.getInstance().pendingKeys.add("J-" + jahr);
                }
                cursorJahrImage.close();

                Cursor cursorTagImage = this.database.rawQuery("SELECT Datum, Bild FROM TageBilder ORDER BY Datum", null);
                while (cursorTagImage.moveToNext()) {
                    long datum = cursorTagImage.getLong(cursorTagImage.getColumnIndexOrThrow("Datum"));
                    String bild = cursorTagImage.getString(cursorTagImage.getColumnIndexOrThrow("Bild"));
                    if (!AppState.getInstance().pendingKeys.contains("T-" + datum) && !isValidPath(bild))
                        AppState.getInstance().pendingKeys.add("T-" + datum);
                }
                cursorTagImage.close();
            }

            // With no reference type enabled, the three reference queries are skipped.
            if (!typList.equals("")) {
                Cursor cursor;

                // Verweise der Links
                cursor = this.database.rawQuery("SELECT Link, Ziel, Typ FROM LinksLinks WHERE Typ IN "
                        + "(" + typList + ") ORDER BY Link, Ziel", null);
                while (cursor.moveToNext()) {
                    String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                    String link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
                    String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                    // An owner already queued is not checked again.
                    if (!AppState.getInstance().pendingKeys.contains("L-" + link))
                        queueMissingLink(typ, ziel, "L-" + link);
                }
                cursor.close();

                // Verweise der Jahre
                cursor = this.database.rawQuery("SELECT Jahr, Ziel, Typ FROM JahreLinks WHERE Typ IN "
                        + "(" + typList + ") ORDER BY Jahr, Ziel", null);
                while (cursor.moveToNext()) {
                    String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                    String jahr = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("Jahr")));
                    String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                    if (!AppState.getInstance().pendingKeys.contains("J-" + jahr))
                        queueMissingLink(typ, ziel, "J-" + jahr);
                }
                cursor.close();

                // Verweise der Tage
                cursor = this.database.rawQuery("SELECT Datum, Ziel, Typ FROM TageLinks WHERE Typ IN "
                        + "(" + typList + ") ORDER BY Datum", null);
                while (cursor.moveToNext()) {
                    long datum = cursor.getLong(cursor.getColumnIndexOrThrow("Datum"));
                    String ziel = cursor.getString(cursor.getColumnIndexOrThrow("Ziel"));
                    String typ = cursor.getString(cursor.getColumnIndexOrThrow("Typ"));
                    if (!AppState.getInstance().pendingKeys.contains("T-" + datum))
                        queueMissingLink(typ, ziel, "T-" + datum);
                }
                cursor.close();
            }
        } catch (Exception e) {
            DiaryUtils.showErrorToast(e.getMessage(), AppState.getInstance().mainActivity);
        }
    }

    // Fügt einen neuen Link in die Datenbank ein
    // Rückgabewert: true - Link wurde hinzugefügt
    boolean insertLink(EntryActionListener activity, String link, String anzeige, String inhalt, boolean lesezeichen, ViewMode laylt, SelectionMode art, Long modified) {
        // The existence check goes through findLink, which also matches titles and ignores case,
        // so "Berlin" is refused when a link titled "berlin" exists.
        ListGroup item = findLink(activity, link, true);
        if (item != null)
            return false;

        ContentValues values = new ContentValues();
        values.put("Link", link);
        values.put("Anzeige", anzeige);
        values.put("Inhalt", inhalt);
        values.put("Lesezeichen", lesezeichen ? 1 : 0);
        values.put("Media", laylt.ordinal());
        values.put("Art", art.ordinal());
        // A Modified of 0 means "now" and is replaced by DiaryUtils.currentTimestampKey.
        values.put("Modified", modified == 0 ? DiaryUtils.currentTimestampKey() : modified);

        database.insert(TABLE_LINKS, null, values);
        return true;
    }

    // Führt eine Abfrage für einen Block von Tagen in der Datenbank durch und gibt die Liste als Klasse der ListGroup im Array zurück
    // Je nach Parameter werden nur Einträge mit dem Lesezeichen-Kennzeichen zurückgegeben oder alle Einträge
    ArrayList<ListGroup> queryDayItems(EntryActionListener activity, int offset, FilterState fs, boolean isBookmarkedList) {
        // Returns one page of days that match the search within fs's date range. The emptiness
        // test reads AppState's filterState, not fs.
        ArrayList<ListGroup> alleTage = new ArrayList<>();

        if (AppState.getInstance().filterState.searchTerms == null || AppState.getInstance().filterState.searchTerms.size() == 0)
            return alleTage;

        try {
            // The page size applies only when the main activity limits results; otherwise 27488
            // rows are allowed.
            int limit = (AppState.getInstance().mainActivity.limitResults ? AppState.getInstance().filterState.pageSize : 27488);
            String sql;
            sql = "SELECT Datum, Inhalt, Lesezeichen, Modified FROM Tage " + buildDayWhere(fs) + " AND (Datum >= ? AND Datum <= ?) " + (isBookmarkedList ? " AND Lesezeichen = 1 " : "") + "ORDER BY Datum LIMIT " + limit + " OFFSET ?";
            // Parameters bind in order: from date, to date, offset.
            Cursor cursor = database.rawQuery(sql, new String[]{Long.toString(fs.getFromDate()), Long.toString(fs.getToDate()), Long.toString(offset)});
            while (cursor.moveToNext()) {
                String inhalt = cursor.getString(cursor.getColumnIndexOrThrow("Inhalt"));
                long datum = cursor.getInt(cursor.getColumnIndexOrThrow("Datum"));
                int lesezeichen = cursor.getInt(cursor.getColumnIndexOrThrow("Lesezeichen"));
                List<MediaItem> loadedImages = loadDayImages(datum);
                List<MediaItem> referencedImages = loadDayVirtualLinks(datum);
                List<Item> remoteLinks = loadDayLinks(datum);
                Long modified = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
                // Results carry ViewMode.System and SelectionMode.System, but keep the stored
                // Modified.
                ListGroup item = new ListGroup(activity, datum, inhalt, loadedImages, remoteLinks, referencedImages, lesezeichen == 1, ViewMode.System, SelectionMode.System, modified);
                alleTage.add(item);
            }
            cursor.close();
        } catch (Exception exception) {
            // Any exception ends the loop, and the rows collected so far are returned without
            // telling the user.
            String fehler = exception.getMessage().toString();
        }
        return alleTage;
    }

    // Schlägt Jahreszahlen um das aktuelle Jahr vor, die noch nicht in der Datenbank sind (sortiert)
    public ArrayList suggestYears(int ideal) {
        // Suggests years with no row yet, around the current year. It first walks backwards, then
        // forwards, and sorts the result with AppState's descendingIntComparator.
        ListGroup year;
        int jahrDiese = new Date().getYear() + 1900;
        // Liste mit Jahreszahlen
        ArrayList<Integer> alleJahre = new ArrayList<Integer>();
        // Trace with ideal 10 and current year Y: the backward walk covers Y down to Y-29 and
        // stops after 5 missing years. The forward walk then starts at Y+1 and fills up to 10 in
        // total, checking at most up to Y+29. With ideal 5 or less the backward walk adds nothing.
        for (int jahr = jahrDiese; jahr > jahrDiese - ideal * 3 && alleJahre.size() < ideal - 5; jahr--) {
            year = findYear(AppState.getInstance().mainActivity, jahr, true);
            if (year == null)
                alleJahre.add(jahr);
        }
        // Danach die folgenden Jahre anfügen, bis ideal Werte erreicht sind
        for (int jahr = jahrDiese + 1; jahr < jahrDiese + ideal * 3 && alleJahre.size() < ideal; jahr++) {
            // Each candidate costs one short findYear query.
            year = findYear(AppState.getInstance().mainActivity, jahr, true);
            if (year == null)
                alleJahre.add(jahr);
        }
        // sortieren
        alleJahre.sort(AppState.getInstance().descendingIntComparator);
        return alleJahre;
    }

    // Prüft, ob der übergebene Link existiert
    boolean linkExists(String query) {
        // Matches Link exactly and case-sensitively, unlike findLink.
        String sql = "SELECT Anzeige FROM Links WHERE Link=?";
        Cursor cursor = database.rawQuery(sql, new String[]{query});
        boolean istVorhanden = false;
        if (cursor.getCount() > 0)
            istVorhanden = true;
        cursor.close();
        return istVorhanden;
    }

    // Fügt dem ListGroup ein Verknüpfungsobjekt auf den angegebenen Link hinzu
    public void addLinkReference(ListGroup item, String query) {
        // The reference gets the link's title as its caption, or the empty string if the link is
        // unknown, and is stored with Typ "L" at position 0.
        Item linkItem = findLinkItem(query);
        switch (item.groupType) {
            case Tage:
                insertDayLink(item.date, linkItem.name, linkItem.caption, "L", 0);
                break;

            case Jahre:
                insertYearLink(item.year, linkItem.name, linkItem.caption, "L", 0);
                break;

            case Links:
                insertLinkRow(item.link, linkItem.name, linkItem.caption, "L", 0);
                break;

            default:
                // nicht behandelte Fälle
                break;
        }
    }

    // Markiert den Beginn einer neuen Transaktion
    public void beginTransaction() {
        // A raw BEGIN. SQLite rejects BEGIN while a transaction is open, so calls must not nest,
        // and each one needs a matching commitTransaction or rollbackTransaction on the same
        // handle.
        String sql = "Begin Transaction;";
        database.execSQL(sql);
    }

    // Fügt der ListGroup eine Verknüpfung hinzu
    public void insertReference(ListGroup item, String ziel, String anzeige, String typ, int position) {
        // Dispatches by kind; other kinds insert nothing.
        switch (item.groupType) {
            case Tage:
                insertDayLink(item.date, ziel, anzeige, typ, position);
                break;

            case Jahre:
                insertYearLink(item.year, ziel, anzeige, typ, position);
                break;

            case Links:
                insertLinkRow(item.link, ziel, anzeige, typ, position);
                break;

            default:
                // nicht behandelte Fälle
                break;
        }
    }

    public void commitTransaction() {
        // A raw COMMIT; SQLite raises an error when no transaction is open.
        String sql = "Commit Transaction;";
        database.execSQL(sql);
    }

    /**
     * Creates all eleven tables without keys or indexes, so uniqueness rests on the callers'
     * existence checks. The field is assigned to db before the default settings row is inserted,
     * because the field initializer's getWritableDatabase call is still running and the field
     * would otherwise be null.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // @formatter:off
        db.execSQL("CREATE TABLE " + TABLE_TAGE + " (Datum INTEGER, Inhalt TEXT, Lesezeichen INTEGER, Media INTEGER, Art INTEGER, Modified INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TAGE_BILDER + " (Datum INTEGER, Bild TEXT, Position INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TAGE_LINKS + " (Datum INTEGER, Ziel TEXT, Anzeige TEXT, Typ TEXT, Position INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_JAHRE + " (Jahr INTEGER, Inhalt TEXT, Lesezeichen INTEGER, Media INTEGER, Art INTEGER, Modified INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_JAHRE_BILDER + " (Jahr INTEGER, Bild TEXT, Position INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_JAHRE_LINKS + " (Jahr INTEGER, Ziel TEXT, Anzeige TEXT, Typ TEXT, Position INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LINKS + " (Link TEXT, Anzeige TEXT, Inhalt TEXT, Lesezeichen INTEGER, Media INTEGER, Art INTEGER, Modified INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LINKS_BILDER + " (Link TEXT, Bild TEXT, Position INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LINKS_LINKS + " (Link TEXT, Ziel TEXT, Anzeige TEXT, Typ TEXT, Position INTEGER)");
        // A fresh install gets every column that ensureSettingsColumns probes, so none of its
        // upgrade blocks runs afterwards.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (FirstTime INTEGER, Passwort TEXT, Hinweis TEXT, TextGroesse INTEGER, TitelGroesse INTEGER, Abstand INTEGER, AbstandKarten INTEGER, AlleWoerter INTEGER, GanzeWoerter INTEGER, EditorTitelGroesse INTEGER, EditorTextGroesse INTEGER, Uebergang INTEGER, UebergangBilder INTEGER, Rand INTEGER, Indikator INTEGER, Rund INTEGER, Anhaengen INTEGER, Wochentag INTEGER, FastScroll INTEGER, FastScrollRechts INTEGER,Audio TEXT, Dateien TEXT, Typen INTEGER, GanzOben INTEGER, Voll INTEGER, DiaRund INTEGER, VersionsInfo INTEGER, BildRand INTEGER, Fett INTEGER, Starts INTEGER, Bewertet INTEGER, AbTage INTEGER, AbJahre INTEGER, AbLinks INTEGER, AbLesezeichen INTEGER, ShowClippi INTEGER, ArtikelFormat INTEGER, LinksVertikal INTEGER, LongTapFullscreen INTEGER, AutoLinks INTEGER, VollbildTitel INTEGER, VollbildText INTEGER, EinzelTitel INTEGER, EinzelText INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_FAVORITEN + " (Bild TEXT, Position INTEGER)");
        // @formatter:on
        database = db;
        // needed for new installations
        insertDefaultSettings();
    }

    /**
     * Schema additions are made by ensureSettingsColumns, so nothing happens here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
