/*
 * Reloads bookmark data in the background: it loads the bookmark keys from the store, resets the
 * bookmark cache and preloads the Lesezeichen cards, with AppState.loading set during the work.
 * Back on the main thread it calls reload on the adapter given to execute.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

import java.util.HashMap;

  class ReloadTask extends AsyncTask<ItemListAdapter,Void,Integer> {
        private ItemListAdapter reloader;

    private void reloadData(){

        try{

        // Any exception is discarded. loading is reset to false only when every step completes.
        AppState.getInstance().loading=true; AppState.getInstance().bookmarkKeys=AppState.getInstance().store.loadBookmarkKeys(AppState.getInstance().settings.abBookmarks);

        AppState.getInstance().bookmarkCache=new HashMap<>(); DiaryUtils.preloadCards(ScreenKind.Lesezeichen);

        AppState.getInstance().loading=false;
        }

        catch(Exception e){} }

        protected Integer loadData(ItemListAdapter... reloaders) {

          reloader = reloaders[0]; reloadData();

          return(1);

        }

        protected void finishLoad(Integer result) {

         super.onPostExecute(result);

         // reload is called on the main thread whether or not the background load succeeded.
         reloader.reload(); }

        @Override
        protected Integer doInBackground(ItemListAdapter... reloaders){ return loadData(reloaders); }

        @Override
        protected void onPostExecute(Integer result){ finishLoad(result);} }
