/*
 * Runs a paged search on a background thread and hands the combined list to the SearchListener on
 * the main thread. Link, year and day queries run in that order, each offset by its own page index
 * times the page length. Later kinds are skipped once a full page has been gathered. Titles of the
 * matching groups are collected into AppState's resultItems along the way. The listener must also
 * implement EntryActionListener, because it is cast to that type for the store queries.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import callbacks.EntryActionListener;
import callbacks.SearchListener;

class PageSearchTask extends AsyncTask<SearchListener, Void, ArrayList> {
    private SearchListener loader;

    protected ArrayList loadResults(SearchListener... searchListenerArr) {
        AppState.getInstance().searchRunning = true;
        ArrayList arrayList = new ArrayList();
        this.loader = searchListenerArr[0];
        DiaryDatabase database = AppState.getInstance().store;
        // A link filter replaces linkNames with a list holding only linkName, so any earlier names
        // are dropped.
        if (AppState.getInstance().filterState.filterByLink) {
            AppState.getInstance().filterState.linkNames = new ArrayList();
            AppState.getInstance().filterState.linkNames.add(AppState.getInstance().filterState.linkName);
        }
        if (AppState.getInstance().filterState.queryLinks) {
            arrayList.addAll(database.queryLinkItems((EntryActionListener) this.loader, AppState.getInstance().filterState.linkPage * 27488, AppState.getInstance().filterState, false));
        }
        // Checked before each later query; if the link query already returned 27488 items, years
        // and days are not queried at all.
        if (AppState.getInstance().filterState.queryYears && arrayList.size() < 27488) {
            arrayList.addAll(database.queryYearItems((EntryActionListener) this.loader, AppState.getInstance().filterState.yearPage * 27488, AppState.getInstance().filterState, false));
        }
        if (AppState.getInstance().filterState.queryDays && arrayList.size() < 27488) {
            arrayList.addAll(database.queryDayItems((EntryActionListener) this.loader, AppState.getInstance().filterState.dayPage * 27488, AppState.getInstance().filterState, false));
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ListGroup listGroup = (ListGroup) it.next();
            // Keeps only non-blank titles of Jahre, Tage and Links groups, and adds each title
            // only once.
            if (listGroup.title != null && !listGroup.title.trim().equals("") && (listGroup.groupType == ScreenKind.Jahre || listGroup.groupType == ScreenKind.Tage || listGroup.groupType == ScreenKind.Links)) {
                String title = listGroup.getTitle();
                if (!AppState.getInstance().resultItems.contains(title)) {
                    AppState.getInstance().resultItems.add(title);
                }
            }
        }
        return arrayList;
    }

    protected void deliverResults(ArrayList arrayList) {
        super.onPostExecute(arrayList);
        this.loader.onSearchFinished(arrayList);
    }

    @Override
    protected ArrayList doInBackground(SearchListener[] searchListenerArr) {
        return loadResults(searchListenerArr);
    }

    @Override
    protected void onPostExecute(ArrayList arrayList) {
        deliverResults(arrayList);
    }
}
