/*
 * Shows the attachments of one shelf as list rows, each with a caption and a type icon. The row
 * list comes from shelf.sortedItems() in the constructor, and getCount, getItem and getView index
 * into it. A tap on the row or the caption records the shelf as the item's parent and passes the
 * item to store.onAttachmentSelected. A long press on the icon, row or caption sets the item's
 * pinned flag and passes it to store.onAttachmentLongPress.
 */
package dalrarix.Tage;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

import callbacks.EntryActionListener;

public class AttachmentListAdapter extends BaseAdapter {
    ListGroup shelf;
    List items;
    private final Context context;
    EntryActionListener store;
    CardView card;

    AttachmentListAdapter(Context context, ListGroup shelf, EntryActionListener store, CardView card) {
        this.shelf = shelf;
        // Read once here; getCount and getItem index into this list, not into the shelf.
        this.items = shelf.sortedItems();
        this.context = context;
        this.store = store;
        this.card = card;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        // Every element must be an Item, or this cast throws ClassCastException.
        return (Item) items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the position, so an id names a slot, not a particular item.
        return i;
    }

    private void onRowClick(Item item, View view) {
        try {
            // Set before the callback runs, so the listener receives an item that already points
            // at the shelf shown here.
            item.parentGroup = shelf;
            store.onAttachmentSelected(item);
        } catch (IOException e) {
        }
    }

    private boolean onIconLongClick(Item item, View view) {
        try {
            // The flag is set before the callback, so it stays set even when the callback throws
            // IOException.
            item.pinned = true;
            store.onAttachmentLongPress(item);
        } catch (IOException e) {
        }
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same touch.
        return true;
    }

    private boolean onRowLongClick(Item item, View view) {
        try {
            item.pinned = true;
            store.onAttachmentLongPress(item);
        } catch (IOException e) {
        }
        return true;
    }

    private boolean onTextLongClick(Item item, View view) {
        try {
            item.pinned = true;
            store.onAttachmentLongPress(item);
        } catch (IOException e) {
        }
        return true;
    }

    private void onTextClick(Item item, View view) {
        try {
            item.parentGroup = shelf;
            store.onAttachmentSelected(item);
        } catch (IOException e) {
        }
    }

    private void onRowSecondClick(Item item, View view) {
        try {
            item.parentGroup = shelf;
            store.onAttachmentSelected(item);
        } catch (IOException e) {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        // Each row render closes any open popup unless this adapter is hosted by the popup
        // activity itself.
        if (!(store instanceof ActivityPopup)) {
            AppState.getInstance().closePopup();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.herkunftsrow, parent, false);
        final Item linkItem = item;

        String data = linkItem.caption;
        TextView tv = view.findViewById(R.id.valuetitle);
        tv.setText(data);
        // The tag carries the item for code that later reads it back from the caption view.
        tv.setTag(linkItem);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text));
        // TextView.setTextSize(float) reads this value as scaled pixels (sp).
        tv.setTextSize(AppState.getInstance().settings.textSize);
        // An attachment that DiaryUtils reports as unavailable keeps its caption but is struck
        // through and shown in the broken colour.
        if (!DiaryUtils.isAttachmentAvailable(store, linkItem)) {

            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            tv.setTextColor(ContextCompat.getColor(AppState.getInstance().appContext, R.color.broken));
        }

        ImageView imageView = view.findViewById(R.id.valueicon);

        DiaryUtils.setIconForType(linkItem, imageView, false);
        // Taps on the row or caption lead to onAttachmentSelected, while long presses on the icon,
        // row or caption all lead to onAttachmentLongPress.
        view.setOnClickListener(v -> onRowClick(item, v));
        imageView.setOnLongClickListener(v -> onIconLongClick(item, v));
        view.setOnLongClickListener(v -> onRowLongClick(item, v));
        tv.setOnLongClickListener(v -> onTextLongClick(item, v));
        tv.setOnClickListener(v -> onTextClick(item, v));
        view.setOnClickListener(v -> onRowSecondClick(item, v));
        return view;
    }
}
