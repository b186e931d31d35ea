/*
 * Feeds ActivityDateiauswahl's list with one row per MediaItem: the last segment of the item's
 * path sits beside a check box that mirrors item.selected. A tap on the box flips the item's own
 * selected flag and reports the new value through onItemCheckChanged. A tap on the name passes
 * just that item to selectSingleAndFinish. The adapter keeps the caller's list object itself, so
 * selection state lives in the shared MediaItem objects.
 */
package dalrarix.Tage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private final ActivityDateiauswahl activity;
    ArrayList<MediaItem> files;

    FileListAdapter(ActivityDateiauswahl activity, ArrayList<MediaItem> files) {
        this.activity = activity;
        this.files = files;
    }

    private void onCheckClick(MediaItem item, CheckBox checkBox, View view) {
        item.selected = !item.selected;
        checkBox.setChecked(item.selected);
        this.activity.onItemCheckChanged(item.selected);
    }

    private void onNameClick(MediaItem item, View view) {
        this.activity.selectSingleAndFinish(item);
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public MediaItem getItem(int i) {
        return this.files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so each row's
        // listeners are bound to its own item.
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.item_select, viewGroup, false);
        MediaItem item = getItem(i);
        TextView nameText = (TextView) inflate.findViewById(R.id.appsNameText);
        CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.appsCheckBox);
        nameText.setText(new File(item.path).getName());
        checkBox.setChecked(item.selected);
        nameText.setOnClickListener(v -> onNameClick(item, v));
        checkBox.setOnClickListener(v -> onCheckClick(item, checkBox, v));
        return inflate;
    }
}
