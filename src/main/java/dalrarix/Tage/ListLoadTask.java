/*
 * Loads the backlinks of AppState's pendingEntry from the store on a background thread and passes
 * them to the ResultCallback given as the first argument. pendingEntry and mainActivity are read
 * when the task runs, so they must be set before execute(). showResults then runs on the main
 * thread.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

import java.util.ArrayList;

import callbacks.ResultCallback;

class ListLoadTask extends AsyncTask<ResultCallback, Void, ArrayList> {
    ResultCallback callback;

    protected ArrayList loadItems(ResultCallback... resultCallbackArr) {
        this.callback = resultCallbackArr[0];
        return AppState.getInstance().store.findBacklinks(AppState.getInstance().mainActivity, AppState.getInstance().pendingEntry);
    }

    protected void applyResult(ArrayList arrayList) {
        super.onPostExecute(arrayList);
        this.callback.showResults(arrayList);
    }

    @Override
    protected ArrayList doInBackground(ResultCallback[] resultCallbackArr) {
        return loadItems(resultCallbackArr);
    }

    @Override
    protected void onPostExecute(ArrayList arrayList) {
        applyResult(arrayList);
    }
}
