/*
 * Handles drag events on a view and passes each drop to DropTarget.moveItem, with the dragged
 * view's id and the id of the view that received the drop. The other tracked drag states only
 * redraw the view and accept the event.
 */
package dalrarix.Tage;

import android.view.DragEvent;
import android.view.View;

public class DragDropListener implements View.OnDragListener {
    private DropTarget target;

    DragDropListener(DropTarget target) {
        this.target = target;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_LOCATION:
                v.invalidate();
                return true; case DragEvent.ACTION_DROP:

                // the dragged view's id travels as the clip text
                int originalId = Integer.parseInt((String) event.getClipData().getItemAt(0).getText());

                int targetId = v.getId();

                target.moveItem(originalId, targetId);
                v.invalidate();
                // Returning false for any other action tells the framework this listener did not
                // handle it.
                return true; default:

                return false; } } }
