/*
 * Prebuilds up to 56 cards around the first visible row of one screen's list on a background
 * thread and stores them in that screen's page cache in AppState. The loop gives way whenever
 * pageLoading is set, which ItemListAdapter.getView does while building a card itself. When the
 * load ends, onPostExecute runs on the UI thread. It then schedules either a delayed refresh of
 * the main activity or, for search results, a new search.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import callbacks.EntryActionListener;

class PageLoadTask extends AsyncTask<ActivityContext, Integer, Integer> {

    ScreenKind kind;

    private void loadPages(Activity activity, ScreenKind options) {

        // kind is stored before any early return so finishLoad can branch on it.
        kind = options;

        if (AppState.getInstance().pageLoading) {
            return;
        }

        HashMap<String, CachedPage> pageCache;
        ArrayList itemKeys;
        AdapterView listView;

        // Any exception, including the activity not being an EntryActionListener, ends the load
        // silently.
        try {

            switch (options) {
                case Tage:
                    listView = AppState.getInstance().tageList.listView;
                    pageCache = AppState.getInstance().tageCache;
                    itemKeys = AppState.getInstance().tageKeys;
                    break;
                case Jahre:
                    listView = AppState.getInstance().jahreList.listView;
                    pageCache = AppState.getInstance().jahreCache;
                    itemKeys = AppState.getInstance().jahreKeys;
                    break;
                case Links:
                    listView = AppState.getInstance().linkList.listView;
                    pageCache = AppState.getInstance().linkCache;
                    itemKeys = AppState.getInstance().linkKeys;
                    break;
                case Lesezeichen:
                    listView = AppState.getInstance().bookmarkList.listView;
                    pageCache = AppState.getInstance().bookmarkCache;
                    itemKeys = AppState.getInstance().bookmarkKeys;
                    break;
                case Fehler:
                    listView = AppState.getInstance().errorListAdapter.listView;
                    pageCache = AppState.getInstance().errorCache;
                    itemKeys = AppState.getInstance().errorKeys;
                    break;
                case Suchen:
                    listView = AppState.getInstance().searchList.listView;
                    pageCache = AppState.getInstance().searchCache;
                    itemKeys = AppState.getInstance().searchKeys;
                    break;
                case ActivitySuchen:
                    listView = AppState.getInstance().resultAdapter.listView;
                    pageCache = AppState.getInstance().searchResultCache;
                    itemKeys = AppState.getInstance().resultItems;
                    break;
                default:
                    return;
            }

            // build the cards around the first visible position
            int start = listView.getFirstVisiblePosition();
            int pageSize = 55;

            // Centres a 55-item window on the first visible row with a half-width of 27. First
            // visible 100 gives start 73 and end 128, while first visible 10 gives start 0 and end
            // 55.
            start = start > (pageSize / 2) ? start - (pageSize / 2) : 0;
            // end is clamped to the last index: with 90 keys, start 73 gives end 89. An empty list
            // gives -1, and the loop never runs.
            int end = start + pageSize > itemKeys.size() - 1 ? itemKeys.size() - 1 : start + pageSize;

            for (int cc = start; cc <= end; cc++) {

                if (AppState.getInstance().pageLoading) {
                    return;
                }

                String key = (String) itemKeys.get(cc);
                CachedPage page = DiaryUtils.createCardItem((EntryActionListener) activity, listView, options, key, cc);

                if (page != null) {
                    // An existing card for the key is replaced, while a null page keeps the old
                    // one.
                    if (pageCache.get(key) != null) {
                        pageCache.remove(key);
                    }
                    pageCache.put(key, page);
                }
            }

        } catch (Exception e) {
        }
    }

    protected Integer runLoad(ActivityContext... params) {
        ActivityContext config = params[0];
        loadPages(config.activity, config.options);
        return 1;
    }

    /**
     * Runs on the UI thread after the load, including when it returned early.
     */
    protected void finishLoad(Integer response) {

        super.onPostExecute(response);

        // Search results go to the search activity if one exists, and every other kind schedules a
        // refresh of the main activity.
        if (kind != ScreenKind.ActivitySuchen) {
            AppState.getInstance().mainActivity.scheduleDelayedRefresh();
        }

        if (kind == ScreenKind.ActivitySuchen
                && AppState.getInstance().searchActivity != null) {
            AppState.getInstance().searchActivity.scheduleSearch();
        }
    }

    @Override
    protected Integer doInBackground(ActivityContext... params) {
        return runLoad(params);
    }

    @Override
    protected void onPostExecute(Integer response) {
        finishLoad(response);
    }
}
