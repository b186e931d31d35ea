/*
 * Holds one media entry for pickers and galleries: its path, list position, selection and
 * persistence flags, and optional metadata. Each constructor sets path and at most one of size,
 * year, link, date or the persistent flag alongside position; every other field keeps its default
 * or stays null.
 */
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

    MediaItem(Integer year, String path1, int position1) {
        this.year = year;
        path = path1;
        position = position1;
    }

    MediaItem(String link, String path1, int position1) {
        this.link = link;
        path = path1;
        position = position1;
    }

    MediaItem(Long date, String path1, int position1) {
        this.date = date;
        path = path1;
        position = position1;
    }

    MediaItem(String path1, int position1, boolean persist) {
        path = path1;
        position = position1;
        persistent = persist;
    }

}
