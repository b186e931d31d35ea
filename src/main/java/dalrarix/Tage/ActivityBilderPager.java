/*
 * Shows the images of `AppState.pendingEntry` full screen, one per page, starting at the item
 * whose path matches `AppState.currentImage`. Taps on the pager or title area toggle the top and
 * bottom bars, which fade in and out over the immersive system UI. The favourite and share buttons
 * act on the current page's item. The title and star icon are refreshed whenever the page changes.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import callbacks.EditorListener;
import callbacks.EntryActionListener;

public class ActivityBilderPager extends AppCompatActivity
		implements EntryActionListener, EditorListener {
	private boolean barsShown;
	/**
	 * Suppresses the fade-out on the first `hideBars`, called from onPostCreate before the bars
	 * were ever shown.
	 */
	private boolean firstShow;
	private LinearLayout bottomBar;
	private LinearLayout topBar;
	private View pagerTouchTarget;
	/**
	 * One animation object of each kind is shared by both bars.
	 */
	protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	protected AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	private int animDuration = 200;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.getInstance().currentActivity = this;
		firstShow = true;
		folder = AppState.getInstance().pendingEntry;
		setContentView(R.layout.activity_bilder_pager);

		//populate the list of images
		if(folder == AppState.getInstance().favoritesEntry || folder == AppState.getInstance().favoritesGroup ||
				folder.groupType == ScreenKind.Bildauswahl){
			items = folder.primaryItems;
		}
		else {
			items = AppState.getInstance().store.loadImages(folder);
        }
		// Stays 0 if no item matches the current image's path; the loop stops at the first match.
		int position = 0;
		for(int i= 0; i<items.size(); i++){
			if(((MediaItem) items.get(i)).path.equals(AppState.getInstance().currentImage.path)){
				position = i;
				break;
			}
		}
		
		AppState.getInstance().store.loadSettings();

		//add pictures to view pager
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PicturePagerAdapter(
				getApplicationContext(), items, this));
		pager.setCurrentItem(position, true);
		// Keeps one page on each side of the current page alive.
		pager.setOffscreenPageLimit(1);
		// Sets the title for the start page; later pages are handled by `onPageSelected`.
		// `currentPath` is only assigned there.
		updateTitle(((MediaItem)items.get(position)).path);
		pager.setPageTransformer(true, new DepthPageTransformer(AppState.getInstance().screenSize.height));

		//add listeners
		ImageView shareButton = (ImageView) findViewById(R.id.the_share);
		ImageView favoriteButton = (ImageView) findViewById(R.id.the_favorite);
		DiaryUtils.tintDrawable(
								favoriteButton,
								ContextCompat.getColor(getApplicationContext(), R.color.candy_white_high)
			);

		DiaryUtils.tintDrawable(
								shareButton,
								ContextCompat.getColor(getApplicationContext(), R.color.candy_white_high)
			);
		favoriteButton.setOnClickListener(this::onFavoriteClicked);
		shareButton.setOnClickListener((View b) -> onShareClicked(this, b));

		topBar = (LinearLayout) findViewById(R.id.bar_top);
		bottomBar = (LinearLayout) findViewById(R.id.bar_bottom);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				currentPath = ((MediaItem) items.get(i)).path;
				updateTitle(currentPath);
			}

			@Override
			public void onPageScrollStateChanged(int i) {}
		});

		// tapping the pager toggles the bars
		pagerTouchTarget = pager;
		pager.setOnClickListener(this::onPagerClicked);
		findViewById(R.id.title_bar_touch).setOnClickListener(this::onBarsClicked);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		hideBars();
		ViewConfiguration config = ViewConfiguration.get(getApplicationContext());
		// Devices with a hardware menu key get extra padding under the top bar.
		if(config.hasPermanentMenuKey() ){
			((LinearLayout) findViewById(R.id.bar_top)).setPadding(0, 0, 0, 30);
		}
	}

	/**
	 * The layout flags let content sit behind the system bars while the bars are shown. Each bar
	 * is placed only if its system dimension resource exists (`getIdentifier` returns 0
	 * otherwise). For example, a decor height of 2000, a navigation bar of 100 and a `topBar`
	 * height of 150 give `topBar` y = 1750.
	 */
	private void showBars() {
		pagerTouchTarget.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
		int resourceId =
				getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			bottomBar.setY(statusBarHeight);
		}

		resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			int ww =
					getWindow().getDecorView().getHeight();
			int bottomBarHeight = getResources().getDimensionPixelSize(resourceId);
			topBar.setY(ww - bottomBarHeight - topBar.getHeight());
		}

		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		topBar.startAnimation(fadeIn);
		fadeIn.setDuration(animDuration);
		fadeIn.setFillAfter(true);

		bottomBar.startAnimation(fadeIn);
		fadeIn.setDuration(animDuration);
		fadeIn.setFillAfter(true);

		barsShown = true;
	}

	private void toggleBars(){
		if (barsShown) {
			hideBars();
		} else {
			showBars();
		}
	}

	private void hideBars(){
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}

		// Skipped on the first call, so the bars are not faded out before they were ever faded in.
		if(!firstShow)
		{
			topBar.startAnimation(fadeOut);
			fadeOut.setDuration(animDuration);
			bottomBar.startAnimation(fadeOut);
			fadeOut.setDuration(animDuration);
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
		}
		
		barsShown = false;
		firstShow = false;
		// Immersive mode hides both the navigation and status bars until the user swipes from an
		// edge.
		pagerTouchTarget
		.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}
	
	/**
	 * Toggles the favourite in the store and flags the change in `AppState`. It then re-reads the
	 * state for the star icon, and re-tints because `setImageResource` replaces the drawable.
	 */
	private void onFavoriteClicked(View v) {
		MediaItem currentItem = (MediaItem) items.get(pager.getCurrentItem());
		AppState.getInstance().store.toggleFavorite(currentItem.path);
		AppState.getInstance().favoritesChanged = true;

		((ImageView) findViewById(R.id.the_favorite))
		.setImageResource(AppState.getInstance().store.isFavorite(currentItem.path) ?
								R.drawable.ic_star_white_high  :
								R.drawable.ic_star_border_white
					);

		DiaryUtils.tintDrawable(
				(ImageView) findViewById(R.id.the_favorite),
				ContextCompat.getColor(getApplicationContext(), R.color.candy_white_high)
		);
	}

	private void onShareClicked(Activity activity, View b){
		MediaItem currentItem = (MediaItem) items.get(pager.getCurrentItem());
		DiaryUtils.shareFile(currentItem.path, getApplicationContext(), activity);
	}

	private void onPagerClicked(View v) {
		toggleBars();
	}

	private void onBarsClicked(View v) {
		toggleBars();
	}


	/**
	 * Builds a short title by removing the root path, the root name and "/Pictures/" from the
	 * path. Each of three marker substrings is replaced by the localized background label. It also
	 * updates the star from the store's favourite state for this path.
	 */
	public void updateTitle(String path) {
		TextView title = (TextView) findViewById(R.id.the_title);
		title.setText(path.replace(AppState.getInstance().rootPath, "")
							.replace(AppState.getInstance().rootName, "")
                            .replace("/Pictures/", "")
							.replace( "xB1x", getString(R.string.background))
							.replace( "xB2x", getString(R.string.background))
							.replace( "xB3x", getString(R.string.background))
		);
		((ImageView) findViewById(R.id.the_favorite))
				.setImageResource(AppState.getInstance().store.isFavorite(path) ?
						R.drawable.ic_star_white_high :
						R.drawable.ic_star_border_white);
	}

	/**
	 * Raw list whose entries are cast to `MediaItem` wherever they are read.
	 */
	private List items;
	private ListGroup folder;
	private ViewPager pager;
	private String currentPath;

	@Override public void showBacklinks(ListGroup entry) {}
	@Override public void viewEntry(ListGroup entry) {}
	@Override public void onTitleLongPress(ListGroup entry) {}
	@Override public void editEntry(ListGroup entry) {}
	@Override public void showAllAttachments(ListGroup entry) {}
	@Override public void confirmDelete(ListGroup entry) {}

	@Override public void onAttachmentSelected(Item item) {}
	@Override public void onAttachmentLongPress(Item item) {}

	@Override public void showEntryMenu(ListGroup entry, CardView card) {}

	////   EditorEvents ///
	@Override	public void onFinish() {this.finish();}
	/**
	 * The pager adapter gets this activity as its listener, so taps on a picture toggle the bars.
	 */
	@Override	public void onTap() {this.toggleBars();}
}
