package dalrarix.Tage;

import java.io.File;

public class MediaItem {
    public Long date;
    public String path;
    public Integer position = 0;
    public String link;
    public Integer year;
    public String label;
    public Long size;
    public Boolean selected = false;
    public Boolean persistent = false;
    public Integer duration;
    public Boolean flagged = false;

    MediaItem(File file) {
        path = file.getAbsolutePath();
        size = file.length();
    }

    MediaItem(String path1, int position1) {
        path = path1;
        position = position1;
    }

    MediaItem(Integer pId, String path1, int position1) {
        year = pId;
        path = path1;
        position = position1;
    }

    MediaItem(String p1, String path1, int position1) {
        link = p1;
        path = path1;
        position = position1;
    }

    MediaItem(Long p1, String path1, int position1) {
        date = p1;
        path = path1;
        position = position1;
    }

    MediaItem(String path1, int position1, boolean persist) {
        path = path1;
        position = position1;
        persistent = persist;
    }

}
