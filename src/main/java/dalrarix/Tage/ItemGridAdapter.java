/*
 * Feeds a RecyclerView with image tiles for a shelf's combined media items. The layout mode chosen
 * in the constructor sets the width ratio, and in ArtikelEinzeln it cuts the list down to the
 * first item. Each view holder gets a starting width of screen width divided by that ratio, and
 * bindItem then resizes the tile for its mode. bindImage loads the file with Glide when it exists,
 * and falls back to DiaryUtils.loadThumbnail when it is missing or after a failed load. Taps and
 * long presses send an item to the video, media-card, gallery, popup or editor paths, depending on
 * the mode and the item's persistent and flagged flags.
 */
package dalrarix.Tage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callbacks.EntryActionListener;

public class ItemGridAdapter extends RecyclerView.Adapter {
    private List items;
    private final LayoutInflater inflater;
    private final Context context;
    private final ListGroup shelf;
    private final CardView card;
    private final EntryActionListener store;
    /**
     * Screen width is divided by this value to size tiles. For example, a 1080 px screen in
     * Standard mode gives 1080 / 2.7 = 400 px.
     */
    private double widthRatio;
    private AppState.ArticleMode layoutMode;
    private int gap;
    private boolean selectable;
    private com.bumptech.glide.request.RequestListener glideListener;

    ItemGridAdapter(Context context, ListGroup shelf, EntryActionListener actionListener, CardView card, int gap, boolean selectable, AppState.ArticleMode layoutMode) {
        this.context = context;
        this.shelf = shelf;
        this.card = card;
        items = shelf.getCombined();

        inflater = LayoutInflater.from(context);
        this.store = actionListener;
        this.gap = gap;
        this.selectable = selectable;
        this.layoutMode = layoutMode;
        // Must run before any view holder is built, because ItemViewHolder reads layoutMode and
        // widthRatio when it is constructed.
        switch (layoutMode) {
            case Standard:
                widthRatio = 2.7;

                break;
            case ArtikelEinzeln:
                // In single-article mode, at most the first combined item is shown. An empty shelf
                // leaves an empty list and so no tiles.
                items = new ArrayList();
                if (shelf.getCombined().size() > 0) {
                    items.add(shelf.getCombined().get(0));
                }
                widthRatio = 4.8;
                break;
            case ArtikelViele:
                widthRatio = 4.2;
                break;
        }
    }

    /**
     * Each call replaces the glideListener field, but every load keeps its own listener with its
     * own views, to which the retry is bound.
     */
    private com.bumptech.glide.request.RequestListener buildGlideListener(final MediaItem mediaItem, TextView textView, ImageView imageView, ImageView overlay) {
        Runnable reloadAfterFailure = new Runnable() {
            @Override
            public void run() {
                loadImageInto(imageView, mediaItem, textView, overlay);
            }
        };
        glideListener = new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return onReady(resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                // After a failed load, the item is drawn through loadThumbnail about 111 ms later,
                // on a Handler made for the current thread.
                new Handler().postDelayed(reloadAfterFailure, 111);
                return false;
            }

            public boolean onReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        return glideListener;
    }

    @Override
    public int getItemCount() {
        // Any exception while reading the size is reported as zero tiles rather than thrown to the
        // RecyclerView.
        try {
            return items.size();
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean onItemLongClick(MediaItem item, View view) {
        // Persistent items open as video: through openVideo when the shelf is in single mode,
        // otherwise through openVideoFile on the global main activity. Other items open the popup
        // when this grid sits in the popup card, and the item editor otherwise. Each branch
        // returns true, which consumes the long press.
        if (item.persistent) {
            boolean singleMode = DiaryUtils.isSingleMode(shelf);

            if (singleMode) {
                ActivityMain mainActivity = (ActivityMain) DiaryUtils.asActivityFromItems(store);
                Item linkItem = new Item(item.path, "", "V");
                DiaryUtils.openVideo(mainActivity, context, linkItem);
                return true;
            } else {
                ActivityMain mainActivity = AppState.getInstance().mainActivity;
                Item linkItem = new Item(item.path, "", "V");
                DiaryUtils.openVideoFile(mainActivity, context, linkItem);
                return true;
            }
        } else {

            if (card.getId() == R.id.popupcard) {
                DiaryUtils.openPopup(store, shelf);
            } else {
                DiaryUtils.openItemEditor(shelf);
            }

            return true;
        }
    }

    private void onItemClick(MediaItem item, View view) {
        // Outside Standard mode, any persistent item opens as video at once.
        if (layoutMode != AppState.ArticleMode.Standard) {
            if (item.persistent) {
                ActivityMain mainActivity = AppState.getInstance().mainActivity;
                Item linkItem = new Item(item.path, "", "V");
                DiaryUtils.openVideo(mainActivity, context, linkItem);
                return;
            }
        }
        // This point is reached only in Standard mode or for non-persistent items. A persistent,
        // unflagged item goes to the media card, passing true where the pager adapter passes
        // false.
        if (item.persistent && !item.flagged) {
            AppState.getInstance().mainActivity.showMediaCard(card, item.path, true);
            return;
        }

        // A non-persistent item opens the gallery in this adapter's layout mode.
        if (!item.persistent) {
            ActivityMain mainActivity = (ActivityMain) DiaryUtils.asActivityFromItems(store);
            DiaryUtils.openGallery(mainActivity, shelf, item, layoutMode);
            return;
        }
        // Only persistent, flagged items in Standard mode get here, and they open as video.
        ActivityMain mainActivity = AppState.getInstance().mainActivity;
        Item linkItem = new Item(item.path, "", "V");
        DiaryUtils.openVideo(mainActivity, context, linkItem);
        return;
    }

    @Override
    public ItemGridAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.imageitem, viewGroup, false);

        return new ItemGridAdapter.ItemViewHolder(view);
    }

    private static void loadImageInto(ImageView imagePreview, final MediaItem item, TextView textView, ImageView overlay) {
        DiaryUtils.loadThumbnail(imagePreview, item, textView, overlay, R.string.image_missing);

    }

    private void bindImage(ImageView imagePreview, final MediaItem item, ImageView playbutton, TextView textView) {
        File file = new File(item.path);
        // The badge doubles as a play marker and is shown only for persistent items.
        playbutton.setVisibility((item.persistent) ? View.VISIBLE : View.INVISIBLE);
        if (file.exists()) {

            String uri = "file://" + item.path;
            // Glide.with(activity) ties the request to that activity's lifecycle, and centerCrop
            // fills the square tile.
            com.bumptech.glide.Glide.with(DiaryUtils.asActivityFromItems(store))
                    .load(uri).centerCrop().listener(buildGlideListener(item, textView, imagePreview, playbutton)).into(imagePreview);
            // The label is hidden when the file exists. The thumbnail path decides the label
            // itself.
            textView.setVisibility(View.INVISIBLE);

        } else {
            DiaryUtils.loadThumbnail(imagePreview, item, textView, playbutton, R.string.image_missing);
        }

        imagePreview.setOnLongClickListener(v -> onItemLongClick(item, v));
        imagePreview.setOnClickListener(v -> onItemClick(item, v));
    }

    public void bindItem(ItemGridAdapter.ItemViewHolder itemViewHolder, int i) {
        try {
            final MediaItem item = (MediaItem) items.get(i);
            bindImage(itemViewHolder.photo, item, itemViewHolder.badge, itemViewHolder.label);
            // These params are changed in place. The holder constructor already set a starting
            // width from widthRatio.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemViewHolder.container.getLayoutParams();

            switch (layoutMode) {
                case Standard:
                    // Standard mode resizes only when there are exactly two tiles, and otherwise
                    // keeps the constructor width. With 2 tiles, width 1080 and gap 16, each tile
                    // is (1080 - 4 - 32) / 2 = 522 px, and the first one gets a 4 px right margin.
                    if (items.size() != 2) {
                        return;
                    }
                    params.width = (int) ((double) (AppState.getInstance().screenSize.width - 4 - (2 * gap)) / 2);
                    params.setMargins(0, 0, (i != items.size() - 1) ? 4 : 0, 0);
                    break;
                case ArtikelViele:
                    // Square tiles. With width 1080 and gap 16, (1080 - 16 - 32) / 4.2 ≈ 245 px.
                    // Every tile but the last gets a 16 px right margin.
                    params.height = params.width = (int) ((AppState.getInstance().screenSize.width - 16 - (2 * gap)) / widthRatio);
                    params.setMargins(0, 0, (i != items.size() - 1) ? 16 : 0, 0);
                    break;
                case ArtikelEinzeln:
                    // The single tile is a fixed 420 by 420 px, whatever the screen width.
                    params.height = params.width = 420;
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
        bindItem((ItemGridAdapter.ItemViewHolder) holder, i);
    }

    public interface Listener {
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        ImageView badge;
        TextView label;
        LinearLayout container;

        ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            container = itemView.findViewById(R.id.item_imageholder);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) container.getLayoutParams();

            // The single-article tile is sized in bindItem, so only the other modes take the
            // ratio-based width here.
            if (layoutMode != AppState.ArticleMode.ArtikelEinzeln) {
                params.width = (int) (AppState.getInstance().screenSize.width / widthRatio);
            }
            container.setLayoutParams(params);
            badge = itemView.findViewById(R.id.id_badge);
            photo = itemView.findViewById(R.id.imagePreview);
            label = itemView.findViewById(R.id.imageFileName);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
