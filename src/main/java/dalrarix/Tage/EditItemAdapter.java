/*
 * Backs the editor's list of attached items, where each row shows an editable caption, a type
 * icon, a path label and a delete icon. Caption edits are written straight into the Item objects
 * in the shared list. Deleting a row removes the item from that list and drops the matching link
 * in the store, chosen by the group's type. When any caption field gains focus, the editor is
 * asked to apply its input mode.
 */
package dalrarix.Tage;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class EditItemAdapter extends BaseAdapter {

    ActivityEditor editor;
    List items;
    ListGroup config;

    /**
     * Removes the row's item from the list, redraws, then deletes the stored link. For group types
     * other than Tage, Jahre and Links, only the list changes.
     */
    private void deleteItem(ImageView button, Item item, View v) {

        // The button's tag is the Item set in getView, so this removes that object rather than an
        // index.
        items.remove(button.getTag());

        notifyDataSetChanged();

        switch (config.groupType) {
            case Tage:
                AppState.getInstance().store.deleteDayLink(config.date, item.name);
                break;
            case Jahre:
                AppState.getInstance().store.deleteYearLink(config.year, item.name);
                break;
            case Links:
                AppState.getInstance().store.deleteLinkTarget(config.link, item.name);
                break;
        }
    }

    EditItemAdapter(ActivityEditor editor, List items, ListGroup config) {

        this.editor = editor;
        this.items = items;
        this.config = config;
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

    private void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            editor.applyInputMode();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Item item = getItem(position);
        // A new row is inflated on every call, and convertView is not reused.
        View itemView = LayoutInflater.from(AppState.getInstance().appContext).inflate(R.layout.edit_item, parent, false);
        final EditText itemText = itemView.findViewById(R.id.itemText);
        final TextView itemLabel = itemView.findViewById(R.id.itemLabel);

        DiaryUtils.setIconForType(item, itemView.findViewById(R.id.itemIcon), false);
        itemText.setOnFocusChangeListener((v, hasFocus) -> {
            onFocusChange(v, hasFocus);
        });

        final ImageView deleteIcon = itemView.findViewById(R.id.itemImage);
        deleteIcon.setTag(item);
        deleteIcon.setOnClickListener(v -> deleteItem(deleteIcon, item, v));

        itemText.setTextColor(ContextCompat.getColor(AppState.getInstance().appContext, R.color.fontColor));

        // When the attachment is missing, the caption and label switch to the error colour instead
        // of the normal colour set just above.
        if (!DiaryUtils.isAttachmentAvailable(editor, item)) {
            itemText.setTextColor(ContextCompat.getColor(AppState.getInstance().appContext, R.color.fontColorError));
            itemLabel.setTextColor(ContextCompat.getColor(AppState.getInstance().appContext, R.color.fontColorError));
        }

        itemLabel.setText(item.name.replace(AppState.getInstance().rootPath, "").replace(AppState.getInstance().rootName, ""));

        // A caption that still equals the name is shortened to the file name without path and
        // extension when the kind is contained in "BAV", such as B, A or V.
        String alias = item.caption.equals(item.name) && "BAV".contains(item.kind) ? DiaryUtils.stripPathAndExt(item.caption) : item.caption;

        // For T items, a caption that still equals the name is a number passed to formatDate. A
        // non-numeric caption throws NumberFormatException here.
        if (item.kind.equals("T")) {
            if (item.caption.equals(item.name)) {
                alias = DiaryUtils.formatDate(Long.parseLong(item.caption));
            } else {
                alias = item.caption;
            }
        }

        itemText.setText(alias);
        itemText.setTag(item);
        itemText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke copies the full text back into the caption. Once edited, the
                // caption no longer equals the name, so it is shown as typed next time.
                item.caption = itemText.getText().toString();
            }
        });

        return itemView;
    }
}
