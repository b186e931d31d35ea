/*
 * Keeps a bottom sheet dialog together with a view so the two can be passed around as one value.
 */
package dalrarix.Tage;

import android.view.View;

public class SheetHolder {

    com.google.android.material.bottomsheet.BottomSheetDialog sheet;

    View view;

    SheetHolder(com.google.android.material.bottomsheet.BottomSheetDialog sheet,View view){ this.sheet=sheet; this.view=view; }

}
