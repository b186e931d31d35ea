/*
 * A ListView that asks its parent not to intercept touches, both when it intercepts an event and
 * in its own onTouchEvent. allowInterception always returns true, so once a gesture reaches the
 * list, enclosing scrolling containers do not take it over.
 */
package dalrarix.Tage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomListView extends ListView {


 public boolean allowInterception(AbsListView absListView){ return true; }

    public BottomListView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.allowInterception(this)) {

            this.getParent().requestDisallowInterceptTouchEvent(true);

        }

        return super.onInterceptTouchEvent(ev);

    }

    @Override

    public boolean onTouchEvent(MotionEvent ev) {

        if (this.allowInterception(this)) {

            // Unlike BottomGridView, the list keeps the disallow request during its own touch
            // handling as well.
            this.getParent().requestDisallowInterceptTouchEvent(true);

        }

        return super.onTouchEvent(ev);

    }

}
