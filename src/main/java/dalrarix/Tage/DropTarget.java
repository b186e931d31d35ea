package dalrarix.Tage;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callbacks.CloseListener;
import callbacks.EntryActionListener;

/**
 * Grid adapter over one folder's pictures and videos. In selection mode a tap toggles the check
 * mark and a long press starts a drag to reorder. Otherwise a tap opens the item.
 */
public class DropTarget extends BaseAdapter {
    private final EntryActionListener host;
    private final Context context;
    private final int cellSize;
    ListGroup group;
    List sourceItems;
    ArrayList<MediaItem> items;
    boolean selectionMode;

    DropTarget(EntryActionListener host, ListGroup folder, GridView grid, Context context, boolean selectionMode, int sideMargin) {
        this.host = host;
        this.group = folder;
        this.sourceItems = folder.primaryItems;
        // Works on a copy of getCombined(), so reordering here leaves the folder's own lists in
        // their order; sourceItems still points at primaryItems itself.
        this.items = new ArrayList<>(folder.getCombined());
        this.context = context;
        this.selectionMode = selectionMode;
        int columnCount = DiaryUtils.getColumnCount(DiaryUtils.asActivityFromItems(host));
        // Square cell side: (screen width - sideMargin - gaps between columns) / columns. For
        // example (1080 - 40 - 2*10) / 3 = 340. Integer division drops any remainder.
        this.cellSize = ((AppState.getInstance().screenSize.width - sideMargin) - ((columnCount - 1) * grid.getHorizontalSpacing())) / columnCount;
    }

    /**
     * Move an item to another place (drag and drop)
     * @param from position of the dragged item
     * @param to position it was dropped on
     */
    void moveItem(int from, int to) {
        // The item is inserted after its removal, so `to` counts in the shortened list. With 5
        // items, moving from 1 to 3 ends with the item at index 3. An index outside the list
        // throws.
        MediaItem item = this.items.remove(from);
        this.items.add(to, item);
        if (this.host instanceof CloseListener) {
            ((CloseListener) this.host).onRefreshNeeded();
        }
        // Needed because cell ids are positions; redrawing gives every moved cell its new id.
        notifyDataSetChanged();
    }

    private void toggleSelected(MediaItem item, ImageView checked, View view) {
        // Only this cell's check mark changes; the grid is not redrawn.
        item.selected = !item.selected;
        checked.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        if (this.host instanceof CloseListener) {
            ((CloseListener) this.host).onSelectionChanged();
        }
    }

    private void openItem(MediaItem item, View view) {
        Activity activity = DiaryUtils.asActivityFromItems(this.host);
        // Persistent items open as a single video (kind "V"); all others open in the gallery of
        // the whole group.
        if (item.persistent) {
            DiaryUtils.openVideo(activity, this.context, new Item(item.path, "", "V"));
        } else {
            DiaryUtils.openGallery(activity, this.group, item, AppState.ArticleMode.Standard);
        }
    }

    private boolean startDrag(View view) {
        // The clip carries the cell id, which getView sets to the position, so the drop side can
        // tell which item was dragged.
        ClipData data = ClipData.newPlainText("", String.valueOf(view.getId()));
        view.startDrag(data, new View.DragShadowBuilder(view), null, 0);
        // Consuming the long press keeps the tap listener from firing as well.
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public MediaItem getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // convertView is ignored; a new cell is inflated on every call, so ids and listeners are
        // always bound to the current position.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.drop_target_item, viewGroup, false);
        MediaItem item = getItem(i);
        inflate.setLayoutParams(new AbsListView.LayoutParams(this.cellSize, this.cellSize));
        // the cell's id is its position: DragDropListener moves by ids
        inflate.setId(i);
        ImageView imageView = inflate.findViewById(R.id.imagePreview);
        ImageView badge = inflate.findViewById(R.id.id_badge);
        ImageView checked = inflate.findViewById(R.id.checked);
        badge.setVisibility(item.persistent ? View.VISIBLE : View.INVISIBLE);
        checked.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        // A path that exists on this device goes straight to Glide as a file URI; anything else
        // goes through DiaryUtils.loadThumbnail.
        if (new File(item.path).exists()) {
            com.bumptech.glide.Glide.with(this.context).load("file://" + item.path).centerCrop().into(imageView);
        } else {
            DiaryUtils.loadThumbnail(imageView, item, null, null, 0);
        }
        if (this.selectionMode) {
            inflate.setOnClickListener(v -> toggleSelected(item, checked, v));
            inflate.setOnLongClickListener(v -> startDrag(v));
            // Each cell gets its own drop listener, and each one moves items in this adapter.
            inflate.setOnDragListener(new DragDropListener(this));
        } else {
            inflate.setOnClickListener(v -> openItem(item, v));
        }
        return inflate;
    }
}
