/*
 * Bundles an activity with the ScreenKind it was opened for, so both travel as one value.
 */
package dalrarix.Tage;

import android.app.Activity;

public class ActivityContext {
    public Activity activity;
    public ScreenKind options;

    ActivityContext(Activity activityIn, ScreenKind optionsIn ) {
        activity = activityIn;
        options = optionsIn;
    }
}
