/*
 * Shows a list of integers as zero-padded rows and reports the tapped number to a RefreshListener
 * through onNumberPicked.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import callbacks.RefreshListener;

public class NumberAdapter extends BaseAdapter {

    private final Context context;
    private final List numbers;
    private final RefreshListener listener;

    NumberAdapter(RefreshListener cb, Context context, List numbers) {

        this.numbers = numbers;
        this.context = context;
        this.listener = cb;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void onNumberClick(int number, View v) {
        // The click hands over the int captured for this row, not its position.
        listener.onNumberPicked(number);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated for each position, and convertView is ignored.
        final View numberView = LayoutInflater.from(context).inflate(R.layout.number_picker_item, parent, false);
        final TextView numberText = (TextView) numberView.findViewById(R.id.numberText);
        // The cast unboxes, so each list element must be an Integer.
        final int num = (int) numbers.get(position);

        // %04d pads to at least four digits: 123 shows as 0123, while 12345 stays 12345.
        numberText.setText(String.format("%04d", num));
        numberText.setOnClickListener(view -> onNumberClick(num, view));

        return numberView;
    }
}
