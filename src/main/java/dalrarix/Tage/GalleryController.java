/*
 * Manages a media grid for one entry: it wires the bottom bar buttons and FAB, fills the grid
 * through a DropTarget adapter, and handles selection, deletion, additions and reordering.
 * Selection state lives in the selecting and nothingSelected flags and in each MediaItem's
 * selected field, and updateDeleteState mirrors nothingSelected onto the delete button. Changes
 * set dirty, and saveChanges writes the item order back when selection mode is left. initialize
 * must run before any method that touches adapter, since it creates it. In standalone mode leaving
 * selection finishes the host activity instead of switching the grid back.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import callbacks.CloseListener;
import callbacks.EntryActionListener;

public class GalleryController implements CloseListener {
    private GridView grid;
    private LinearLayout bottomBar;
    private FloatingActionButton fab;
    private ImageView toggleButton;
    private ImageView deleteButton;
    private ImageView addButton;
    private ImageView cameraButton;
    private ImageView selectAllButton;
    private EntryActionListener host;
    private ListGroup folder;

    /**
     * Created by initialize and null before it.
     */
    DropTarget adapter;
    boolean inSelection;
    /**
     * Fixed at construction from the selection flag; when true, toggling selection mode closes the
     * host instead of switching modes.
     */
    boolean standalone;
    /**
     * State last set by select-all; the next select-all press flips it.
     */
    boolean selecting = false;
    boolean nothingSelected = true;
    boolean fromMain;
    boolean populated;
    /**
     * Set by renumberItems and deleteSelected; saveChanges does nothing while it is false.
     */
    boolean dirty = false;

    /**
     * Constructor
     * @param hostIn host
     * @param folderIn group
     * @param gridIn grid
     * @param barIn bottombar
     * @param fabIn FAB
     * @param toggleIn toggle button
     * @param deleteIn delete button
     * @param addIn add button
     * @param selectIn select button
     * @param cameraIn camera button
     * @param selectionIn in selection
     */
    GalleryController(EntryActionListener hostIn, ListGroup folderIn, GridView gridIn, LinearLayout barIn, FloatingActionButton fabIn, ImageView toggleIn, ImageView deleteIn, ImageView addIn, ImageView selectIn, ImageView cameraIn, boolean selectionIn, boolean isMain) {
        host = hostIn;
        // Works on a copy of the group made for the host.
        folder = folderIn.copyFor(hostIn);
        grid = gridIn;
        bottomBar = barIn;
        fab = fabIn;
        toggleButton = toggleIn;
        deleteButton = deleteIn;
        addButton = addIn;
        cameraButton = cameraIn;
        selectAllButton = selectIn;
        inSelection = selectionIn;
        standalone = selectionIn;
        fromMain = isMain;

        fabIn.setOnClickListener(this::onSelectClicked);
        toggleIn.setOnClickListener(this::onDoneClicked);
        deleteIn.setOnClickListener(this::onDeleteClicked);
        addIn.setOnClickListener(this::onAddClicked);
        selectIn.setOnClickListener(this::onSelectAllClicked);
        cameraIn.setOnClickListener(this::onCameraClicked);
        // The FAB is hidden while in selection, when the bottom bar shows instead (see initialize
        // and toggleSelectionMode).
        fabIn.setVisibility(inSelection ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Camera clicked
     * @param view sender
     */
    private void onCameraClicked(View view) {
        try {
            DiaryUtils.startCameraCapture(DiaryUtils.asActivityFromItems(host));
        } catch (IOException x) {
            DiaryUtils.showErrorToast(x.getMessage(), DiaryUtils.asActivityFromItems(host));
        }
    }

    /**
     * Select all clicked
     * @param view sender
     */
    private void onSelectAllClicked(View view) {
        toggleSelectAll();
    }

    /**
     * toggle select all
     */
    private void toggleSelectAll() {
        // Flips selecting and marks every item to match: the first press selects all and enables
        // delete, the second clears all and disables it.
        selecting = !selecting;
        nothingSelected = !selecting;
        for (MediaItem item : adapter.items) {
            item.selected = selecting;
        }
        onSelectionChanged();
        adapter.notifyDataSetChanged();
        grid.invalidateViews();
    }

    /**
     * Open the picker to add media
     */
    private void openPicker() {
        Activity activity = DiaryUtils.asActivityFromItems(host);
        Intent intent = new Intent(activity.getApplicationContext(), ActivityBilderAuswahl.class);
        // The target entry goes through AppState.pendingEntry, and the picker returns with the
        // Auswahl ordinal as request code.
        AppState.getInstance().pendingEntry = folder;
        activity.startActivityForResult(intent, ScreenType.Auswahl.ordinal());
    }

    /**
     * update delete button state/colors
     */
    private void updateDeleteState() {
        // Disabled delete is tinted grau, enabled delete schwarz.
        deleteButton.setEnabled(!nothingSelected);
        DiaryUtils.tintDrawable(deleteButton, androidx.core.content.ContextCompat.getColor(DiaryUtils.asActivityFromItems(host).getApplicationContext(), nothingSelected
                ? R.color.grau
                : R.color.schwarz));
    }

    /**
     * show delete dialog
     */
    private void showDeleteDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DiaryUtils.asActivityFromItems(host));
        builder.setMessage(R.string.confirm_delete);
        builder.setPositiveButton(R.string.loeschen, this::onDeleteConfirmed);
        builder.setNegativeButton(R.string.abbrechen, (dialog, id) -> onDeleteCancelled(dialog, id));

        builder.create();
        builder.show();
    }

    /**
     * delete confirmed
     * @param dialog dialog
     * @param id which button
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteSelected();
    }

    /**
     * delete cancelled
     * @param dialog dialog
     * @param id which button
     */
    private static void onDeleteCancelled(DialogInterface dialog, int id) {
    }

    /**
     * FAB clicked
     * @param view sender
     */
    private void onSelectClicked(View view) {
        toggleSelectionMode();
    }

    /**
     * Done clicked
     * @param view sender
     */
    private void onDoneClicked(View view) {
        toggleSelectionMode();
    }

    /**
     * delete clicked
     * @param view sender
     */
    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    /**
     * Add clicked
     * @param view sender
     */
    private void onAddClicked(View view) {
        openPicker();
    }

    /**
     * dismissed
     */
    @Override
    public void onSelectionChanged() {
        // Recomputes nothingSelected from scratch: it stays true only if no item is selected.
        nothingSelected = true;
        for (MediaItem item : adapter.items)
            if (item.selected)
                nothingSelected = false;
        updateDeleteState();
    }

    @Override
    public void onRefreshNeeded() {
    }

    /**
     * Clear selection
     */
    public void clearSelection() {
        nothingSelected = true;
        for (MediaItem item : adapter.items)
            item.selected = false;
        adapter.notifyDataSetChanged();
        updateDeleteState();
    }

    /**
     * Add a file
     * @param adding file to add
     */
    void addFile(String adding) {
        File file = new File(adding);
        // Paths that do not exist on disk are skipped without notice.
        if (!file.exists())
            return;
        // The new item's position, one past the group's combined size, is provisional;
        // renumberItems reassigns it with the others after the store records the file.
        MediaItem item = new MediaItem(adding, folder.getCombined().size() + 1);
        adapter.items.add(item);
        AppState.getInstance().store.addImage(host, folder, adding);
        renumberItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * restore items
     */
    void restoreItems() {
        // Appends images held in AppState.selectedImages when there are any, then renumbers.
        if (AppState.getInstance().selectedImages != null)
            adapter.items.addAll(AppState.getInstance().selectedImages);
        renumberItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Delete all selected items
     */
    void deleteSelected() {
        ArrayList<MediaItem> toRemove = new ArrayList<>();
        // Persistent items are removed from the folder by path, others by path and position;
        // adapter removal waits for a second loop because changing the list while iterating it
        // would throw.
        for (MediaItem item : adapter.items)
            if (item.selected) {
                toRemove.add(item);
                if (item.persistent)
                    AppState.getInstance().store.removeFromFolder(folder, item.path);
                else
                    AppState.getInstance().store.removeImage(folder, item.path, item.position);
            }
        for (MediaItem item : toRemove)
            adapter.items.remove(item);
        renumberItems();
        adapter.notifyDataSetChanged();
        // Resets selection state and marks the order dirty for saveChanges.
        nothingSelected = true;
        selecting = false;
        dirty = true;
        updateDeleteState();
    }

    /**
     * Populate display
     */
    int initialize() {
        // populated guards against re-entry during the call; it is reset at the end, so a later
        // call rebuilds the adapter.
        if (populated)
            return 0;
        populated = true;

        grid.setNumColumns(DiaryUtils.getColumnCount(DiaryUtils.asActivityFromItems(host)));
        // Bottom bar and main dashboard show opposite each other depending on inSelection, the
        // dashboard only when main has a footer.
        bottomBar.setVisibility(inSelection ? View.VISIBLE : View.GONE);
        if (AppState.getInstance().mainHasFooter) {
            View dash = AppState.getInstance().mainActivity.findViewById(R.id.dashboard_014);
            dash.setVisibility(inSelection ? View.INVISIBLE : View.VISIBLE);
        }

        // create the adapter
        adapter = new DropTarget(host, folder, grid, DiaryUtils.asActivityFromItems(host).getApplicationContext(), standalone, 40);
        adapter.notifyDataSetChanged();
        grid.setAdapter(adapter);
        nothingSelected = true;
        selecting = false;
        updateDeleteState();
        populated = false;
        return 0;
    }

    /**
     * Renumber all items
     */
    void renumberItems() {
        // Positions become 1-based and contiguous in list order: after deleting the second of
        // three items the rest become 1 and 2; every selection is cleared too.
        int position = 1;
        for (MediaItem item : adapter.items) {
            item.position = position;
            item.selected = false;
            position++;
        }
        dirty = true;
    }

    /**
     * Save position changes
     */
    void saveChanges() {
        if (dirty) {
            // When the pending entry is the Favoriten group the order goes to favoritesGroup with
            // no view refresh; otherwise it goes to folder and the host is refreshed, via the main
            // activity and card controller when fromMain is set.
            if (AppState.getInstance().pendingEntry != null && AppState.getInstance().pendingEntry.groupType == ScreenKind.Favoriten) {
                DiaryUtils.applyItemOrder(AppState.getInstance().favoritesGroup, adapter.items);
            } else {
                DiaryUtils.applyItemOrder(folder, adapter.items);
                // Any exception while refreshing is caught and ignored, so the order already
                // written to folder stays.
                try {
                    if (fromMain) {
                        AppState.getInstance().mainActivity.openEntryByName(AppState.getInstance().pendingEntry.getLabel());
                        AppState.getInstance().cardController.reloadFolder(folder);
                    } else {
                        if (host instanceof ActivityMain) {
                            ((ActivityMain)host).openEntryByName(folder.getLabel());
                        } else if (host instanceof ActivityPopup) {
                            ((ActivityPopup)host).onRefreshNeeded();
                        }
                    }
                } catch (Exception ge1) {
                }
            }
        }
    }

    /**
     * Select multiple
     */
    void toggleSelectionMode() {
        // Leaving selection mode saves first, before the mode flag flips.
        if (inSelection)
            saveChanges();
        inSelection = !inSelection;
        // Standalone: the card popup is dismissed when the host is an EntryCardController, then
        // the host activity finishes, with no control toggling.
        if (standalone) {
            if (host instanceof EntryCardController) {
                ((EntryCardController) host).dismissPopup();
            }
            DiaryUtils.asActivityFromItems(host).finish();
        } else {
            nothingSelected = true;
            selecting = false;
            // Otherwise the adapter's mode and the visible controls flip, and
            // AppState.selectionActive publishes the new state.
            adapter.selectionMode = !adapter.selectionMode;
            adapter.notifyDataSetChanged();
            bottomBar.setVisibility(inSelection ? View.VISIBLE : View.GONE);
            fab.setVisibility(inSelection ? View.INVISIBLE : View.VISIBLE);
            AppState.getInstance().selectionActive = inSelection;
            if (AppState.getInstance().mainHasFooter) {
                View dash = AppState.getInstance().mainActivity.findViewById(R.id.dashboard_014);
                dash.setVisibility(inSelection ? View.INVISIBLE : View.VISIBLE);
            }
            // On the Favoriten screen the main activity's empty hint is refreshed.
            if (AppState.getInstance().currentScreen == ScreenKind.Favoriten) {
                AppState.getInstance().mainActivity.updateEmptyHint();
            }
        }
    }
}
