/*
 * Hosts a `GalleryController` that edits the image grid of the current entry. onCreate reads two
 * intent flags, hands the controller the entry from `copyFor` along with its views, and closes at
 * once if `initialize` returns 27. `onActivityResult` handles returns from the picker and the
 * camera. Back and `onRefreshNeeded` save through the controller, and the refresh also reaches
 * either the split-screen card controller or the parent listener.
 */
package dalrarix.Tage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;

import callbacks.CloseListener;
import callbacks.EntryActionListener;

public class ActivityBilderListeUndEditor extends AppCompatActivity
implements CloseListener, EntryActionListener {
	private GalleryController editor;
	private ListGroup folder;

	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bilder_liste_und_editor);
		getWindow().setTitle("");

        AppState.getInstance().currentActivity = this;

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		// True only for the exact value "1"; a missing extra gives false.
		String nurEditorExtra = getIntent().getStringExtra("NurEditor");
		boolean nurEditor = nurEditorExtra != null && nurEditorExtra.equals("1");

		String bupStr = getIntent().getStringExtra("BottomUp");
		// True only for that exact string; a missing or different value gives false.
		boolean bottomUp = bupStr != null && bupStr.equals("274188");

        // The controller edits the object returned by `copyFor`, while the refresh below still
        // reloads `pendingEntry`.
        folder = AppState.getInstance().pendingEntry.copyFor(this);

		editor = new GalleryController(
				this,
				folder,
				(GridView) findViewById(R.id.the_grid),
				(LinearLayout) findViewById(R.id.no_items),
				(FloatingActionButton) findViewById(R.id.add_image),
				(ImageView) findViewById(R.id.add_something),
				(ImageView) findViewById(R.id.selection_tool),
				(ImageView) findViewById(R.id.cut),
				(ImageView) findViewById(R.id.copy),
				(ImageView) findViewById(R.id.paste),
				nurEditor, bottomUp
		);

        // Ends the screen before anything else is set up.
        if(editor.initialize() == 27){
            finish();
            return;
        }
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are `ScreenType` ordinals. A return from the picker with
		// `takePhotoRequested` set means the camera button was pressed, so the flag is cleared
		// first and then the camera is started. Otherwise the items are restored.
		if(requestCode == ScreenType.Auswahl.ordinal()
		         &&  AppState.getInstance().takePhotoRequested){
				 AppState.getInstance().takePhotoRequested = false;
				 try {
					 DiaryUtils.startCameraCapture(this);
				 } catch (IOException e) {
					 DiaryUtils.showErrorToast(e.getMessage(), this);
				 }
				 return;
		} else if(requestCode == ScreenType.Auswahl.ordinal()){
			editor.restoreItems();
		} else if(requestCode == ScreenType.FotoMachen.ordinal()){
			// Only a successful capture adds `pendingFilePath`, then fullscreen immersive mode is
			// re-applied and the action bar hidden again.
			if (resultCode == RESULT_OK) {
				editor.addFile(AppState.getInstance().pendingFilePath);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
			}
		}
	}


	/**
	 * Back first clears a selection, then leaves selection mode with a save. Only after that does
	 * it save pending changes and close.
	 */
	@Override
	public void onBackPressed() {
		//1. if something is selected, deselect
		if(!editor.nothingSelected){
			editor.clearSelection();
			return;
		}
		else {
			if( editor.inSelection) {
				editor.saveChanges();
				editor.toggleSelectionMode();
				return;
			}
		}

		//2.if there are unsaved changes save them
		if( editor.dirty){
			editor.saveChanges();
		}
		super.onBackPressed();
		finish();
	}

	/// Editing methods ///

	@Override
	public void onSelectionChanged() {
		editor.onSelectionChanged();
	}

	@Override
	public void onRefreshNeeded() {
		// Items are renumbered before saving so the stored order matches the grid.
		editor.renumberItems();
		editor.saveChanges();
		// In split screen the card controller reloads the entry; otherwise the parent listener, if
		// set, is told to refresh.
		if(AppState.getInstance().isSplitScreen()) {
			AppState.getInstance().cardController.reloadFolder(AppState.getInstance().pendingEntry);
		} else if( AppState.getInstance().parentListener != null){
			AppState.getInstance().parentListener.onRefreshNeeded();
		}
	}

	@Override public void showBacklinks(ListGroup entry) {}
	@Override public void viewEntry(ListGroup entry) {}
    @Override public void onTitleLongPress(ListGroup entry) {}
    @Override public void editEntry(ListGroup entry) {}
	@Override
    public void confirmDelete(ListGroup entry) {}
	@Override
    public void showAllAttachments(ListGroup entry) {}
	@Override
	public void onAttachmentSelected(Item item) {}
	@Override
	public void onAttachmentLongPress(Item item) {}
	@Override
	public void showEntryMenu(ListGroup entry, CardView card) {}
}
