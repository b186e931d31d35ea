package dalrarix.Tage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import callbacks.EntryActionListener;

/**
 * Pager with one card per entry of the day, year or link list, or a single page for the popup
 * entry. Entry keys are the mode prefix plus the filtered list label.
 */
public class ShelfPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private final LayoutInflater inflater;
    private ItemListAdapter source;
    private final EntryActionListener store;
    private HashMap pageViews = new HashMap();
    private ListGroup currentShelf;
    private String prefix;
    private ScreenKind mode;

    ShelfPagerAdapter(EntryActionListener store, ScreenKind mode) {
        this.store = store;
        this.mode = mode;
        inflater = LayoutInflater.from(AppState.getInstance().appContext);
        // Modes other than the three lists leave source and prefix null. getCount then reports a
        // single page.
        switch (mode) {
            case Tage:
                source = AppState.getInstance().tageList;
                prefix = "T-";
                break;
            case Jahre:
                source = AppState.getInstance().jahreList;
                prefix = "J-";
                break;
            case Links:
                source = AppState.getInstance().linkList;
                prefix = "L-";
                break;
            case BottomPopUp: // the one entry the popup was opened with (openPopup, ActivityPopup.onCreate)
                currentShelf = AppState.getInstance().pendingEntry;
                break;
        }
    }

    /**
     * Stops playback, then hides the playing badge on every cached page.
     */
    private void hideBadges() {

        DiaryUtils.stopPlayback();
        // destroyItem never removes entries from pageViews, so badges are also toggled on pages
        // already taken out of the pager.
        Collection values = pageViews.values();
        Iterator iterator = values.iterator();
        CachedPage currentPage;
        CardView view;
        while (iterator.hasNext()) {
            currentPage = (CachedPage) iterator.next();
            // The cast requires the root of both page layouts to be a CardView.
            view = (CardView) currentPage.view;
            view.findViewById(R.id.playing).setVisibility(View.GONE);
        }
    }

    private void onBadgeClick(View v) {
        hideBadges();
    }

    @Override
    public int getCount() {
        // Without a list source (popup mode), the pager has exactly one page.
        if (source == null) {
            return 1;
        }
        return source.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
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

        ListGroup shelf;
        if (mode == ScreenKind.BottomPopUp) {
            shelf = currentShelf;
        } else {
            // The filtered position maps to an entry key, e.g. prefix "J-" plus label "12" gives
            // "J-12".
            shelf = AppState.getInstance().store.findEntryByKey(store, prefix + source.getFilteredItem(position));
        }
        // Search terms are highlighted on the entry before the card is bound.
        if (AppState.getInstance().highlightActive) {
            shelf.highlightTerms(AppState.getInstance().filterState.searchTerms, AppState.getInstance().filterState.wholeWords);
        }

        // Inflated against the container without attaching. The view is added after binding.
        View view = inflater.inflate(mode == ScreenKind.BottomPopUp ? R.layout.popuplocationitem : R.layout.tageitem, container, false);
        // The badge starts out matching the current playback state.
        view.findViewById(R.id.playing).setVisibility(AppState.getInstance().isPlaying() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.playing).setOnClickListener(v -> onBadgeClick(v));

        if (mode == ScreenKind.BottomPopUp) {

            // The popup layout drops the divider, indicator and handle and tightens the padding.
            view.findViewById(R.id.popupdivider).setVisibility(View.GONE);

            view.findViewById(R.id.popupindicator).setVisibility(View.GONE);
            view.findViewById(R.id.popuphandle).setVisibility(View.GONE);

            view.findViewById(R.id.status_div).setPadding(0, 0, 0, 0);

            view.findViewById(R.id.bodycard).setPadding(0, 5, 0, 0);
        }

        DiaryUtils.bindCardView(view, shelf, store, AppState.getInstance().appContext, false, true, false);

        NestedScrollView scrollview = view.findViewById(R.id.scrollview);
        HorizontalScrollView mediascrollview = view.findViewById(R.id.mediascrollview);
        // Not every page layout has these scroll views. A new page always starts scrolled to the
        // top.
        if (scrollview != null) {

            scrollview.scrollTo(0, 0);
        }
        if (mediascrollview != null) {
            mediascrollview.scrollTo(0, 0);
        }

        View emptyLayout = view.findViewById(R.id.empty_layout);

        // An entry with media but no text and no links replaces the empty layout with a grid of
        // primaryItems. Its column count is taken from shelf.activity.
        if (shelf.text.equals("") && shelf.links.size() == 0 && shelf.getCombined().size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            GridView dropTarget = view.findViewById(R.id.dropgallery);
            dropTarget.setVisibility(View.VISIBLE);
            Activity activity = shelf.activity;
            dropTarget.setNumColumns(DiaryUtils.getColumnCount(activity));
            DropTarget adapter = new DropTarget(shelf.host, shelf, dropTarget, activity.getApplicationContext(), false, 64);
            adapter.group = shelf;
            adapter.sourceItems = shelf.primaryItems;
            dropTarget.setAdapter(adapter);
        }
        container.addView(view);

        // Keyed by position. Instantiating the same position again replaces the older cache entry.
        pageViews.put(String.valueOf(position), new CachedPage(position, view, String.valueOf(position), shelf));

        return view;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(View, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void showBadges() {
        Collection values = pageViews.values();
        Iterator iterator = values.iterator();
        CachedPage currentPage;
        CardView view;
        while (iterator.hasNext()) {
            currentPage = (CachedPage) iterator.next();
            view = (CardView) currentPage.view;
            view.findViewById(R.id.playing).setVisibility(View.VISIBLE);
            view.requestLayout();
        }
    }

    /**
     * The prefix comes from screenKind, not from mode, and kinds other than Jahre or Links default
     * to "T-". It must match the source list, or the lookup uses the wrong key.
     */
    public ListGroup getShelfAt(int index, ScreenKind screenKind) {
        if (mode == ScreenKind.BottomPopUp) {
            return currentShelf;
        }
        String prefix = "T-";
        switch (screenKind) {
            case Jahre:
                prefix = "J-";
                break;
            case Links:
                prefix = "L-";
                break;
        }
        return AppState.getInstance().store.findEntryByKey(store, prefix + source.getFilteredItem(index));
    }

    /**
     * Linear scan over filtered labels. A shelf that is not found also returns 0, the same as the
     * first page.
     */
    public int indexOfShelf(ListGroup shelf) {
        if (mode == ScreenKind.BottomPopUp) {
            return 0;
        }
        for (int i = 0; i < getCount(); i++) {
            String s = source.getFilteredItem(i);
            if (s.equals(shelf.getLabel())) {
                return i;
            }
        }
        return 0;
    }
}
