/*
 * Plain record of one queued change: a ScreenKind, the day date, year and link key, and a
 * SelectionMode, all set once by the constructor.
 */
package dalrarix.Tage;

class PendingChange {
    ScreenKind groupType;
    Long date;
    int year;
    String link;
    SelectionMode selectionMode;

    PendingChange(ScreenKind groupType, Long date, int year, String link, SelectionMode selectionMode) {
        this.groupType = groupType;
        this.date = date;
        this.year = year;
        this.link = link;
        this.selectionMode = selectionMode;
    }
}
