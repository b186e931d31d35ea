/*
 * Pairs a prebuilt card view with its list position, key and group config, and marks that config
 * as first when the position is zero.
 */
package dalrarix.Tage;

import android.view.View;

public class CachedPage {

    public int index;
    public View view; // view to store in cache
    public String key;
    public ListGroup config;

    CachedPage(int index, View view, String key, ListGroup config) {

        this.index = index;
        this.view = view;
        this.key = key;
        this.config = config;
        this.config.isFirst = index == 0;
    }
}
