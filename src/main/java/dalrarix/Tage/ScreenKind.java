/*
 * Lists the screen and list kinds used for currentScreen and for ListGroup.groupType values.
 */
package dalrarix.Tage;

enum ScreenKind {
    Tage,
    Jahre,
    Links,
    Lesezeichen,
    TageNeu,
    JahreNeu,
    Fehler,
    Suchen,
    Favoriten,
    Bilderliste,
    Bildauswahl,
    FavoritenSuche,
    BottomPopUp,
    ActivitySuchen
}
