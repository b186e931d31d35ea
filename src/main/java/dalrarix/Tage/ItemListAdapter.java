/*
 * Adapts one of the shared key lists in AppState to a ListView of cards, choosing the list and
 * sort direction by screen kind. Cards come from the per-kind page cache in AppState and are built
 * through DiaryUtils.createCardItem on a miss. The pageLoading flag stays set during that build,
 * so PageLoadTask stops its own loop. items is the shared list itself, so additions and removals
 * here change AppState directly, while filteredItems is a private copy kept in ascending name
 * order. Of the listener methods, only attachment selection is forwarded; the rest do nothing.
 */
package dalrarix.Tage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import callbacks.EntryActionListener;

public class ItemListAdapter extends BaseAdapter implements EntryActionListener {

    private final ScreenKind kind;
    /**
     * callback is passed on to card creation, and listener receives forwarded attachment
     * selections.
     */
    private final EntryActionListener callback;
    private final EntryActionListener listener;
    List items;
    List filteredItems;
    /**
     * True when this kind's setting asks for descending order; addEntry then sorts items with
     * descendingNameComparator.
     */
    boolean reversed;
    ListView listView;

    ItemListAdapter(ListView listView, EntryActionListener callback, EntryActionListener listener, ScreenKind kind) {

        this.listView = listView;
        this.kind = kind;

        // Fehler and Suchen leave reversed false, and any kind not listed gets an empty list of
        // its own.
        switch (kind) {
            case Tage:
                items = AppState.getInstance().tageKeys;
                reversed = AppState.getInstance().settings.abDays;
                break;
            case Jahre:
                items = AppState.getInstance().jahreKeys;
                reversed = AppState.getInstance().settings.abYears;
                break;
            case Links:
                items = AppState.getInstance().linkKeys;
                reversed = AppState.getInstance().settings.abLinks;
                break;
            case Lesezeichen:
                items = AppState.getInstance().bookmarkKeys;
                reversed = AppState.getInstance().settings.abBookmarks;
                break;
            case Fehler:
                items = AppState.getInstance().errorKeys;
                break;
            case Suchen:
                items = AppState.getInstance().searchKeys;
                break;
            default:
                items = new ArrayList();
                break;
        }

        filteredItems = new ArrayList();
        filteredItems.addAll(items);

        // The copy is sorted ascending regardless of reversed, while items keeps the order
        // AppState gave it.
        Collections.sort(filteredItems, AppState.getInstance().nameComparator);

        this.callback = callback;
        this.listener = listener;
        // The adapter attaches itself, so constructing one is enough to populate the list.
        this.listView.setAdapter(this);

        applyDividers();
    }

    @Override
    public void onAttachmentSelected(Item item) throws java.io.IOException {
        listener.onAttachmentSelected(item);
    }

    @Override
    public void confirmDelete(ListGroup listGroupItem) {
    }

    @Override
    public void showBacklinks(ListGroup listGroupItem) {
    }

    @Override
    public void editEntry(ListGroup listGroupItem) {
    }

    @Override
    public void showAllAttachments(ListGroup listGroupItem) {
    }

    @Override
    public void onAttachmentLongPress(Item item) {
    }

    @Override
    public void showEntryMenu(ListGroup listGroupItem, CardView card) {
    }

    @Override
    public void onTitleLongPress(ListGroup listGroupItem) {
    }

    @Override
    public void viewEntry(ListGroup listGroupItem) {
    }

    private void applyDividers() {
        // The editor quick list uses a fixed divider height of 5, and every other list takes
        // cardSpacing from settings.
        listView.setDividerHeight(listView.getId() != R.id.editorQuickList
                ? AppState.getInstance().settings.cardSpacing
                : 5);
    }

    @Override
    public int getCount() {
        // Count and getItem use items, not filteredItems, so positions from the view index the
        // shared list.
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    public String getFilteredItem(int position) {
        return (String) filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void reload() {
        // Only bookmarks re-read the list reference from AppState; other kinds keep the one taken
        // in the constructor.
        items = kind == ScreenKind.Lesezeichen ? AppState.getInstance().bookmarkKeys : items;
        refresh();
    }

    public void addEntry(ListGroup config, boolean doReload) {

        if (doReload) {
            // With doReload set, ReloadTask rebuilds the whole list and nothing is added here.
            new ReloadTask().execute(this);
            return;
        } else {

            // Bookmarks are keyed by title and all other kinds by label, which is why removeEntry
            // tries both.
            String key = kind == ScreenKind.Lesezeichen ? config.getTitle() : config.getLabel();

            items.add(key);
            filteredItems.add(key);

            // items follows the screen's direction while filteredItems stays ascending, so the
            // index looked up next is the card's position in the visible order.
            Collections.sort(items, !reversed ? AppState.getInstance().nameComparator : AppState.getInstance().descendingNameComparator);
            Collections.sort(filteredItems, AppState.getInstance().nameComparator);

            int index = items.indexOf(key);

            // Builds the new card at its sorted index. Lesezeichen uses the title as its key and
            // the others use the label; other group types build nothing.
            switch (config.groupType) {
                case Tage:
                    DiaryUtils.createCardItem(callback, listView, ScreenKind.Tage, config.getLabel(), index);
                    break;
                case Jahre:
                    DiaryUtils.createCardItem(callback, listView, ScreenKind.Jahre, config.getLabel(), index);
                    break;
                case Links:
                    DiaryUtils.createCardItem(callback, listView, ScreenKind.Links, config.getLabel(), index);
                    break;
                case Lesezeichen:
                    DiaryUtils.createCardItem(callback, listView, ScreenKind.Lesezeichen, config.getTitle(), index);
                    break;
            }

            refresh();
        }
    }

    public void removeEntry(ListGroup config) {

        try {
            // Both label and title are removed because the stored key is one or the other, and
            // removing an absent key leaves the list unchanged.
            items.remove(config.getLabel());
            items.remove(config.getTitle());

            refresh();

            filteredItems.remove(config.getLabel());
            filteredItems.remove(config.getTitle());
        } catch (Exception e) {
            // Any exception shows a message dialog on the activity derived from callback.
            DiaryUtils.showMessageDialog(DiaryUtils.asActivityFromItems(callback), "FAKK");
        }
    }

    public void removeLink(String key) {

        // remove key from the lists and the caches

        try {

            items.remove(key);
            filteredItems.remove(key);
            // The key is also dropped from the link cache and the bookmark cache so stale cards
            // are not returned. Exceptions are ignored.
            DiaryUtils.removeFromCache(ScreenKind.Links, key);
            DiaryUtils.removeFromMap(AppState.getInstance().bookmarkCache, key);

            refresh();

        } catch (Exception e) {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, CachedPage> pageCache = null;
        String key = getItem(position);
        CachedPage page = null;

        // Picks the cache for this kind and looks up the key. Fehler reads no cache and builds a
        // fresh card on each call.
        switch (kind) {
            case Tage:
                pageCache = AppState.getInstance().tageCache;
                page = pageCache.get(key);
                break;
            case Jahre:
                pageCache = AppState.getInstance().jahreCache;
                page = pageCache.get(key);
                break;
            case Links:
                pageCache = AppState.getInstance().linkCache;
                page = pageCache.get(key);
                break;
            case Lesezeichen:
                pageCache = AppState.getInstance().bookmarkCache;
                page = pageCache.get(key);
                break;
            case Fehler:
                page = DiaryUtils.createCardItem(callback, listView, kind, getItem(position), position);
                break;
            case Suchen:
                pageCache = AppState.getInstance().searchCache;
                page = pageCache.get(key);
                break;
            case ActivitySuchen:
                pageCache = AppState.getInstance().searchResultCache;
                page = pageCache.get(key);
                break;
        }

        if (page == null) {

            // pageLoading stays true while the card is built, and PageLoadTask checks it and stops
            // filling caches in the meantime.
            AppState.getInstance().pageLoading = true;

            page = DiaryUtils.createCardItem(callback, listView, kind, getItem(position), position);

            // A null page means the card could not be built: the user sees the allocation error,
            // the main activity is closed, and no view is returned.
            if (page == null) {

                DiaryUtils.showMessageDialog(AppState.getInstance().currentActivity, AppState.getInstance().appContext.getString(R.string.error_alloc));

                AppState.getInstance().mainActivity.finish();

                return null;
            }

            // Fresh cards are stored under their key, so later calls for the same key reuse the
            // view.
            switch (kind) {
                case Tage:
                    pageCache.put(key, page);
                    break;
                case Jahre:
                    pageCache.put(key, page);
                    break;
                case Links:
                    pageCache.put(key, page);
                    break;
                case Lesezeichen:
                    pageCache.put(key, page);
                    break;
                case Fehler:
                    AppState.getInstance().errorCache.put(key, page);
                    break;
                case Suchen:
                    pageCache.put(key, page);
                    break;
                case ActivitySuchen:
                    pageCache.put(key, page);
                    break;
            }

            AppState.getInstance().pageLoading = false;
        }

        return page.view;
    }

    public void refresh() {
        listView.invalidateViews();
        notifyDataSetChanged();
    }

    public void refreshViews() {

        // Invalidates and notifies, reapplies the divider height from the current settings, then
        // invalidates once more so the rows redraw with it.
        listView.invalidateViews();
        notifyDataSetChanged();

        applyDividers();

        listView.invalidateViews();
    }
}
