/*
 * Drives a single entry card shown over an activity. It binds the card view to its own copy of a
 * ListGroup, answers the card's entry and attachment callbacks, and routes them to the main,
 * search or popup activity that hosts it. Most actions either rebind the card through viewEntry,
 * which swaps the folder and calls bindFolder, or hand off to the shared AppState singleton, whose
 * cardController and activeDialog fields are cleared when the card closes. An overlay image marks
 * running playback, and hiding it also stops that playback.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import callbacks.CloseListener;
import callbacks.EntryActionListener;

public class EntryCardController implements EntryActionListener, CloseListener {
    public Activity activity;
    /**
     * Entry the card currently shows; it starts as a copy made for this controller and is replaced
     * by viewEntry and editEntry.
     */
    public ListGroup folder;
    private View rootView;
    private ImageView overlay;

    /**
     * overlay clicked
     * @param v view
     */
    private void onOverlayClicked(View v) {
        hideOverlay();
    }

    /**
     * onSelectionChanged interface
     */
    @Override
    public void onSelectionChanged() {
    }

    /**
     * entry updated interface
     * @param entry updated entry
     */
    @Override
    public void onTitleLongPress(ListGroup entry) {
        // The main activity gets the entry first; then this controller is released from AppState
        // and the dialog holding the card is dismissed and nulled, leaving no open card.
        AppState.getInstance().mainActivity.onTitleLongPress(entry);
        AppState.getInstance().cardController = null;
        AppState.getInstance().activeDialog.dismiss();
        AppState.getInstance().activeDialog = null;
    }

    /**
     * onRefreshNeeded
     */
    @Override
    public void onRefreshNeeded() {
    }

    /**
     * entry changed interface
     * @param entry updatedd entry
     */
    @Override
    public void showAllAttachments(ListGroup entry) {
        this.viewEntry(entry);
    }

    /**
     * Entry card interface
     * @param entry clicked entry
     * @param view clicked view
     */
    @Override
    public void showEntryMenu(ListGroup entry, CardView view) {
        DiaryUtils.showActionSheet(entry, this, false);
    }

    /**
     * Select link
     * @param link clicked link
     */
    @Override
    public void onAttachmentLongPress(Item link) {
        // A long press on a pinned attachment unpins it, forwards it to the host activity whose
        // type matches and closes the card; an unpinned one is handled like a plain selection.
        if (link.pinned) {
            link.pinned = false;
            if (activity instanceof ActivityMain) {
                AppState.getInstance().mainActivity.onAttachmentLongPress(link);
            } else if (activity instanceof ActivitySuchen) {
                AppState.getInstance().searchActivity.onAttachmentLongPress(link);
            } else if (activity instanceof ActivityPopup) {
                AppState.getInstance().popupActivity.onAttachmentLongPress(link);
            }
            AppState.getInstance().cardController = null;
            AppState.getInstance().activeDialog.dismiss();
        } else {
            onAttachmentSelected(link);
            return;
        }
    }

    /**
     * refresh entry
     * @param entry updated entry
     */
    public void reloadFolder(ListGroup entry) {
        // The store returns the refreshed group, and that group is what gets shown, not the entry
        // passed in.
        ListGroup defaultGroup = AppState.getInstance().store.refreshItem(this, entry);
        viewEntry(defaultGroup);
    }

    /**
     * bind view
     */
    public void bindFolder() {
        // Rebinds rootView to the current folder; every folder change goes through here so the
        // card matches its data.
        DiaryUtils.bindCardView(this.rootView, this.folder, this, activity.getApplicationContext(), false, true, true);
    }

    /**
     * show overlay
     */
    public void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * set entry
     * @param entry new entry
     */
    @Override
    public void viewEntry(ListGroup entry) {
        // Order matters: folder must be set before bindFolder, which reads it.
        folder = entry;
        bindFolder();
    }

    /**
     * hide overlay
     */
    public void hideOverlay() {
        // Hiding the overlay also stops playback, so a click on the overlay ends playback from the
        // card.
        overlay.setVisibility(View.GONE);
        DiaryUtils.stopPlayback();
    }

    /**
     * run entry
     * @param entry entry to run
     */
    @Override
    public void showBacklinks(ListGroup entry) {
        // Dispatches by the host's runtime type; any other activity type makes this a no-op.
        if (activity instanceof ActivityMain)
            ((ActivityMain) activity).showBacklinks(entry);
        else if (activity instanceof ActivityPopup)
            ((ActivityPopup)activity).showBacklinks(entry);
        else if (activity instanceof ActivitySuchen)
            ((ActivitySuchen)activity).showBacklinks(entry);
    }

    /**
     * dismiss the popup
     */
    public void dismissPopup() {
        AppState.getInstance().dismissPopup();
    }

    /**
     * delete entry
     * @param entry entry to delete
     */
    @Override
    public void confirmDelete(ListGroup entry) {
        DiaryUtils.showDeleteDialog(activity, entry);
    }

    /**
     * Initiate edit
     * @param entry entry to edit
     */
    @Override
    public void editEntry(ListGroup entry) {
        folder = entry;
        // The entry travels through AppState.pendingEntry rather than the intent, and the editor
        // result comes back with the Editor ordinal as request code.
        Intent intent = new Intent(AppState.getInstance().appContext, ActivityEditor.class);
        AppState.getInstance().pendingEntry = entry;
        activity.startActivityForResult(intent, ScreenType.Editor.ordinal());
    }

    /**
     * handle special link
     * @param link link to handle
     */
    @Override
    public void onAttachmentSelected(Item link) {
        // Resolves a link by kind: "T" names a long, "J" an int, "L" a link name, each looked up
        // in the store and shown on this card; any other kind is opened as an attachment. For
        // example kind "T" with name "42" becomes 42L and is passed to findDay.
        String name = link.name;
        if (link.kind.equals("T")) {
            // A non-numeric name throws NumberFormatException here, which this method does not
            // catch; the same holds for parseInt below.
            long timestamp = Long.parseLong(name);
            ListGroup defaultGroup = AppState.getInstance().store.findDay(this, timestamp, false);
            if (defaultGroup != null) {
                viewEntry(defaultGroup);
                return;
            }
        } else if (link.kind.equals("J")) {
            int jumpPosition = Integer.parseInt(name);
            ListGroup defaultGroup = AppState.getInstance().store.findYear(this, jumpPosition, false);
            if (defaultGroup != null) {
                viewEntry(defaultGroup);
                return;
            }
        } else if (link.kind.equals("L")) {
            ListGroup defaultGroup = AppState.getInstance().store.findLink(this, name, false);
            if (defaultGroup != null) {
                viewEntry(defaultGroup);
                return;
            }
        } else {
            // Kinds "A" and "V" first stop current playback and make sure a MediaPlayer exists,
            // creating one only when none is stored.
            if (link.kind.equals("A") || link.kind.equals("V")) {
                DiaryUtils.stopPlayback();
                if (AppState.getInstance().mediaPlayer == null)
                    AppState.getInstance().mediaPlayer = new MediaPlayer();
            }
            DiaryUtils.openAttachment(activity, AppState.getInstance().appContext, link, AppState.getInstance().attachmentView);
            // The main activity is refreshed whatever activity hosts the card, and only kind "A"
            // shows the overlay.
            AppState.getInstance().mainActivity.refreshAll();
            if (link.kind.equals("A"))
                showOverlay();
            return;
        }
        // Reached only when a "T", "J" or "L" lookup returns null.
        DiaryUtils.showErrorToast(AppState.getInstance().appContext.getResources().getString(R.string.action_missing_link), activity);
    }


    /**
     * Constructor
     * @param activity activity to host in
     * @param rootView root view
     * @param group entry to display
     */
    EntryCardController(Activity activity, View rootView, ListGroup group) {
        this.activity = activity;
        // The card keeps a copy of the group, while the first bind uses the passed group itself.
        this.folder = group.copyFor(this);
        this.rootView = rootView;
        DiaryUtils.bindCardView(rootView, group, this, activity.getApplicationContext(), false, true, true);
        overlay = rootView.findViewById(R.id.imgOverlay);
        // The overlay is looked up after binding, and its starting visibility follows AppState's
        // playback state, so a card opened during playback shows it.
        overlay.setOnClickListener(this::onOverlayClicked);
        if (AppState.getInstance().isPlaying())
            showOverlay();
        else
            hideOverlay();
    }

}
