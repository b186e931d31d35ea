/*
 * Loads photo and video albums from the media store in the background and passes both maps to
 * ActivityBilderAuswahl.setAlbums once done. Each map is seeded with an empty list under a string
 * resource key, and the same key is handed to queryMediaStore for that map.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

class FolderLoadTask extends AsyncTask<ActivityBilderAuswahl, Integer, Integer> {
    ActivityBilderAuswahl activity;
    HashMap photoMap;
    HashMap videoMap;

    protected Integer loadFolders(ActivityBilderAuswahl... activities) {
        activity = activities[0];
        photoMap = new HashMap();
        // Keys come from string resources, so the default album names follow the device language.
        photoMap.put(activity.getString(R.string.defaults) ,new ArrayList<MediaItem>());
        videoMap = new HashMap();
        videoMap.put(activity.getString(R.string.camera_images),new ArrayList<MediaItem>());
        DiaryUtils.queryMediaStore(AppState.MediaKind.Fotos, photoMap, activity.getString(R.string.defaults));
        DiaryUtils.queryMediaStore(AppState.MediaKind.Videos, videoMap, activity.getString(R.string.camera_images));
        return 1;
    }

    protected void finishLoading(Integer result) {
        super.onPostExecute(result);
        activity.setAlbums(photoMap, videoMap);
    }

    @Override
    protected Integer doInBackground(ActivityBilderAuswahl... params) {
        return loadFolders(params);
    }

    @Override
    protected void onPostExecute(Integer i) {
        finishLoading(i);
    }
}
