/*
 * Lists date keys as rows. Each row shows the key as a formatted date, and a tap tells the main
 * activity to select that row's position.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import callbacks.RefreshListener;

public class ClickableListAdapter extends BaseAdapter {
    private final List items;
    private final Context context;
    private final RefreshListener store;
    private final ListView listView;

    ClickableListAdapter(RefreshListener store, Context context, List items, ListView listView) {
        this.items = items;
        this.context = context;
        this.store = store;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Static because it uses only the global main activity and the row position, none of the
     * adapter's fields.
     */
    private static void onDateClick(int position, View v) {
        ActivityMain activityMain = AppState.getInstance().mainActivity;
        activityMain.selectPosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.minidatarow, parent, false);
        TextView tv = view.findViewById(R.id.dataname);
        // Each element must be a String key. For example, "T-42" loses its "T-" and becomes "42",
        // which parseLongSafe turns into 42L before it is formatted.
        Long longval = DiaryUtils.parseLongSafe(((String) items.get(position)).replace("T-", ""));

        String data = DiaryUtils.formatDate(longval);
        tv.setText(data);
        tv.setOnClickListener(v -> onDateClick(position, v));
        return view;
    }
}
