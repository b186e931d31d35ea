/*
 * Lists search results, each a ListGroup. A row shows a formatted date for Tage entries and the
 * title for other kinds. A tap first serves a pending picker if there is one, and otherwise routes
 * the entry according to the type of the hosting activity.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import callbacks.EntryActionListener;

public class SearchResultAdapter extends BaseAdapter {
    List items;
    private final Context context;
    Activity activity;

    SearchResultAdapter(Context context, List items, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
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
    public long getItemId(int i) {
        return i;
    }

    private void onResultClick(ListGroup value, View v) {
        // A waiting picker takes precedence. It receives the refreshed entry, then the popup
        // dialog is dismissed and cleared. The activity must implement EntryActionListener or this
        // cast throws.
        if (AppState.getInstance().pendingPicker != null) {
            AppState.getInstance().pendingPicker.viewEntry(AppState.getInstance().store.refreshItem((EntryActionListener) activity, value));
            AppState.getInstance().popupDialog.dismiss();
            // Cleared after dismiss, so later code sees no open dialog.
            AppState.getInstance().popupDialog = null;
            return;
        }

        // Suchen shows all attachments of the entry, Main selects the entry through the global
        // main activity, and Popup selects a refreshed copy. Any other activity type ignores the
        // tap.
        if (activity instanceof ActivitySuchen) {
            AppState.getInstance().searchActivity.showAllAttachments(value);
        } else if (activity instanceof ActivityMain) {
            ActivityMain activityMain = AppState.getInstance().mainActivity;
            activityMain.onEntrySelected(value);
        } else if (activity instanceof ActivityPopup) {
            ActivityPopup po = (ActivityPopup) activity;
            po.selectEntry(AppState.getInstance().store.refreshItem((EntryActionListener) activity, value));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.minidatarow, parent, false);
        TextView tv = view.findViewById(R.id.dataname);
        // Every element must be a ListGroup, or this cast throws ClassCastException.
        final ListGroup value = (ListGroup) items.get(position);
        tv.setText(value.groupType == ScreenKind.Tage ? DiaryUtils.formatDate(value.date) : value.title);

        tv.setOnClickListener(v -> onResultClick(value, v));
        return view;
    }
}
