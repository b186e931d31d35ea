/*
 * With an optional import run first, the main screen is laid out at 1080 by 1920 and written to a
 * PNG. Native graphics mode makes Robolectric draw real pixels into the bitmap.
 */
package dalrarix.Tage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README): ActivityMain started as the launcher does, its main screen drawn to a PNG.
 *  With -Dtage.backup=FILE the user's import of that XML backup runs first (menu, picked file, OK). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityMain main = TestSupport.startMain();
        // Without the property no import runs, and the screen is drawn as startMain leaves it.
        String backup = System.getProperty("tage.backup");
        if (backup != null) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.main_import));
            // The import menu starts a file picker, and its intent is answered with RESULT_OK and
            // the backup's file Uri.
            Intent pick = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(backup))));
            TestSupport.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            ShadowDialog.getLatestDialog().dismiss();
            TestSupport.idle();
        }
        View root = main.getWindow().getDecorView();
        // EXACTLY specs give the decor view exactly this size, so layout and drawing match the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent folder is created if it is missing, and the PNG is written at quality 100.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}
