/*
 * Lists Item objects either as tappable single-line rows or as checkbox rows whose check state
 * lives in each Item's starred flag. checkedCount tracks how many items are starred. When the
 * listener is an ActivityEditor, the count enables its save-links action only while it is above
 * zero. In compact mode, a tap marks the item hidden and hands it to the listener: through
 * onAttachmentLongPress for popups, or onAttachmentSelected otherwise.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import callbacks.EntryActionListener;

public class SelectableItemAdapter extends BaseAdapter {

    private final Context context;
    private final boolean compact;
    private final boolean selectAll;
    private EntryActionListener listener;
    List items;
    private List checkBoxes;
    /**
     * Starts at 0, or at items.size() when selectAll is set; the constructor leaves starred
     * untouched.
     */
    int checkedCount = 0;
    private boolean isPopup;

    SelectableItemAdapter(Context context, List items, boolean compact, boolean selectAll, EntryActionListener cb) {

        this.items = items;
        this.context = context;
        this.compact = compact;
        this.selectAll = selectAll;
        this.listener = cb;
        this.checkBoxes = new ArrayList();
        // Popup mode is decided by the listener's type.
        this.isPopup = cb instanceof ActivityPopup;

        if (selectAll) {
            checkedCount = items.size();
        }
    }

    /**
     * Flips starred, moves the count by one and sets the box from starred. When the box itself was
     * clicked, this overrides the box's own toggle.
     */
    private void toggleItem(Item stored, CheckBox checkbox) {

        stored.starred = !stored.starred;
        checkedCount += stored.starred ? 1 : -1;
        checkbox.setChecked(stored.starred);

        if (listener instanceof ActivityEditor) {
            ((ActivityEditor) listener).setSaveLinksEnabled(checkedCount > 0);
        }
    }

    private void onCheckClick(Item stored, CheckBox checkbox, View v) {
        toggleItem(stored, checkbox);
    }

    private void onTitleClick(Item stored, CheckBox checkbox, View v) {
        toggleItem(stored, checkbox);
    }

    private void onRowClick(Item stored, CheckBox checkbox, View v) {
        toggleItem(stored, checkbox);
    }

    private void onItemClick(Item stored, View v) {

        // Marks the item hidden before handing it on. In a popup, any popup that is showing is
        // dismissed first, and an IOException from the listener is ignored.
        try {
            stored.hidden = true;

            if (isPopup) {

                if (AppState.getInstance().isPopupShowing())
                {
                    AppState.getInstance().dismissPopup();
                }

                listener.onAttachmentLongPress(stored);
            } else {
                listener.onAttachmentSelected(stored);
            }

        } catch (IOException e) {
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return (Item) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Item stored = getItem(position);

        // Compact rows apply only when the listener is not an ActivityEditor, so the editor always
        // gets checkbox rows.
        if (compact && !(listener instanceof ActivityEditor)) {

            final View itemView = LayoutInflater.from(context).inflate(R.layout.number_picker_item, parent, false);
            itemView.setTag(stored);

            final TextView appsFileText = (TextView) itemView.findViewById(R.id.numberText);
            appsFileText.setTextSize(AppState.getInstance().settings.textSize - 1);
            // Compact rows show the name, while checkbox rows show the label.
            appsFileText.setText(stored.name);
            appsFileText.setOnClickListener(v -> onItemClick(stored, v));

            return itemView;

        } else {

            final View itemView = LayoutInflater.from(context).inflate(R.layout.item_select, parent, false);
            itemView.setTag(stored);

            final TextView appsFileText = (TextView) itemView.findViewById(R.id.appsNameText);
            appsFileText.setText(stored.label);

            final CheckBox appsFileCheck = (CheckBox) itemView.findViewById(R.id.appsCheckBox);
            appsFileCheck.setChecked(stored.starred);

            if (!checkBoxes.contains(appsFileCheck)) {
                checkBoxes.add(appsFileCheck);
            }

            RelativeLayout layout = itemView.findViewById(R.id.appsRowLayout);

            // selectAll ticks the box on display, but starred is left as it was.
            if (selectAll) {
                appsFileCheck.setChecked(true);
            }

            // Row, title and box clicks all toggle the same item, so a tap anywhere on the row
            // flips it once.
            layout.setOnClickListener(v -> onRowClick(stored, appsFileCheck, v));
            appsFileText.setOnClickListener(v -> onTitleClick(stored, appsFileCheck, v));
            appsFileCheck.setOnClickListener(v -> onCheckClick(stored, appsFileCheck, v));


            return itemView;
        }
    }
}
