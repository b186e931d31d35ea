/*
 * Supplies the cells of a picture picker grid. Each cell shows a Glide-loaded thumbnail, a check
 * mark for selection and a details panel with folder, file name and size. The constructor computes
 * one square cell size from the screen width and column count. getView inflates a cell and binds
 * listeners that flip MediaItem.selected, notify the owning activity, and switch between thumbnail
 * and details. A failed image load falls back to the details panel. AppState's screenSize,
 * rootPath and rootName must be set before use.
 */
package dalrarix.Tage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class PictureGridAdapter extends BaseAdapter {
    private final ActivityBilderAuswahl activity;
    private LinearLayout.LayoutParams cellParams;
    private final int cellSize;
    private final Context context;
    private final GridView gridView;
    private final List items;
    private com.bumptech.glide.request.RequestListener requestListener;

    public static void bindItemViews(PictureGridAdapter adapter, MediaItem item, TextView textView, ImageView imageView, LinearLayout view, View view2) {
        adapter.bindDetails(item, textView, imageView, view, view2);
    }

    /**
     * The folder shown is the parent path with every occurrence of rootPath, then of rootName,
     * removed; for example, parent "/r/Album" with rootPath "/r" becomes "/Album". Persistent
     * items add their label as a fourth line. The details icon is then hidden and the panel shown.
     */
    private void bindText(MediaItem item, TextView textView, ImageView imageView, LinearLayout view) {
        File file = new File(item.path);
        String replace = file.getParent().replace(AppState.getInstance().rootPath, "").replace(AppState.getInstance().rootName, "");
        String shortFileSize = Formatter.formatShortFileSize(this.context, file.length());
        String str = replace + "\n" + file.getName() + "\n" + shortFileSize;
        if (item.persistent.booleanValue()) {
            str = str + "\n" + item.label;
        }
        textView.setText(str);
        imageView.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    private com.bumptech.glide.request.RequestListener getImageListener(MediaItem item, TextView textView, ImageView imageView, LinearLayout view) {
        // Stored in requestListener on every call, so the field only holds the listener of the
        // most recent load.
        return this.requestListener = new com.bumptech.glide.request.RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return onDrawableReady((Drawable) resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                PictureGridAdapter.this.bindText(item, textView, imageView, view);
                return false;
            }

            // Returning false lets Glide put the drawable into the target as usual.
            public boolean onDrawableReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
    }

    /**
     * Reverses bindText's visibility switch: hides the details panel and brings back the details
     * icon.
     */
    private static void showImage(LinearLayout view, ImageView imageView, View view2) {
        view.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    private void bindDetails(MediaItem item, TextView textView, ImageView imageView, LinearLayout view, View view2) {
        bindText(item, textView, imageView, view);
    }

    /**
     * Tapping the check mark here does the same as tapping the picture in toggleSelected. Both
     * close the activity's overlay if it is open, flip selected, mirror the new value on the check
     * mark and report the item to the activity.
     */
    private void toggleChecked(MediaItem item, ImageView imageView, View view) {
        if (this.activity.overlayVisible) {
            this.activity.toggleOverlay();
        }
        boolean z = !item.selected.booleanValue();
        item.selected = Boolean.valueOf(z);
        imageView.setVisibility(z ? View.VISIBLE : View.INVISIBLE);
        this.activity.updateSelection(item);
    }

    /**
     * Only closes the overlay; returning true consumes the long press so that the normal click
     * does not also fire.
     */
    private boolean onItemLongClick(View view) {
        if (this.activity.overlayVisible) {
            this.activity.toggleOverlay();
        }
        return true;
    }

    private void toggleSelected(MediaItem item, ImageView imageView, View view) {
        if (this.activity.overlayVisible) {
            this.activity.toggleOverlay();
        }
        boolean z = !item.selected.booleanValue();
        item.selected = Boolean.valueOf(z);
        imageView.setVisibility(z ? View.VISIBLE : View.INVISIBLE);
        this.activity.updateSelection(item);
    }

    @Override
    public MediaItem getItem(int i) {
        return (MediaItem) this.items.get(i);
    }

    PictureGridAdapter(ActivityBilderAuswahl activityBilderAuswahl, Context context, List list, GridView gridView) {
        this.items = list;
        this.context = context;
        this.activity = activityBilderAuswahl;
        this.gridView = gridView;
        // With a screen width of 1080, 3 columns and spacing 10, each square cell is (1080 - 60 -
        // 20) / 3 = 333 pixels.
        int columnCount = DiaryUtils.getColumnCount(activityBilderAuswahl);
        int width = ((AppState.getInstance().screenSize.width - 60) - ((columnCount - 1) * gridView.getHorizontalSpacing())) / columnCount;
        this.cellSize = width;
        this.cellParams = new LinearLayout.LayoutParams(width, width);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new cell is inflated on every call and convertView is not reused, so each cell's
        // listeners capture only its own item and views.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.list_picture_item, viewGroup, false);
        MediaItem item = getItem(i);
        File file = new File(item.path);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.image);
        RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(R.id.layer2);
        ImageView imageView2 = (ImageView) inflate.findViewById(R.id.checked);
        ImageView imageView3 = (ImageView) inflate.findViewById(R.id.details);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.details_view);
        TextView textView = (TextView) inflate.findViewById(R.id.info);
        // Tapping the details text returns to the thumbnail; tapping the details icon shows the
        // text.
        textView.setOnClickListener(v -> showImage(linearLayout, imageView3, v));
        imageView3.setOnClickListener(v -> bindItemViews(this, item, textView, imageView3, linearLayout, v));
        relativeLayout.setLayoutParams(this.cellParams);
        // Check mark visibility is restored from the item, so a rebuilt cell keeps its selection.
        imageView2.setVisibility(item.selected.booleanValue() ? View.VISIBLE : View.INVISIBLE);
        imageView2.setOnClickListener(v -> toggleChecked(item, imageView2, v));
        imageView.setOnLongClickListener(v -> onItemLongClick(v));
        imageView.setOnClickListener(v -> toggleSelected(item, imageView2, v));
        // A missing file starts no load, so neither the thumbnail nor the failure fallback appears
        // until the details icon is tapped.
        if (file.exists()) {
            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(this.activity).load("file://" + item.path).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).centerCrop())
                    .listener(getImageListener(item, textView, imageView3, linearLayout)).into(imageView);
        }
        return inflate;
    }
}
