/*
 * Builds the file picker's item map on a background thread and delivers it to ActivityDateiauswahl
 * on the UI thread. loadFiles seeds the map with an empty list under the key "xxAllexx"; for media
 * kinds other than Dateien the media store fills the map, otherwise storage is scanned into a
 * separate list that finishLoading appends under that key before calling onItemsLoaded.
 */
package dalrarix.Tage;

import android.os.AsyncTask;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

class FileLoadTask extends AsyncTask<ActivityDateiauswahl, Integer, Integer> {
    ActivityDateiauswahl activity;
    /**
     * Filled only for the Dateien kind, in the background, and merged into folderMap on the UI
     * thread.
     */
    ArrayList files;
    HashMap folderMap;

    protected Integer loadFiles(ActivityDateiauswahl... activities) {
        activity = activities[0];

        folderMap = new HashMap();
        folderMap.put("xxAllexx",new ArrayList<MediaItem>());
        if (AppState.getInstance().mediaKind != AppState.MediaKind.Dateien) {
            DiaryUtils.queryMediaStore(AppState.getInstance().mediaKind, folderMap, "xxAllexx");
        } else {
            // Scans external storage, then also rootName when it is non-null and non-empty, and
            // sorts the combined list with the shared comparator.
            files = DiaryUtils.scanFolderRecursive(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (AppState.getInstance().rootName != null && !AppState.getInstance().rootName.equals("")) {
                files.addAll(DiaryUtils.scanFolderRecursive(AppState.getInstance().rootName));
            }
            files.sort(AppState.getInstance().fileNameComparator);
        }
        return 1;
    }

    protected void finishLoading(Integer result) {
        super.onPostExecute(result);
        if (AppState.getInstance().mediaKind == AppState.MediaKind.Dateien) {
            ((ArrayList) folderMap.get("xxAllexx")).addAll(files);
        }
        activity.onItemsLoaded(folderMap);
    }

    @Override
    protected Integer doInBackground(ActivityDateiauswahl... params) {
        return loadFiles(params);
    }

    @Override
    protected void onPostExecute(Integer i) {
        finishLoading(i);
    }
}
