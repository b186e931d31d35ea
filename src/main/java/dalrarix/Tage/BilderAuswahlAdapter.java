/*
 * Lists album names as rows, showing each name with its media prefix removed by
 * DiaryUtils.stripMediaPrefix. The raw, unstripped string is kept as the caption view's tag. Taps
 * on the name and on both row buttons read that tag and pass it to activity.selectAlbum.
 */
package dalrarix.Tage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class BilderAuswahlAdapter extends BaseAdapter {
    List items;
    private final Context context;
    private final ActivityBilderAuswahl activity;

    BilderAuswahlAdapter(Context context, List items, ActivityBilderAuswahl activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        // Every element must be a String, or this cast throws ClassCastException.
        return (String) items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private void onNameClick(TextView textView, View view) {
        // Reads the tag, not the shown text, so the handler receives the full album string that
        // still has its prefix.
        String tag = (String) textView.getTag();
        activity.selectAlbum(tag);
    }

    private void onFirstActionClick(TextView textView, View view) {
        String tag = (String) textView.getTag();
        activity.selectAlbum(tag);
    }

    private void onSecondActionClick(TextView textView, View view) {
        String tag = (String) textView.getTag();
        activity.selectAlbum(tag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bildeauswahlrow, parent, false);
        String data = getItem(position);
        TextView tv = view.findViewById(R.id.albumtitle);

        tv.setText(DiaryUtils.stripMediaPrefix(data));
        // Tagged with the raw value, because the shown text has already lost its prefix.
        tv.setTag(data);
        tv.setOnClickListener(v -> onNameClick(tv, v));
        view.findViewById(R.id.cmdalbumrename).setOnClickListener(v -> onFirstActionClick(tv, v));
        view.findViewById(R.id.cmdalbumdelete).setOnClickListener(v -> onSecondActionClick(tv, v));
        return view;
    }
}
