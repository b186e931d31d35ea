/*
 * Displays prefixed path strings as one-line rows, formatted according to their prefix. Tapping a
 * row removes the entry through ActivityMain for bookmark or favourite lists.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class StringItemAdapter extends BaseAdapter {

    private final Context context;
    private final ActivityMain activity;
    private final ScreenKind kind;
    List items;
    private boolean compact;

    /**
     * Bookmarks are removed by their string and favourites by row position; taps in any other kind
     * do nothing.
     */
    private void onItemClick(String item, int position, View v) {

        if (kind == ScreenKind.Lesezeichen)
            activity.removeBookmark(item);
        else if (kind == ScreenKind.Favoriten)
            activity.removeFavorite(position);
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    StringItemAdapter(Context context, List items, ActivityMain activity, ScreenKind kind, boolean compact) {
        this.items = items;
        this.context = context;
        this.activity = activity;
        this.kind = kind;
        this.compact = compact;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String item = getItem(position);
        PrefixedPath stored = new PrefixedPath(item);

        final View itemView;

        // Both layouts must contain numberText, which is looked up next whatever compact is.
        if (compact) {
            itemView = LayoutInflater.from(context).inflate(R.layout.number_picker_item, parent, false);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_big, parent, false);
        }

        final TextView rowText = (TextView) itemView.findViewById(R.id.numberText);
        // The text is one step smaller than the configured textSize.
        rowText.setTextSize(AppState.getInstance().settings.textSize - 1);

        // L and J paths are shown as they are, and T paths are parsed as a long and shown as an
        // ISO date. Any other prefix shows the path without folders and extension. A non-numeric T
        // path throws NumberFormatException.
        switch (stored.prefix) {
            case "L":
            case "J":
                rowText.setText(stored.path);
                break;
            case "T":
                rowText.setText(DiaryUtils.formatDateIso(Long.parseLong(stored.path)));
                break;
            default:
                rowText.setText(DiaryUtils.stripPathAndExt(stored.path));
        }

        rowText.setOnClickListener(view -> onItemClick(item, position, view));

        return itemView;
    }
}
