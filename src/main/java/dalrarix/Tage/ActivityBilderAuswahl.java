/*
 * Shows the user's media albums in a grid and lets them pick items for the entry held in
 * `AppState.pendingEntry`. onCreate wires the buttons, shows a loading page and starts
 * `FolderLoadTask`; `setAlbums` later receives two album maps, builds sorted folder-name lists for
 * the side panel and shows the defaults album. Grid taps report through `updateSelection`, which
 * keeps the `selected` list and the confirm button in step. `confirmSelection` writes the choice
 * into `AppState` and the store, then finishes. The camera and video buttons instead only set an
 * `AppState` flag and finish, leaving the caller to act on it.
 */
package dalrarix.Tage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import callbacks.EntryActionListener;

public class ActivityBilderAuswahl extends AppCompatActivity implements EntryActionListener {

	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bilder_auswahl);
		getWindow().setTitle("");

		AppState.getInstance().currentActivity = this;

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		gridView = (GridView) findViewById(R.id.bildauswahl_grid);
		ImageView cameraButton = (ImageView) findViewById(R.id.camera);
		ImageView videoButton = (ImageView) findViewById(R.id.gallery);
		selectButton = (Button) findViewById(R.id.entnehmen);
		titleText = (TextView) findViewById(R.id.titel);
		 ImageView overlayButton = (ImageView) findViewById(R.id.overlay_indicator);
		 overlay = (RelativeLayout) findViewById(R.id.overlay);

		 // In a Favoriten group the video button is hidden; INVISIBLE keeps its place in the
		 // layout, so the other buttons do not shift.
		 if(AppState.getInstance().pendingEntry.groupType == ScreenKind.Favoriten){
			 videoButton.setVisibility(View.INVISIBLE);
		 }

		// add listeners
		selectButton.setOnClickListener(this::onConfirmClicked);
		overlayButton.setOnClickListener(this::onOverlayClicked);
		titleText.setOnClickListener(this::onTitleClicked);
		cameraButton.setOnClickListener(this::onCameraClicked);
		videoButton.setOnClickListener(this::onVideoClicked);

		 // show a waiting page while the folders are loaded
		WebView view = (WebView) this.findViewById(R.id.progress);
		 // The asset base URL lets the relative `wait.gif` resolve from the app's assets folder.
		 view.loadDataWithBaseURL("file:///android_asset/",
				 "<html><center><img src=\"wait.gif\"></br></br><big><big>" + getString(R.string.loading)
				 + "</big></big></html>", "text/html",
				 "utf-8", "");
		 
		 //run the async loader
		 new FolderLoadTask().execute(this);
	}

	/**
	 * Clears each item's flag before dropping the list, so the adapter redraws them unchecked. The
	 * adapter must already exist, which means `loadAlbum` has run.
	 */
	private void clearSelection() {
		for(MediaItem im : selected) {
			im.selected = false;
		}
		
		//clear the array
		selected = new ArrayList<MediaItem>();
		
		//update display
		adapter.notifyDataSetChanged();
		
		// Same disabled colour that `updateSelection` uses for an empty selection.
		selectButton.setEnabled(false);
		selectButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.candy_white_high));
	}

	/**
	 * Picks nothing. The calling screen sees `takePhotoRequested` in its `onActivityResult` and
	 * starts the camera itself.
	 */
	private void onCameraClicked(View b){
		AppState.getInstance().takePhotoRequested = true;
		finish();
	}

	private void onVideoClicked(View b){
		AppState.getInstance().captureVideoPending = true;
		finish();
	}

	/**
	 * Expects `img.selected` to already hold the new state: true appends, false removes if
	 * present. A null argument only refreshes the button. For example, select two items and then
	 * deselect one: size 1, so the button is enabled and positive-coloured.
	 */
	public void updateSelection(MediaItem img)
	{
		if(img != null){
			if(img.selected){
				selected.add(img);
			}
			else
			{
				if(selected.contains(img))
				{
					selected.remove(img);
				}
			}
		}
		
		selectButton.setEnabled(selected.size() > 0);
		selectButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
				selected.size() > 0 ? R.color.button_positive : R.color.candy_white_high));
	}
	
	private void onConfirmClicked(View b) {
		confirmSelection();
	}

	/**
	 * Builds a fresh `selectedImages` list from items still flagged. Defaults are added as images.
	 * Other items become references tagged "V", at position `combined size + 1`; an entry with 3
	 * combined items gives 4.
	 */
	private void confirmSelection(){
		AppState.getInstance().selectedImages = new ArrayList<MediaItem>();
		for(MediaItem im : selected){
			if(im.selected){
				AppState.getInstance().selectedImages.add(im);
				if(showingDefault){
					AppState.getInstance().store.addImage(this, AppState.getInstance().pendingEntry, im.path);
				} else {
					int count = AppState.getInstance().pendingEntry.getCombined().size() + 1;

					AppState.getInstance().store.insertReference(AppState.getInstance().pendingEntry, im.path, DiaryUtils.fileBaseName(im.path), "V",
								count);

				}
			}
		}
			// Tells the caller which source the stored items came from.
			AppState.getInstance().selectedFromDefaults = showingDefault;
			finish();
	}



	////////// Camera Albums /////////////////
	
	private void openAlbum(String name) {
		// Only the localized defaults name counts as the defaults side; any other name, in
		// practice `camera_images`, selects the custom map. `inAlbum` is false because this is a
		// top-level view.
		showingDefault = name.equals(getApplicationContext().getString(R.string.defaults));
		titleText.setText(name);
		inAlbum = false;
		hideOverlay();

		//clear the selected images
		clearSelection();

		// Each map is read under its own top-level key: defaults under the defaults string, custom
		// under `camera_images`.
		currentMap = showingDefault ? defaultAlbums : customAlbums;
		loadAlbum(showingDefault ? getString(R.string.defaults) : 
			getString(R.string.camera_images));
	}

	/**
	 * Rebuilds the folder panel for the current side, then gives the grid a new adapter.
	 * `HashMap.get` returns null for a name that is not in `currentMap`.
	 */
	private void loadAlbum(String name) {
		fillAlbumList();
		List<MediaItem> lst = (List<MediaItem>) currentMap.get(name);
		adapter = new PictureGridAdapter(this, getApplicationContext(), lst, gridView);
		gridView.setNumColumns(DiaryUtils.getColumnCount(this));
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Entry point once the album maps are ready. `selected` is reset after `loadAlbum`, and
	 * `updateSelection(null)` then only disables the confirm button before the progress frame is
	 * hidden.
	 */
	public void setAlbums(HashMap defaults, HashMap custom)
	{
		defaultAlbums = defaults;
		customAlbums = custom;
		defaultList = new ArrayList<String>();
		customList = new ArrayList<String>();
		buildAlbumList(defaultAlbums, defaultList);
		buildAlbumList(customAlbums, customList);
		//show "default albums in the grid view
		currentAlbum = getString(R.string.defaults);
		currentMap = defaultAlbums;
		loadAlbum(currentAlbum);
		selected = new ArrayList<MediaItem>();
		updateSelection(null);
		findViewById(R.id.progress_frame).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Leaves out the two top-level keys. Names that look like system folders go to `tmp`, and all
	 * others go straight to `target`. The test is on the lowercased key, but the renaming
	 * `replace` is case-sensitive, so "Images" is sorted without a prefix.
	 */
	private void buildAlbumList(HashMap albums, List target)
	{
		// system folders get a temporary prefix so they sort together and end up on top
		List tmp = new ArrayList<String>();
                for(String key : (Set<String>) albums.keySet()) {
				if(! key.equals(getString(R.string.defaults))
						&& !  key.equals(getString(R.string.camera_images)))
				{
					if(key.toLowerCase().endsWith("images") || 
							key.toLowerCase().endsWith("pictures") || 
							key.toLowerCase().endsWith("download") ||
							key.toLowerCase().endsWith("camera") ||
							key.toLowerCase().contains("dcim")){
						tmp.add(key .replace("images", "aaaxxx_images")
									.replace("pictures", "bbbxxx_pictures"));
					}
					else {
						target.add(key);
					}
				}
		}

		Collections.sort(target, AppState.getInstance().nameComparator);
		Collections.sort(tmp, AppState.getInstance().nameComparator);

		// Each restored name is inserted at its index in the sorted `tmp`, so with two system
		// folders they land at 0 and 1, ahead of every other folder.
		for(String t : (List<String>) tmp){
			target.add(tmp.indexOf(t), t.replace("aaaxxx_images", "images").replace("bbbxxx_pictures", "pictures"));
		}

		// Prepending `camera_images` and then defaults gives the final order: defaults, camera
		// images, system folders, others.
		target.add(0,AppState.getInstance().appContext.getString(R.string.camera_images));
		target.add(0, AppState.getInstance().appContext.getString(R.string.defaults));
	}
	
	/**
	 * Back undoes one layer at a time: the selection, then the overlay, then a folder (back to its
	 * top-level album). Only when none of these apply does it leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if(selected.size() > 0) {
			//deselect selected images
			clearSelection();
			return;
		} else if (overlay.getVisibility() == View.VISIBLE) {
			//overlay is open, close it
			hideOverlay();
			return;
		} else if(inAlbum)
		{
			//go to folder selection
			openAlbum(getString(showingDefault ? R.string.defaults : 
				R.string.camera_images));
		} else {
			super.onBackPressed();
			//finish the activity
			finish();
		}
	}

	/**
	 * Empty bodies: this screen needs the `EntryActionListener` type but has no entry actions.
	 */
	@Override public void showBacklinks(ListGroup entry) {}
	@Override public void viewEntry(ListGroup entry) {}
	@Override public void onTitleLongPress(ListGroup entry) {}
	@Override public void editEntry(ListGroup entry) {}
	@Override public void showAllAttachments(ListGroup entry) {}
	@Override public void confirmDelete(ListGroup entry) {}

	@Override public void onAttachmentSelected(Item item) {}
	@Override public void onAttachmentLongPress(Item item) {}

	@Override public void showEntryMenu(ListGroup entry, CardView card) {}

	///////////// Folder Selection //////////////
	
	void fillAlbumList() {
		// The panel lists the folder names of the side currently shown, and each call creates a
		// new adapter.
		ListView list = (ListView) findViewById(R.id.bildauswahl_folders);

		BilderAuswahlAdapter adapter = new BilderAuswahlAdapter(getApplicationContext(),
				(showingDefault ? defaultList : customList), this);
		list.setAdapter(adapter);
	}
	
	/**
	 * The two top-level names are routed to `openAlbum`; any other name is a folder inside the
	 * current map.
	 */
	void selectAlbum(String f) {
		if(f.equals(getApplicationContext().getString(R.string.defaults))  ||
				f.equals(getApplicationContext().getString(R.string.camera_images))){
			openAlbum(f);
			return;
		}

		String displayName = DiaryUtils.stripMediaPrefix(f);

		titleText.setText(displayName);
		// Marks a folder view, so back returns to the top-level album.
		inAlbum = true;
		currentAlbum = f;
		
		hideOverlay();
		
		//clear the selected images
		clearSelection();
		
		//load the selected album
		loadAlbum(f);
	}

	void toggleOverlay(){
		// Only INVISIBLE counts as closed; any other visibility closes the overlay.
		if(overlay.getVisibility() == View.INVISIBLE){
			showOverlay();
		} else {
			hideOverlay();
		}
	}

	private void hideOverlay(){
		overlay.setVisibility(View.INVISIBLE);
		gridView.setAlpha(1f);
		overlayVisible = false;
	}
	
	private void showOverlay(){
		overlay.setVisibility(View.VISIBLE);
		// Dims the grid while the folder overlay is open; `hideOverlay` restores full alpha.
		gridView.setAlpha(0.3f);
		overlayVisible = true;
	}

	private void onOverlayClicked(View b){
		toggleOverlay();
	}

	private void onTitleClicked(View b){
		toggleOverlay();
	}
	

	/**
	 * `inAlbum` is true while a folder, not a top-level album, is shown.
	 */
	private boolean inAlbum = false;
	private PictureGridAdapter adapter;
	private Button selectButton;
	/**
	 * Items the user has flagged, kept in tap order.
	 */
	private List<MediaItem> selected = new ArrayList<MediaItem>();
	private RelativeLayout overlay;
	private GridView gridView;
	private List defaultList, customList;
	private String currentAlbum;
	/**
	 * Raw maps from album name to a `List<MediaItem>`; `currentMap` points at one of the first
	 * two.
	 */
	private HashMap defaultAlbums, customAlbums, currentMap;
	private TextView titleText;
	/**
	 * Starts true so the first folder list and album come from the defaults side.
	 */
	private boolean showingDefault = true;
	/**
	 * Mirrors the overlay state; `onBackPressed` checks the view's own visibility instead.
	 */
	boolean overlayVisible;
}
