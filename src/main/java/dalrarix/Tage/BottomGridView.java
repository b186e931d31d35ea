/*
 * A GridView that asks its parent to stop intercepting whenever it intercepts a touch, and allows
 * interception again in its own onTouchEvent. allowInterception always returns true, so both
 * requests are made on every event.
 */
package dalrarix.Tage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

public class BottomGridView extends GridView {


  public boolean allowInterception(AbsListView absListView){ return true; }
    public BottomGridView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.allowInterception(this)) {

            // This keeps the start of a gesture inside the grid instead of letting a scrolling
            // parent take it.
            this.getParent().requestDisallowInterceptTouchEvent(true);

        }

        return super.onInterceptTouchEvent(ev);

    }

    @Override

    public boolean onTouchEvent(MotionEvent ev) {

        if (this.allowInterception(this)) {

            this.getParent().requestDisallowInterceptTouchEvent(false);

        }

        return super.onTouchEvent(ev);

    }

}
