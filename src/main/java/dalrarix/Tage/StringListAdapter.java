/*
 * Shows a list of strings as one number_picker_item row each, with the text in numberText; an
 * item's id is its position.
 */
package dalrarix.Tage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

    /**
     * getItem casts each element to String, so the list must hold strings only.
     */
    List items;

    StringListAdapter(List items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflated fresh on each call; convertView is not reused.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.number_picker_item, parent, false);

        final TextView rowText = (TextView) itemView.findViewById(R.id.numberText);
        rowText.setText(getItem(position));

        return itemView;
    }
}
