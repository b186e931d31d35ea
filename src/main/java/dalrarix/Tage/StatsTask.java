/*
 * Imports AppState.xmlDocument through the store in the background, using the activity's
 * backupOptions and setting AppState.loading first. On the main thread it builds a message with
 * the imported day, year, link and favorite counts, reloads all data and shows the result.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

class StatsTask extends AsyncTask<ActivityMain,Void,Summary> {

    ActivityMain activity;
    protected Summary computeStats(ActivityMain... activities) {
      activity=activities[0]; AppState.getInstance().loading=true;
      return AppState.getInstance().store.importDocument(AppState.getInstance().xmlDocument, activity.backupOptions); }


    protected void showStats(Summary result) {

        super.onPostExecute(result);

        String message = activity.getString(2131689524) + "</br></br>"

                + result.dayCount + " " + activity.getString(2131689569) + ",</br>"

                + result.yearCount + " " + activity.getString(2131689527) + ",</br>"

                + result.linkCount + " " + activity.getString(2131689536) + ",</br>"

                + result.favoriteCount + " " + activity.getString(2131689513) + "</br></br>"

                + activity.getString(2131689665) + "</br></br>";

        DiaryUtils.reloadAll();

        // Success means the error text is blank after trimming. Summary starts the error as a
        // single space, so an untouched summary counts as success.
        activity.showResultMessage(message, result.error.trim().equals("")); }

    @Override
    protected Summary doInBackground(ActivityMain... activities){ return computeStats(activities); }

    @Override
    protected void onPostExecute(Summary result){ showStats(result); }

}
