/*
 * Pages through a shelf's combined media items, with one inflated page per item. If an item's file
 * exists, Glide loads it with a cross-fade, and a failed load is retried 111 ms later through
 * DiaryUtils.loadThumbnail. If the file is missing, loadThumbnail is called straight away. A tap
 * on a persistent, unflagged item shows it on the media card. A tap on a persistent, flagged item
 * opens it as video, and any other tap opens the gallery. A long press opens persistent items as
 * video and otherwise opens the item editor.
 */
package dalrarix.Tage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.io.File;
import java.util.List;

import callbacks.EntryActionListener;

public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private final List pages;
    private final LayoutInflater inflater;
    private final Context context;
    private final ListGroup shelf;
    private final CardView card;
    private com.bumptech.glide.request.RequestListener glideListener;
    private final EntryActionListener store;

    ImagePagerAdapter(EntryActionListener store, Context context, ListGroup shelf, CardView card) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.store = store;

        // The page order is the order of getCombined() read here. getCount and instantiateItem
        // index into this list.
        pages = shelf.getCombined();
        this.shelf = shelf;
        this.card = card;
    }

    /**
     * Each call builds a new listener and overwrites the glideListener field, so the field holds
     * only the most recent one. Every load gets its own listener tied to its own views.
     */
    private com.bumptech.glide.request.RequestListener buildGlideListener(final MediaItem mediaItem, TextView textView, ImageView imageView, ImageView overlay) {
        Runnable reloadAfterFailure = new Runnable() {
            @Override
            public void run() {
                ImagePagerAdapter.loadImageInto(imageView, mediaItem, textView, overlay);
            }
        };
        glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return onReady(resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                // Schedules the fallback on a Handler made for the current thread, so the failed
                // page is handed to loadThumbnail about 111 ms later.
                new Handler().postDelayed(reloadAfterFailure, 111);
                // Returning false tells Glide the failure was not handled here, so Glide goes on
                // with its own failure handling for the target.
                return false;
            }

            public boolean onReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide place the loaded drawable into the ImageView as
                // usual.
                return false;
            }
        };

        return glideListener;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view.equals(object);
    }

    private boolean onPageLongClick(MediaItem item, View v) {

        // Persistent items are handed to openVideo inside a new Item built from their path. Other
        // items open the editor for the whole shelf.
        if (item.persistent) {
            ActivityMain mainActivity = (ActivityMain) DiaryUtils.asActivityFromItems(store);
            Item linkItem = new Item(item.path, "", "V");
            DiaryUtils.openVideo(mainActivity, context, linkItem);
        } else {
            DiaryUtils.openItemEditor(shelf);
        }
        // Returning true consumes the long press, so the page's click handler does not also run
        // for it.
        return true;
    }

    private void onPageClick(MediaItem item, View v) {
        // Persistent and unflagged: show the path on the media card. Persistent and flagged: open
        // as video. Not persistent: open the gallery at this item in Standard mode.
        if (item.persistent && !item.flagged) {
            AppState.getInstance().mainActivity.showMediaCard(card, item.path, false);
            return;
        }

        if (item.persistent) {
            ActivityMain mainActivity = (ActivityMain) DiaryUtils.asActivityFromItems(store);
            Item linkItem = new Item(item.path, "", "V");
            DiaryUtils.openVideo(mainActivity, context, linkItem);
            return;
        }
        ActivityMain mainActivity = (ActivityMain) DiaryUtils.asActivityFromItems(store);
        DiaryUtils.openGallery(mainActivity, shelf, item, AppState.ArticleMode.Standard);
    }

    /**
     * Create the page for the given position. The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is added to the container here, which PagerAdapter requires before finishUpdate
        // returns.
        final View itemView = inflater.inflate(R.layout.itemimage, null);
        container.addView(itemView);
        final MediaItem item = (MediaItem) pages.get(position);
        ImageView imagePreview = itemView.findViewById(R.id.imagePreview);
        ImageView overlay = itemView.findViewById(R.id.imagePreviewOverlay);
        TextView fileName = itemView.findViewById(R.id.imageFileName);
        // The overlay stays visible only for persistent items.
        if (!item.persistent) {
            overlay.setVisibility(View.INVISIBLE);
        }
        imagePreview.setLongClickable(true);
        imagePreview.setClickable(true);
        File file = new File(item.path);
        if (file.exists()) {

            try {
                String uri = "file://" + item.path;
                com.bumptech.glide.Glide
                        .with(AppState.getInstance().appContext)
                        .load(uri).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).listener(buildGlideListener(item, fileName, imagePreview, overlay)).into(imagePreview);

            } catch (Exception e) {
            }
        } else {
            // A missing file goes straight to the thumbnail helper with the image_missing text,
            // without trying Glide.
            DiaryUtils.loadThumbnail(imagePreview, item, fileName, overlay, R.string.image_missing);
        }

        imagePreview.setOnLongClickListener(v -> onPageLongClick(item, v));
        imagePreview.setOnClickListener(v -> onPageClick(item, v));

        return itemView;
    }

    private static void loadImageInto(ImageView imagePreview, final MediaItem item, TextView fileName, ImageView overlay) {
        DiaryUtils.loadThumbnail(imagePreview, item, fileName, overlay, R.string.image_missing);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }
}
