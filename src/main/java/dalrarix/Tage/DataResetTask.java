/*
 * Runs the store's pending work on a background thread, then clears and reloads the entry list on
 * the main thread. The ActivityMain given as the first argument is kept for that completion step,
 * which empties pendingEntries and the entry adapter, refreshes the adapter and calls
 * reloadData().
 */
package dalrarix.Tage;

import android.os.AsyncTask;

class DataResetTask extends AsyncTask<ActivityMain, Void, Integer> {
    ActivityMain mainActivity;

    protected Integer resetData(ActivityMain... mainActivityArr) {
        this.mainActivity = mainActivityArr[0];
        AppState.getInstance().store.runPendingSafely();
        return 1;
    }

    protected void finishReset(Integer num) {
        super.onPostExecute(num);
        // Errors here, such as an unset entryAdapter, are ignored so that reloadData() still runs.
        try {
            AppState.getInstance().pendingEntries.clear();
            AppState.getInstance().entryAdapter.items.clear();
            AppState.getInstance().entryAdapter.refreshViews();
        } catch (Exception unused) {
        }
        this.mainActivity.reloadData();
    }

    @Override
    protected Integer doInBackground(ActivityMain[] mainActivityArr) {
        return resetData(mainActivityArr);
    }

    @Override
    protected void onPostExecute(Integer num) {
        finishReset(num);
    }
}
