/*
 * Reads the default display's width and height in pixels once, at construction. This class never
 * updates them afterwards, for example on rotation.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

class ScreenSize {
    public int width;
    public int height;

    ScreenSize(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.width = defaultDisplay.getWidth();
        this.height = defaultDisplay.getHeight();
    }
}
