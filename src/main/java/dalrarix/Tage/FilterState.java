/*
 * Holds the search and export filter: which kinds of entries to query, word-matching options, page
 * indexes and a from/to date range. The constructor reads the store's earliest and latest day keys
 * and its minimum and maximum years through AppState. AppState's store must therefore be set
 * before a FilterState is created. getFromDate and getToDate rebuild date keys from the separate
 * day, month and year fields. PageSearchTask reads the flags and page indexes to build its
 * queries.
 */
package dalrarix.Tage;

import java.util.ArrayList;

class FilterState {
    public int sortOrder;
    boolean filterByLink;
    String linkName;
    ArrayList linkNames;
    boolean showHidden = true;
    boolean queryDays = true;
    boolean queryYears = true;
    boolean queryLinks = true;
    boolean queryFiles = true;
    boolean queryImages = true;
    boolean allWords = true;
    boolean wholeWords = false;
    boolean checkM;
    ArrayList<String> searchTerms;
    /**
     * Same page length that PageSearchTask multiplies the page indexes by.
     */
    int pageSize = 27488;
    boolean includeDays, includeYears, includeLinks, includeFavorites, includeSettings;
    boolean exportDays, exportYears, exportLinks, exportBookmarks, exportSettings;
    int dayPage = 0;
    int yearPage = 0;
    int linkPage = 0;
    /**
     * Field initialisers run before the constructor body, so these date and count values are
     * always overwritten from the store.
     */
    int startDay = 1;
    int startMonth = 1;
    int startYear = 4321;
    int endDay = 31;
    int endMonth = 1;
    int endYear = 4321;
    int startCount = 4321;
    int endCount = 4321;
    String query;
    ScreenKind screen;
    Summary summary;

    long getToDate() {
        return DiaryUtils.makeDateKey(this.endYear, this.endMonth, this.endDay);
    }

    long getFromDate() {
        return DiaryUtils.makeDateKey(this.startYear, this.startMonth, this.startDay);
    }

    boolean hasAnyTypeEnabled() {
        return this.queryDays || this.queryYears || this.queryLinks || this.queryFiles || this.queryImages;
    }

    /**
     * Unlike hasAnyTypeEnabled, this ignores the file and image flags.
     */
    boolean hasEntryTypeEnabled() {
        return this.queryDays || this.queryYears || this.queryLinks;
    }

    FilterState() {
        this.summary = new Summary();
        this.linkNames = new ArrayList();
        Long minDayOrDefault = AppState.getInstance().store.minDayOrDefault();
        minDayOrDefault.longValue();
        Long maxDayOrDefault = AppState.getInstance().store.maxDayOrDefaultValue();
        maxDayOrDefault.longValue();
        this.startDay = DiaryUtils.extractDay(minDayOrDefault);
        this.startMonth = DiaryUtils.extractMonth(minDayOrDefault);
        this.startYear = DiaryUtils.extractYear(minDayOrDefault);
        this.endDay = DiaryUtils.extractDay(maxDayOrDefault);
        this.endMonth = DiaryUtils.extractMonth(maxDayOrDefault);
        this.endYear = DiaryUtils.extractYear(maxDayOrDefault);
        this.endCount = AppState.getInstance().store.findMaxYear();
        this.startCount = AppState.getInstance().store.findMinYear();
    }
}
