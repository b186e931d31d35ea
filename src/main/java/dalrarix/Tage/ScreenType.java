/*
 * Declares eighteen plain enum constants with no fields or methods, so only their names tell them
 * apart.
 */
package dalrarix.Tage;

enum ScreenType {
    AuswahlImportDatei,
    NeuerLink,
    Editor,
    PasswortAbfrage,
    Settings,
    Suchen,
    Auswahl,
    FotoMachen,
    BildHinzufuegen,
    VideoMachen,
    AuswahlFotoVideo,
    NeueMapOderAdresse,
    AuswahlDatei,
    AuswahlAudio,
    AuswahlVideo,
    FehlerZeigen,
    LinkEditieren,
    BilderPopup
}
