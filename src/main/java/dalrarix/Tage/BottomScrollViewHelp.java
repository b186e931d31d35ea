/*
 * A ScrollView that lets its parent intercept at the start of a gesture and, in its own touch
 * handling, holds the gesture once its content has been moved.
 */
package dalrarix.Tage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

    public class BottomScrollViewHelp extends ScrollView {


        public boolean hasScrolledContent(ScrollView scrollView){
    
    
         // The first child's top being non-zero is the test for moved content. A null view or a
         // view with no children counts as not moved.
         if(scrollView!=null && scrollView.getChildCount()>0) { return scrollView.getChildAt(0).getTop() != 0; } else
         {
             return false; }
            
        
        }
    
        public BottomScrollViewHelp(Context context, AttributeSet attrs) {

            super(context, attrs);

        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Always lets the parent intercept again, so the choice is made afresh for each
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(false);
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (hasScrolledContent(this)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return super.onTouchEvent(ev);
        }

    }
