package dalrarix.Tage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts the app as the launcher does and hands screens on as Android does; each test gets a fresh AppState. */
class TestSupport {

    static ActivityMain startMain() throws Exception {
        // AppState keeps a static instance; clearing it gives each test fresh state and no data
        // from an earlier test.
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // as on a device: the public folders (Download, Pictures…) lie in external storage, and a new process has no FileProvider roots cached
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches its roots in a static map; cleared, they are worked out again
        // against this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // AsyncTask work runs at once on the calling thread, so one idle covers its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the activity through create, start and resume until it is visible.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The activity that {@code from} started last, created from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** As {@link #next}, with the controller that takes the activity through the rest of its life. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // peek leaves the intent queued, so back can later take it as the request being answered.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // Fails the test when the last started screen is some other activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Hands the finished {@code child}'s result back to {@code parent}, as Android does. */
    static void back(Activity parent, Activity child) {
        // Takes the intent that parent started; receiveResult answers that request with child's
        // result.
        Intent request = shadowOf(parent).getNextStartedActivity();
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }
}
