/*
 * Pairs a label view with whether it is currently selected.
 */
package dalrarix.Tage;

import android.widget.TextView;

public class LabelState {
    TextView label;
    boolean selected;

    LabelState(TextView label, boolean selected) {
        this.label = label;
        this.selected = selected;
    }
}
