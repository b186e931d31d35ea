/*
 * An Android activity that edits one diary entry (a day, a year or a link group) that it receives
 * through AppState.pendingEntry. onCreate strips highlight markers from the entry text, puts the
 * text into the editor and wires the toolbar buttons. The handlers either open other activities
 * with startActivityForResult or switch among the editor panel, the reference-edit panel and the
 * link-search panel. onActivityResult inserts the returned media or links into the store, reloads
 * the entry and redraws the thumbnail strip and link chips. The flags editMode and searchMode
 * record which panel is showing and steer onBackPressed, and saveEntry writes the text back by
 * groupType and finishes.
 */
package dalrarix.Tage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callbacks.EditorListener;
import callbacks.EntryActionListener;
import callbacks.RefreshListener;

public class ActivityEditor extends AppCompatActivity
    implements EntryActionListener, EditorListener, RefreshListener {

    /**
     * The entry being edited. reloadEntry and onActivityResult replace it with the copy the store
     * returns after each change, so code must read this field again rather than keep an older
     * reference.
     */
    private ListGroup entry;
    private EditText textEditor;
    /**
     * mediaPanelCollapsed mirrors the thumbnail box state. editMode is true while the reference
     * editor is shown, and searchMode is true while the link-search list is shown. onBackPressed
     * tests searchMode before editMode.
     */
    private boolean mediaPanelCollapsed, editMode, searchMode;
    /**
     * Guard for applyInputMode. showReferenceEditor resets it to false each time it builds a new
     * adapter, so the soft-input mode is applied once per reference view.
     */
    boolean inputModeApplied = false;
    /**
     * Set only by a successful link-edit result and null until then. saveEntry passes both to
     * saveLink and checks linkTitle for null before relabeling the pending entry.
     */
    private String linkTitle, linkUrl;
    /**
     * The entry's stored relations plus, for link groups, the group's own link item.
     * loadEntryItems rebuilds it on each call, and both search paths hand it to listUnlinkedLinks.
     */
    List linkItems;

    EditItemAdapter mediaAdapter;
    /**
     * Raw result of listUnlinkedLinks from onPickLinksClick. searchEntries declares its own local
     * list of the same name and does not touch this field.
     */
    List searchResults;

    /**
     * Holds the most recent listener built by createImageListener. Each thumbnail overwrites it.
     */
    private RequestListener<Drawable> imageListener;

    /**
     * Adapter of the link-search list. confirmSelection reads the starred flags of its items, and
     * onBackPressed reads its checkedCount.
     */
    SelectableItemAdapter linkAdapter;
    ListView listView;

    /**
     * Kind code passed to insertReference when an audio or video pick returns. pickAudio sets it
     * to "A" and pickFile sets it to "B".
     */
    String pendingKind;

    /**
     * Leaves the reference editor: restores the bottom panel and button row, hides both media
     * panels, clears editMode, re-enables and re-tints the mode buttons, and puts focus back on
     * the text field.
     */
    private void showEditorPanel() {
        findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.addmediapanel).setVisibility(View.INVISIBLE);
        findViewById(R.id.mediapanel).setVisibility(View.INVISIBLE);

        editMode = false;

        setButtonsEnabled(true, R.color.colorPrimaryDark);

        findViewById(R.id.editor).requestFocus();
    }

    /**
     * Leaves the link-search list: hides the link panel, shows the toolbar and buttons again and
     * clears searchMode.
     */
    private void showMainPanel() {
        findViewById(R.id.linkpanel).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        setButtonsEnabled(true, R.color.colorPrimaryDark);
        searchMode = false;
    }

    /**
     * Copies the editor text into the entry, writes it through the store method that matches
     * groupType, hides the keyboard, publishes the entry as AppState.savedEntry and finishes. Each
     * store call receives a fresh timestamp key as its last argument. Save, done, back and
     * onFinish all end up here.
     */
    private void saveEntry() {

        entry.text = textEditor.getText().toString();
        entry.text = textEditor.getText().toString();
        resetPendingState();

        switch (entry.groupType) {
            case Tage:
                AppState.getInstance().store.updateDay(entry.date, entry.text, entry.bookmarked, entry.viewMode, entry.selectionMode,
                    DiaryUtils.currentTimestampKey());
                break;
            case Jahre:
                AppState.getInstance().store.updateYear(entry.year, entry.text, entry.bookmarked, entry.viewMode, entry.selectionMode,
                    DiaryUtils.currentTimestampKey());
                break;
            case Links:
                AppState.getInstance().store.saveLink(entry.link, linkTitle, linkUrl, entry.text, entry.bookmarked, entry.viewMode,
                    entry.selectionMode, DiaryUtils.currentTimestampKey());
                // With no pending entry, the edited entry itself becomes the pending one, so the
                // assignments below change this entry.
                if (AppState.getInstance().pendingEntry == null)
                    AppState.getInstance().pendingEntry = entry;
                AppState.getInstance().pendingEntry.loaded = false;
                AppState.getInstance().pendingEntry.link = entry.link;

                // A changed title renames the group for the calling screen. For example, with link
                // "Berlin" and a new title "Berlin Mitte", the label becomes "Berlin", loaded
                // becomes true and link becomes "Berlin Mitte". When there is no new title, loaded
                // stays false and link keeps the old name.
                if (linkTitle != null && !linkTitle.equals(entry.link)) {
                    AppState.getInstance().pendingEntry.label = entry.link;
                    AppState.getInstance().pendingEntry.loaded = true;
                    AppState.getInstance().pendingEntry.link = linkTitle;
                }

                break;
        }

        hideKeyboard();
        AppState.getInstance().savedEntry = entry;
        AppState.getInstance().linkAction = AppState.LinkAction.Nix;
        finish();
    }

    /**
     * Tastatur ausblenden
     *
     */
    private void hideKeyboard() {
        // Uses the editor's window token, so it works no matter which view currently has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
    }

    /**
     * Verknüpfungen zu Medien laden
     *
     */
    private void loadEntryItems() {
        // Replaces linkItems with the relations the store loads for the entry on every call.
        linkItems = AppState.getInstance().store.loadRelations(entry);
        switch (entry.groupType) {
            case Links:
                // Eigenen Link links hinzufügen
                linkItems.add(AppState.getInstance().store.findLinkItem(entry.link));
                break;
        }
    }

    /**
     * Replaces every relation of the entry: it deletes them all and then reinserts each adapter
     * item in adapter order with order 0, so removals and caption edits made in EditItemAdapter
     * take effect. showEditorPanel runs first, and reloadEntry then fetches the stored result and
     * redraws the chips.
     */
    private void saveNewMedia() {
        showEditorPanel();
        AppState.getInstance().store.deleteEntryRelations(entry);
        for (Item info : (List<Item>) mediaAdapter.items) {
            AppState.getInstance().store.insertReference(entry, info.name, info.caption, info.kind, 0);
        }

        reloadEntry();
    }

    /**
     * Switches to reference editing. It reloads the entry first so the adapter is built on
     * sortedItems that already contain the references callers have just inserted. It then shows
     * the media panels, hides the keyboard, sets editMode and greys out the mode buttons.
     */
    private void showReferenceEditor() {
        showExpandedPanel();
        findViewById(R.id.bottomPanel).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
        findViewById(R.id.addmediapanel).setVisibility(View.VISIBLE);
        findViewById(R.id.mediapanel).setVisibility(View.VISIBLE);
        hideKeyboard();

        reloadEntry();
        ListView listLinks = findViewById(R.id.linksearch);
        listLinks.requestLayout();
        // Reset before the new adapter is attached, so applyInputMode can run again for this view.
        inputModeApplied = false;
        mediaAdapter = new EditItemAdapter(this, entry.sortedItems(), entry);
        listLinks.setAdapter(mediaAdapter);

        ((Button) findViewById(R.id.btnSaveMedia)).setOnClickListener(this::onSaveNewMediaClick);

        findViewById(R.id.addmediapanel).setVisibility(View.VISIBLE);

        editMode = true;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setButtonsEnabled(false, R.color.grey40);
    }

    /**
     * Records video into a new mp4 file in the Movies directory, kept in AppState.tempFile and
     * exposed to the camera app through FileProvider under the authority "Tage". It returns
     * silently when permission is missing, the file or URI is null, or no app can handle the
     * intent. The result arrives with the VideoMachen request code.
     */
    private void captureVideo() {

        if (!DiaryUtils.hasMediaPermission(this)) {
            return;
        }

        Intent videoPictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Create the File where the video should go
        AppState.getInstance().tempFile = DiaryUtils.createPhotoFile(Environment.DIRECTORY_MOVIES, "mp4");
        // Continue only if the File was successfully created
        if (AppState.getInstance().tempFile != null) {
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                    "Tage", AppState.getInstance().tempFile);

            if (photoURI != null) {
                videoPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                videoPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                if (videoPictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(videoPictureIntent, ScreenType.VideoMachen.ordinal());
                }
            }
        }
    }



    /**
     * Flips the thumbnail box between expanded and collapsed based on mediaPanelCollapsed.
     */
    private void toggleMediaPanel() {

        if (mediaPanelCollapsed)
            showExpandedPanel();
        else
            hideExpandedPanel();

    }

    /**
     * Shows the thumbnail box and label and switches the toggle icon to the down arrow.
     * refreshThumbnails, showReferenceEditor and onPostCreate call it.
     */
    private void showExpandedPanel() {

        View mediaBox = findViewById(R.id.mediaBox);
        View mediaLabel = findViewById(R.id.mediaLabel);
        ImageView pictures = findViewById(R.id.imgToggleMedia);

        mediaBox.setVisibility(View.VISIBLE);
        mediaLabel.setVisibility(View.VISIBLE);
        pictures.setImageDrawable(AppState.getInstance().appContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp));
        mediaPanelCollapsed = false;

    }

    /**
     * Hides the box and label with GONE so they take no space, and shows the photo icon as the
     * expand hint.
     */
    private void hideExpandedPanel() {

        View mediaBox = findViewById(R.id.mediaBox);
        View mediaLabel = findViewById(R.id.mediaLabel);
        ImageView pictures = findViewById(R.id.imgToggleMedia);

        mediaBox.setVisibility(View.GONE);
        mediaLabel.setVisibility(View.GONE);
        pictures.setImageDrawable(AppState.getInstance().appContext.getResources().getDrawable(R.drawable.ic_photo_white_24dp));
        mediaPanelCollapsed = true;

    }

    /**
     * Thumbnail-View aktualisieren
     *
     */
    private void refreshThumbnails() {

        final LinearLayout mediapanel = findViewById(R.id.thumbnailList);
        final HorizontalScrollView scroll = findViewById(R.id.thumbledeiste);
        TextView noMedia = findViewById(R.id.txtNoMedia);

        if (entry.getCombined().size() == 0) {
            // Keine Thumbnailliste
            scroll.setVisibility(View.GONE);
            noMedia.setVisibility(View.VISIBLE);

            return;
        }

        // Thumbnailliste
        noMedia.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);

        // Bisherige Einträge entfernen
        mediapanel.removeAllViews();

        final LayoutInflater inflater = getLayoutInflater();

        for (final MediaItem combinedItem : (List<MediaItem>) entry.getCombined()) {

            final View viewCell = inflater.inflate(R.layout.bildliste_element, null);

            mediapanel.addView(viewCell);

            // Thumbnail
            final ImageView image = viewCell.findViewById(R.id.imgThumbnail);
            image.setClickable(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams layIm = (RelativeLayout.LayoutParams) image.getLayoutParams();
            layIm.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.thumbnail_margin_right), 0);
            // Widths and heights here are raw pixels, not dp: 180x160 for the image and 190x160
            // for the title box.
            layIm.width = 180;
            layIm.height = 160;
            image.setLayoutParams(layIm);

            // Fav-Icon
            final ImageView imgFavorite = viewCell.findViewById(R.id.imgFavorite);
            // Only persistent items keep the favorite mark, and it is centered over the thumbnail.
            if (!combinedItem.persistent)
                imgFavorite.setVisibility(View.INVISIBLE);
            else {
                RelativeLayout.LayoutParams relFavorite = (RelativeLayout.LayoutParams) imgFavorite.getLayoutParams();
                relFavorite.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                imgFavorite.setLayoutParams(relFavorite);

            }

            // Beschriftungsfeld
            final RelativeLayout boxTitle = viewCell.findViewById(R.id.boxTitle);
            LinearLayout.LayoutParams layParam = (LinearLayout.LayoutParams) boxTitle.getLayoutParams();
            layParam.width = 190;
            layParam.height = 160;
            boxTitle.setLayoutParams(layParam);

            image.setOnClickListener(ActivityEditor.this::onThumbnailClick);

            final Runnable loadImage = () -> setPlaceholderImage(image);

            File check = new File(combinedItem.path);

            if (!check.exists()) {

                DiaryUtils.loadThumbnail(image, combinedItem, null, imgFavorite, 0);
            } else {

                Glide.with(this).load("file://" + combinedItem.path).centerCrop().listener(createImageListener(combinedItem, null, image, imgFavorite)).into(image);

            }

        }

        showExpandedPanel();

    }

    /**
     * Listener, der bei einem Ladefehler das Vorschaubild verzögert erneut lädt
     *
     * @param combinedItem    Medienelement
     * @param favoritePicture Vormerkungsmarkierer
     */
    private RequestListener<Drawable> createImageListener(final MediaItem combinedItem, final TextView title, final ImageView image, final ImageView favoritePicture) {

        final Runnable loadImage = () -> loadThumbnail(image, combinedItem, title, favoritePicture);

        imageListener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(
                GlideException e, Object model,
                Target<Drawable> target, boolean isFirstResource) {

                new Handler().postDelayed(loadImage, 111);


                return false;
            }

            @Override
            public boolean onResourceReady(
                Drawable resource, Object model,
                Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                return false;
            }

        };

        return imageListener;

    }


    /*
     * Callbacks
     */
    private void onThumbnailClick(View v) {
        openPictureList();
    }

    private void setPlaceholderImage(final ImageView image) {

        image.setImageDrawable(getResources().getDrawable(R.drawable.photo));

    }

    private void onReferenceChipClick(View v) {
        showReferenceEditor();
    }

    private void onSaveNewMediaClick(View v) {
        saveNewMedia();
    }

    private void onEditLinkClick(View v) {
        openLinkEditor();
    }

    /**
     * Converts the listener back to its activity for the camera start. An IOException is reported
     * only as a toast.
     */
    private void onTakePhotoClick(EntryActionListener activity, View v) {
        try {
            DiaryUtils.startCameraCapture(DiaryUtils.asActivityFromItems(activity));
        }
        catch (IOException e) {
            DiaryUtils.showErrorToast(e.getMessage(), this);
        }
    }

    private void onDatePickClick(View v) {
        showDatePicker();
    }

    private void onDeleteClick(View v) {
        confirmDeleteEntry();
    }

    private void onYearPickerClick(View v) {
        openYearPicker();
    }

    private void onOpenMapClick(View v) {
        openMapOrWeb(false);
    }

    /**
     * Picks a file on long press only when the fileShortcut setting is on. It returns false, so
     * the long press is not reported as consumed.
     */
    private boolean onPickFileLongClick(View v) {
        if (AppState.getInstance().fileShortcut) pickFile();
        return false;
    }

    private void onOpenWebClick(View v) {
        openMapOrWeb(true);
    }

    private void onPickFileClick(View v) {
        pickFile();
    }

    private void onToggleMediaClick(View v) {
        toggleMediaPanel();
    }

    /**
     * The title text opens the link editor only for link groups; for days and years a tap does
     * nothing.
     */
    private void onLinkTextClick(View v) {
        if (entry.groupType == ScreenKind.Links)
            openLinkEditor();
    }

    private void onSaveClick(View v) {
        saveEntry();
    }

    private void onDoneClick(View v) {
        saveEntry();
    }

    private void onCardSettingsClick(EntryActionListener activity, View v) {
        DiaryUtils.showCardSettings(activity, entry);
    }

    private void onSearchClick(View v) {
        searchEntries(true);
    }

    @Override
    public void onFinish() {
        saveEntry();
        finish();
    }

    @Override
    public void onTap() {
        // no-op
    }

    /**
     * Hands the entry over through AppState.pendingEntry and passes the "NurEditor" extra. The
     * BildHinzufuegen result reloads the entry and redraws the thumbnails.
     */
    private void openPictureList() {
        Intent intent = new Intent(getApplicationContext(), ActivityBilderListeUndEditor.class);
        intent.putExtra("NurEditor", "1");
        AppState.getInstance().pendingEntry = entry;
        startActivityForResult(intent, ScreenType.BildHinzufuegen.ordinal());
    }


    /**
     * This callback and the following overridden entry callbacks up to onAttachmentSelected do
     * nothing in the editor.
     */
    @Override
    public void showAllAttachments(ListGroup entry) {
        // no-op
    }

    @Override
    public void showBacklinks(ListGroup entry) {
        // no-op
    }

    @Override
    public void confirmDelete(ListGroup entry) {
        // no-op
    }

    @Override
    public void onTitleLongPress(ListGroup entry) {
        // no-op
    }

    @Override
    public void viewEntry(ListGroup entry) {
        // no-op
    }

    @Override
    public void editEntry(ListGroup entry) {
        // no-op
    }

    @Override
    public void showEntryMenu(ListGroup entry, CardView cardView) {
        // no-op
    }

    @Override
    public void onAttachmentLongPress(Item item) {
        // no-op
    }

    @Override
    public void onAttachmentSelected(Item item) {
        // Any selected attachment opens the reference editor; the item itself is not used.
        showReferenceEditor();
    }

    private void onPickAudioClick(View v) {
        pickAudio();
    }

    /**
     * Offers every unlinked link with nothing preselected, so the save button starts disabled. The
     * adapter gets a separate list, so changes it makes leave searchResults unchanged.
     */
    private void onPickLinksClick(View v) {
        loadEntryItems();
        searchResults = AppState.getInstance().store.listUnlinkedLinks(linkItems, false);

        List dupList = new ArrayList<>(searchResults);
        showSearchResults(dupList, false);
    }

    private void onCaptureVideoClick(View v) {
        captureVideo();
    }

    private void onPickGalleryClick(View v) {
        openImageGallery();
    }

    /**
     * The retry path passes R.string.stub as the last argument, where refreshThumbnails passes 0
     * for missing files.
     */
    private static void loadThumbnail(ImageView imageView, MediaItem item, TextView labelView, ImageView iconView) {
        DiaryUtils.loadThumbnail(imageView, item, labelView, iconView, R.string.stub);
    }


    /**
     * Returns to the main panel and adds a link reference for each starred item in the search
     * list. The entry is reloaded and the reference editor opened only when at least one reference
     * was added.
     */
    void confirmSelection() {
        // Vereinigungsmenge (verlinkte und neue) bilden
        showMainPanel();

        boolean reload = false;

        for (Item searchLink : (List<Item>) linkAdapter.items) {
            if (searchLink.starred) {
                AppState.getInstance().store.addLinkReference(entry, searchLink.name);
                reload = true;
            }
        }

        if (reload) {
            reloadEntry();
            showReferenceEditor();
        }

    }

    /**
     * Auswahl bestätigen
     *
     * @param view Ansicht

     */

    private void onConfirmSelectionClick(View view) {
        confirmSelection();
    }

    /**
     * Back first unwinds the panels. In search mode with checked items, it reruns
     * searchEntries(false), which rebuilds the list from text matches with nothing starred, and
     * disables save; a second back with nothing checked leaves search. In edit mode it returns to
     * the editor. Only from the main view does it save and close.
     */
    @Override
    public void onBackPressed() {

        if (searchMode) {
            if (linkAdapter.checkedCount > 0) {
                searchEntries(false);
                findViewById(R.id.btnSaveLinks).setEnabled(false);
                findViewById(R.id.btnSaveLinks).setBackgroundColor(getResources().getColor(R.color.grey40));
                return;
            }
            showMainPanel();
            return;
        }

        if (editMode) {
            showEditorPanel();
            return;
        }

        saveEntry();
        AppState.getInstance().linkAction = AppState.LinkAction.Nix;
        super.onBackPressed();

    }

    /**
     * Year-picker result. The popup is dismissed and the number is stored as both name and caption
     * with kind "J"; for example 1989 becomes name "1989" and caption "1989".
     */
    @Override
    public void onNumberPicked(int value) {

        AppState.getInstance().popupDialog.dismiss();
        AppState.getInstance().store.insertReference(entry, "" + value, "" + value, "J", 0);
        showReferenceEditor();

    }

    /**
     * Shows the date picker in a bottom sheet whose button passes the sheet and picker on to
     * onDateSet.
     */
    private void showDatePicker() {

        SheetHolder sheet = DiaryUtils.createBottomSheet(this, R.layout.bottomsheetdatepicker);

        final DatePicker picker = sheet.view.findViewById(R.id.datePicker);

        Button btnAnfuegen = sheet.view.findViewById(R.id.btnDatePick);
        btnAnfuegen.setOnClickListener(v -> onDateSet(sheet, picker, v));

        sheet.sheet.show();

    }

    /**
     * Datum gewählt
     *
     * @param spannerDate Bottom-Sheet
     * @param datePicker  Datumsspanner
     * @param pickDate    Button
     */

    private void onDateSet(SheetHolder spannerDate, DatePicker datePicker, View pickDate) {

        spannerDate.sheet.dismiss();

        Long varFotodatum = DiaryUtils.makeDateKey(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        AppState.getInstance().store.insertReference(entry, "" + varFotodatum.longValue(), DiaryUtils.formatDate(varFotodatum), "T", 0);
        showReferenceEditor();
    }

    private void resetPendingState() {
    }

    /**
     * Wraps the selected text in an opening and closing tag and rewrites the whole field. min and
     * max handle selections made backwards. The cursor moves past the closing tag, which adds 2 *
     * tag length + 5 characters. For example, "hello world" with "world" selected (6 to 11) and
     * tag "b" becomes "hello <b>world</b>", with the cursor at 11 + 2 + 5 = 18, the end of the
     * text.
     */
    private void wrapSelectionWithTag(String tag) {

        if (!textEditor.hasSelection())
            return;

        int startIndex = Math.min(textEditor.getSelectionStart(), textEditor.getSelectionEnd());
        int endIndex = Math.max(textEditor.getSelectionStart(), textEditor.getSelectionEnd());

        String text = textEditor.getText().toString();
        String part = text.substring(startIndex, endIndex);

        String replace = "<" + tag + ">" + part + "</" + tag + ">";
        // Nur die Auswahl selbst umschließen
        String whole = text.substring(0, startIndex) + replace + text.substring(endIndex);

        textEditor.setText(whole);
        textEditor.setSelection(endIndex + 2 * tag.length() + 5);

    }


    /**
     * Each public Format handler takes the clicked view and wraps the current selection in one
     * fixed tag; without a selection nothing changes.
     */
    public void FormatBig(View v) {
        wrapSelectionWithTag("big");
    }

    public void FormatSmall(View v) {
        wrapSelectionWithTag("small");
    }

    public void FormatFett(View v) {
        wrapSelectionWithTag("b");
    }

    public void FormatKursiv(View v) {
        wrapSelectionWithTag("i");
    }

    public void FormatUnder(View v) {
        wrapSelectionWithTag("u");
    }

    public void FormatH1(View v) {
        wrapSelectionWithTag("h1");
    }

    public void FormatH2(View v) {
        wrapSelectionWithTag("h5");
    }

    public void FormatStrike(View v) {
        wrapSelectionWithTag("strike");
    }

    /**
     * Hands the entry over through AppState.pendingEntry. On return, onActivityResult checks
     * AppState flags to decide whether to start the camera or a video capture before redrawing
     * thumbnails.
     */
    private void openImageGallery() {
        Intent intent = new Intent(getApplicationContext(), ActivityBilderAuswahl.class);
        AppState.getInstance().pendingEntry = entry;
        startActivityForResult(intent, ScreenType.AuswahlFotoVideo.ordinal());
    }

    /**
     * Sets the header to the entry title, or to displayName for link groups, and redraws the link
     * chips.
     */
    private void refreshHeader() {

        TextView txtQuelle = findViewById(R.id.txtQuelle);
        txtQuelle.setText(entry.title);

        if (entry.groupType == ScreenKind.Links)
            txtQuelle.setText(entry.displayName);

        refreshLinkList();
    }

    /**
     * Hides the keyboard before showing the year picker, with 0 as its second argument.
     */
    private void openYearPicker() {
        hideKeyboard();
        DiaryUtils.showYearPicker(this, 0);
    }

    /**
     * Modusbuttons aktivieren/deaktivieren und einfärben
     *
     */

    private void setButtonsEnabled(boolean enable, int color) {

        findViewById(R.id.txtQuelle).setEnabled(enable);
        findViewById(R.id.btnSave).setEnabled(enable);
        findViewById(R.id.btnRemoveLink).setEnabled(enable);
        findViewById(R.id.imgToggleMedia).setEnabled(enable);
        findViewById(R.id.btnShare).setEnabled(enable);
        findViewById(R.id.btnDone).setEnabled(enable);
        findViewById(R.id.btnEditLink).setEnabled(enable);

        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.btnSave), ContextCompat.getColor(getApplicationContext(), color));
        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.btnRemoveLink), ContextCompat.getColor(getApplicationContext(), color));
        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.imgToggleMedia), ContextCompat.getColor(getApplicationContext(), color));
        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.btnDone), ContextCompat.getColor(getApplicationContext(), color));
        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.btnShare), ContextCompat.getColor(getApplicationContext(), color));
        DiaryUtils.tintDrawable((ImageView) findViewById(R.id.btnEditLink), ContextCompat.getColor(getApplicationContext(), color));

    }

    /**
     * Marks the pending action as LinkBearbeiten. The LinkEditieren result then reads the new
     * title and URL from AppState.selection.
     */
    private void openLinkEditor() {
        AppState.getInstance().pendingEntry = entry;
        AppState.getInstance().linkAction = AppState.LinkAction.LinkBearbeiten;
        startActivityForResult(new Intent(getApplicationContext(), ActivityNeuerEintrag.class), ScreenType.LinkEditieren.ordinal());
    }

    /**
     * Finds unlinked links whose caption or name occurs as a whole word in the lowercased text,
     * using quoted patterns between \b boundaries. For example, name "Berlin" matches "met in
     * Berlin today" but not "Berliner", since \b needs a non-word character after "n". Hits get
     * starred set to edit. With no hits a toast appears and the current panel stays as it is.
     */
    private void searchEntries(boolean edit) {

        loadEntryItems();

        String entryText = textEditor.getText().toString().toLowerCase();

        boolean foundLink = false;
        List searchResults = AppState.getInstance().store.listUnlinkedLinks(linkItems, false);
        List listSearch = new ArrayList();

        for (Item searchLink : (List<Item>) searchResults) {

            final String regexAlias = "\\b" + Pattern.quote(searchLink.caption.toLowerCase()) + "\\b";
            final String regexTitle = "\\b" + Pattern.quote(searchLink.name.toLowerCase()) + "\\b";

            final Pattern pattAlias = Pattern.compile(regexAlias, Pattern.CASE_INSENSITIVE);
            final Pattern pattTitle = Pattern.compile(regexTitle, Pattern.CASE_INSENSITIVE);

            final Matcher mAlias = pattAlias.matcher(entryText);
            final Matcher mTitle = pattTitle.matcher(entryText);

            if (mAlias.find() || mTitle.find()) {

                searchLink.starred = edit;
                listSearch.add(searchLink);

                foundLink = true;

            }

        }

        if (foundLink)
            showSearchResults(listSearch, edit);
        else
            DiaryUtils.showErrorToast(getString(R.string.keine_treffer), this);

    }

    /**
     * Enters search mode: hides the toolbar and buttons, disables the mode buttons and shows the
     * link panel with a new adapter. The save button starts enabled in the primary color only when
     * selectAll is true.
     */
    private void showSearchResults(List linkList, boolean selectAll) {

        searchMode = true;

        findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttons).setVisibility(View.GONE);
        setButtonsEnabled(false, R.color.grey40);

        hideKeyboard();

        loadEntryItems();

        listView = findViewById(R.id.linklist);

        // Speichern
        Button btnSave = findViewById(R.id.btnSaveLinks);
        btnSave.setOnClickListener(this::onConfirmSelectionClick);
        btnSave.setBackgroundColor(selectAll ? getResources().getColor(R.color.colorPrimaryDark) : getResources().getColor(R.color.grey40));
        btnSave.setEnabled(selectAll);
        btnSave.setText(getString(R.string.importfile));

        linkAdapter = new SelectableItemAdapter(getApplicationContext(), linkList, false, selectAll, this);
        listView.setAdapter(linkAdapter);

        findViewById(R.id.linkpanel).setVisibility(View.VISIBLE);

    }

    /**
     * Rebuilds the chip row from entry.sortedItems(). The empty check counts every item, but items
     * without a name or caption get no chip, so the row can be visible and still hold no chips.
     */
    private void refreshLinkList() {

        final HorizontalScrollView viewList = findViewById(R.id.linkleiste);
        TextView txtNoLinks = findViewById(R.id.txtKeineVerlinkungen);

        if (entry.sortedItems().size() == 0) {
            // Keine Verlinkungen
            viewList.setVisibility(View.GONE);
            txtNoLinks.setVisibility(View.VISIBLE);

            return;
        }

        // Verlinkungsliste
        txtNoLinks.setVisibility(View.GONE);
        viewList.setVisibility(View.VISIBLE);

        LinearLayout panel = findViewById(R.id.linkContainer);

        // Bisherige Einträge entfernen
        panel.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        // Verlinkungsbereich
        for (Item currentItem : (List<Item>) entry.sortedItems()) {
            if (currentItem.name == null || currentItem.caption == null)
                continue;

            LinearLayout viewCell = (LinearLayout) inflater.inflate(R.layout.editor_link_edit_element, null, false);

            TextView txtCell = viewCell.findViewById(R.id.chipbutton);
            // For kinds "B", "A" and "V" (file, audio and video as inserted elsewhere in this
            // class), the caption is shown without its path and extension.
            txtCell.setText("BAV".contains(currentItem.kind) ? DiaryUtils.stripPathAndExt(currentItem.caption) : currentItem.caption);
            txtCell.setTag(currentItem);

            final ImageView imgMedia = viewCell.findViewById(R.id.search_picture);
            DiaryUtils.setIconForType(currentItem, imgMedia, false);

            // Chip color shows whether DiaryUtils can find the attachment. Each chip opens the
            // reference editor no matter which item its tag holds.
            if (!DiaryUtils.isAttachmentAvailable(this, currentItem))
                txtCell.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.linkUnavailable));
            else
                txtCell.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.linkAvailable));

            txtCell.setOnClickListener(this::onReferenceChipClick);

            panel.addView(viewCell);

        }

    }


    /**
     * Replaces the entry with the store's current copy and redraws only the chips; callers that
     * need the thumbnails redrawn call refreshThumbnails themselves.
     */
    private void reloadEntry() {

        entry = AppState.getInstance().store.refreshItem(this, entry);

        refreshLinkList();

    }

    /**
     * Sets the deleteRequested flag in AppState before showing the delete dialog for this entry.
     * The share button is wired here in onCreate.
     */
    private void confirmDeleteEntry() {
        AppState.getInstance().deleteRequested = true;
        DiaryUtils.showDeleteDialog(this, entry);
    }

    // Eingabemodus nur einmal je Medienansicht setzen
    public void applyInputMode() {
        // After the mode is set, the add-media panel is laid out again so the resize takes effect.
        if (inputModeApplied)
            return;
        inputModeApplied = true;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        findViewById(R.id.addmediapanel).requestLayout();
    }

    /**
     * Styles the save button the same way showSearchResults does, so enabled and disabled states
     * look the same from both paths.
     */
    void setSaveLinksEnabled(boolean enabled) {
        Button btnSave = findViewById(R.id.btnSaveLinks);
        btnSave.setEnabled(enabled);
        btnSave.setText(getString(R.string.importfile));
        btnSave.setBackgroundColor(enabled ? getResources().getColor(R.color.colorPrimaryDark) : getResources().getColor(R.color.grey40));
    }


    /**
     * Prepares the shared file chooser for audio: it sets pendingKind to "A", the extension
     * filter, the parsed extension list and the media kind, then waits for the AuswahlAudio
     * result.
     */
    private void pickAudio() {
        pendingKind = "A";
        AppState.getInstance().extensionFilter = AppState.getInstance().settings.audioTypes;
        AppState.getInstance().extensions = DiaryUtils.parseExtensionList();
        AppState.getInstance().mediaKind = AppState.MediaKind.Audios;

        Intent intent = new Intent(getApplicationContext(), ActivityDateiauswahl.class);
        startActivityForResult(intent, ScreenType.AuswahlAudio.ordinal());
    }

    /**
     * The chosen linkAction must survive until the NeueMapOderAdresse result, where it decides
     * whether the new link is stored as "W" or "M".
     */
    private void openMapOrWeb(boolean isWeb) {
        AppState.getInstance().linkAction = isWeb ? AppState.LinkAction.Web : AppState.LinkAction.Map;
        startActivityForResult(new Intent(getApplicationContext(), ActivityNeuerEintrag.class), ScreenType.NeueMapOderAdresse.ordinal());
    }

    /**
     * Same chooser setup as pickAudio, but for files; its result is handled by the AuswahlDatei
     * branch.
     */
    private void pickFile() {
        pendingKind = "B";
        AppState.getInstance().extensionFilter = AppState.getInstance().settings.fileTypes;
        AppState.getInstance().extensions = DiaryUtils.parseExtensionList();
        AppState.getInstance().mediaKind = AppState.MediaKind.Dateien;

        Intent intent = new Intent(getApplicationContext(), ActivityDateiauswahl.class);
        startActivityForResult(intent, ScreenType.AuswahlDatei.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        DiaryDatabase db = AppState.getInstance().store;


        // Link editieren
        if (requestCode == ScreenType.LinkEditieren.ordinal() && resultCode == RESULT_OK) {

            linkTitle = AppState.getInstance().selection.title;
            linkUrl = AppState.getInstance().selection.url;

            TextView txtQuelle = findViewById(R.id.txtQuelle);
            txtQuelle.setText(linkTitle.equals(linkUrl) ? linkTitle : linkTitle + " (" + linkUrl + ")");

            AppState.getInstance().linkAction = AppState.LinkAction.Nix;

            return;

        } else if (requestCode == ScreenType.LinkEditieren.ordinal()) {
            AppState.getInstance().linkAction = AppState.LinkAction.Nix;
            return;
        }

        // Datei
        if (requestCode == ScreenType.AuswahlDatei.ordinal() && resultCode == RESULT_OK) {
            // Automatisches Einfügen der Beschriftungstexte
            for (MediaItem info : (List<MediaItem>) AppState.getInstance().pickedMedia) {
                db.insertReference(entry, info.path, DiaryUtils.fileBaseName(info.path), "B", 0);
            }

            showReferenceEditor();
        }

        // Audio
        if ((requestCode == ScreenType.AuswahlAudio.ordinal() || requestCode == ScreenType.AuswahlVideo.ordinal()) && resultCode == RESULT_OK) {
            // Video picks are numbered from the current media count upward, so 2 existing items
            // and 3 picks give orders 2, 3 and 4; audio picks all get order 0. Videos redraw the
            // thumbnails, audio opens the reference editor.
            int mediaOrder = 0;

            if (requestCode == ScreenType.AuswahlVideo.ordinal())
                mediaOrder = entry.getCombined().size();

            for (MediaItem info : (List<MediaItem>) AppState.getInstance().pickedMedia) {
                db.insertReference(entry, info.path, DiaryUtils.fileBaseName(info.path), pendingKind, (requestCode == ScreenType.AuswahlVideo.ordinal() ? mediaOrder++ : 0));
            }

            if (requestCode == ScreenType.AuswahlVideo.ordinal()) {
                entry = db.refreshItem(this, entry);
                refreshThumbnails();
            } else
                showReferenceEditor();

        }

        // Verweis (Web, Maps)
        if (requestCode == ScreenType.NeueMapOderAdresse.ordinal() && resultCode == RESULT_OK) {

            // The kind is read before linkAction is reset; otherwise every link would be stored as
            // "M".
            String kindOfLink = AppState.getInstance().linkAction == AppState.LinkAction.Web ? "W" : "M";

            AppState.getInstance().linkAction = AppState.LinkAction.Nix;

            // Each group type has its own insert call, and the entry is then fetched again by its
            // date, year or link name.
            switch (entry.groupType) {
                case Tage:
                    db.insertDayLink(entry.date, AppState.getInstance().selection.title, AppState.getInstance().selection.url, kindOfLink, 0);
                    entry = db.findDay(this, entry.date, false);
                    break;
                case Jahre:
                    db.insertYearLink(entry.year, AppState.getInstance().selection.title, AppState.getInstance().selection.url, kindOfLink, 0);
                    entry = db.findYear(this, entry.year, false);
                    break;
                case Links:
                    db.insertLinkRow(entry.link, AppState.getInstance().selection.title, AppState.getInstance().selection.url, kindOfLink, 0);
                    entry = db.findLink(this, entry.link, false);
                    break;
            }

            refreshHeader();
        }

        // The gallery can ask for a follow-up capture. A photo request starts the camera and
        // returns without redrawing. A video request clears its flag, starts captureVideo and then
        // falls through to the redraw below.
        if (requestCode == ScreenType.AuswahlFotoVideo.ordinal() && AppState.getInstance().takePhotoRequested) {
            AppState.getInstance().takePhotoRequested = false;

            try {
                DiaryUtils.startCameraCapture(this);
            } catch (IOException e) {
                DiaryUtils.showErrorToast(e.getMessage(), this);
            }

            return;
        } else if (requestCode == ScreenType.AuswahlFotoVideo.ordinal() && AppState.getInstance().captureVideoPending) {
            AppState.getInstance().captureVideoPending = false;
            captureVideo();
        }

        if (requestCode == ScreenType.AuswahlFotoVideo.ordinal()) {
            entry = db.refreshItem(this, entry);
            refreshThumbnails();

            return;
        }

        if (requestCode == ScreenType.BildHinzufuegen.ordinal()) {
            entry = db.refreshItem(this, entry);
            refreshThumbnails();
        }

        if (requestCode == ScreenType.FotoMachen.ordinal() && resultCode == RESULT_OK) {

            // A missing file ends handling early, before the final reset. An existing one is
            // passed to the media scanner so other apps see it, then added to the entry.
            File checkFile = new File(AppState.getInstance().pendingFilePath);

            if (!checkFile.exists())
                return;

            MediaScannerConnection.scanFile(AppState.getInstance().appContext,
                new String[]{checkFile.toString()},
                null,
                null);

            db.addImage(this, entry, AppState.getInstance().pendingFilePath);

            entry = db.refreshItem(this, entry);
            refreshThumbnails();

        } else if (requestCode == ScreenType.FotoMachen.ordinal() && resultCode == RESULT_CANCELED) {
            AppState.getInstance().deleteTempFile();
        }

        if (requestCode == ScreenType.VideoMachen.ordinal() && resultCode == RESULT_OK) {

            File checkFile = new File(AppState.getInstance().pendingFilePath);

            if (!checkFile.exists())
                return;

            MediaScannerConnection.scanFile(AppState.getInstance().appContext,
                new String[]{checkFile.toString()},
                null,
                null);

            // The index is one past the pending entry's media count: with 4 items it is 5. Path
            // serves as both name and caption, with kind "V".
            int mediaIndex = AppState.getInstance().pendingEntry.getCombined().size() + 1;

            db.insertReference(entry, AppState.getInstance().pendingFilePath, AppState.getInstance().pendingFilePath, "V", mediaIndex);

            entry = db.refreshItem(this, entry);
            refreshThumbnails();

        } else if (requestCode == ScreenType.VideoMachen.ordinal() && resultCode == RESULT_CANCELED) {
            AppState.getInstance().deleteTempFile();

        }

        resetPendingState();
        // Reached only by branches that did not return early; it clears any pending link action.
        AppState.getInstance().linkAction = AppState.LinkAction.Nix;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppState.getInstance().currentActivity = this;

        setContentView(R.layout.editor);
        getWindow().setTitle("");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        AppState.getInstance().linkAction = AppState.LinkAction.Nix;
        AppState.getInstance().currentActivity = this;

        entry = AppState.getInstance().pendingEntry;

        // replaceAll treats both marker strings as regular expressions.
        entry.text = entry.text.replaceAll(ListGroup.highlightStart, "");
        entry.text = entry.text.replaceAll(ListGroup.highlightEnd, "");

        // Thumbnailliste anzeigen
        refreshThumbnails();

        // Button für Linkbearbeitung
        final ImageView btnEditLink = findViewById(R.id.btnEditLink);
        btnEditLink.setOnClickListener(this::onEditLinkClick);
        // The link-edit button starts hidden; the title text opens the link editor for link groups
        // instead.
        btnEditLink.setVisibility(View.GONE);

        final ImageView btnShare = findViewById(R.id.btnShare);
        // The share button is wired to delete confirmation, and the remove-link button below is
        // wired to the card settings.
        btnShare.setOnClickListener(this::onDeleteClick);

        final ImageView btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this::onSearchClick);

        final ImageView btnAudio = findViewById(R.id.audioMachen);
        btnAudio.setOnClickListener(this::onPickAudioClick);

        final ImageView btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this::onDoneClick);

        final ImageView btnExport = findViewById(R.id.btnExport);
        // The export button starts the photo camera.
        btnExport.setOnClickListener(v -> onTakePhotoClick(ActivityEditor.this, v));

        final ImageView btnVideo = findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(this::onCaptureVideoClick);

        final ImageView btnGallery = findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(this::onPickGalleryClick);

        final ImageView btnFilter = findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this::onPickLinksClick);

        final ImageView btnDate = findViewById(R.id.btnDate);
        btnDate.setOnClickListener(this::onDatePickClick);

        final ImageView btnPicker = findViewById(R.id.btnDatepicker);
        btnPicker.setOnClickListener(this::onYearPickerClick);

        final ImageView btnMap = findViewById(R.id.btnMap);
        btnMap.setOnClickListener(this::onOpenMapClick);
        btnMap.setOnLongClickListener(this::onPickFileLongClick);

        final ImageView btnWeb = findViewById(R.id.btnWeb);
        btnWeb.setOnClickListener(this::onOpenWebClick);

        final ImageView btnDateien = findViewById(R.id.btnDateien);
        btnDateien.setOnClickListener(this::onPickFileClick);

        ImageView btnRemoveLink = findViewById(R.id.btnRemoveLink);

        textEditor = findViewById(R.id.editor);

        ImageView retractIcon = findViewById(R.id.imgToggleMedia);
        retractIcon.setOnClickListener(this::onToggleMediaClick);

        TextView txtQuelle = findViewById(R.id.txtQuelle);
        txtQuelle.setOnClickListener(this::onLinkTextClick);

        findViewById(R.id.btnSave).setOnClickListener(this::onSaveClick);
        btnRemoveLink.setOnClickListener(v -> onCardSettingsClick(ActivityEditor.this, v));

        refreshLinkList();

        textEditor.setTextIsSelectable(true);


        textEditor.setFocusableInTouchMode(true);

        // Text in den Einrichtungsbereich
        textEditor.setText(entry.text);
        // Cursor ans Textende
        textEditor.setSelection(textEditor.getText().length());
        textEditor.setTextSize(AppState.getInstance().settings.editorTextSize);

        // Requests that the keyboard be visible as the activity appears, together with focus on
        // the text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        textEditor.requestFocus();

        txtQuelle.setTextSize(AppState.getInstance().settings.editorTitleSize);
        txtQuelle.setText(entry.title);


        if (entry.groupType == ScreenKind.Links)
            txtQuelle.setText(entry.displayName);


    }

    @Override
    protected void onPostCreate(Bundle bundle) {

        showExpandedPanel();
        super.onPostCreate(bundle);

    }

}
