/*
 * Static helpers shared by the diary screens: they encode and format date keys, bind entry cards
 * into views, open popups, bottom sheets, viewers and external apps, keep the per-screen card
 * caches, and scan media folders and the MediaStore. Almost every method reads or writes the
 * AppState singleton, which holds the store, list adapters, card caches, settings, the active
 * dialog and card controller, and the media player. Date keys are longs built by joining digits
 * (yyyyMMdd for days, yyyyMMddHHmmss for timestamps), and every extract and format method slices
 * fixed offsets from that layout. A card is built by createCardItem, which picks a layout and
 * calls bindCardView; that hands off to one of the bind* methods, and the generic path goes on
 * through bindTextContent, bindLayoutOptions and bindCounter to bindPager or bindGallery. Edits,
 * bookmarks and deletions keep the caches in step through refreshListCache, removeFromCache and
 * removeFromCacheAndRefresh.
 */
package dalrarix.Tage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import callbacks.EditorListener;
import callbacks.EntryActionListener;
import callbacks.RefreshListener;

/**
 * Declared abstract and holding only static members, so it acts as a namespace of helpers and is
 * never instantiated.
 */
abstract class DiaryUtils {
	/**
	 * Joins the unpadded year with the two-digit month and day and parses the result, so (2024, 3,
	 * 7) gives "20240307" and then 20240307L. The year must have four digits, because extractYear,
	 * extractMonth and extractDay slice fixed offsets from the left.
	 */
	static Long makeDateKey(int year, int month, int day) {
		return Long.parseLong(year + String.format("%02d", month) + String.format("%02d", day));
	}
	/**
	 * Hides the main overlay and hands focus back to an open popup activity, then stops and
	 * releases any shared media player. The player reference is set to null, so playAudio needs a
	 * fresh player assigned to AppState before it runs again.
	 */
	static void stopPlayback() {
		ActivityMain.setOverlayVisible(false);
		if (AppState.get().popupActivity != null) {
			AppState.get().popupActivity.onFocusChanged(true);
		}
		// With no player the overlay and popup focus are still updated; only the release step is
		// skipped.
		if (AppState.get().mediaPlayer == null)
			return;
		AppState.get().mediaPlayer.stop();
		AppState.get().mediaPlayer.release();
		AppState.get().mediaPlayer = null;
	}
	/**
	 * Body-text tap handler that bindCardView installs on search cards; it forwards the group to
	 * the listener's viewer and ignores the view.
	 */
	private static void handleOpenItem(EntryActionListener listener, ListGroup group, View view) {
		listener.viewEntry(group);
	}
	/**
	 * Turns a yyyyMMdd key into "yyyy-MM-dd", so 20240307 gives "2024-03-07". A zero key gives an
	 * empty string. A null key or one with fewer than eight digits throws inside the try, and the
	 * fixed fallback text is returned.
	 */
	static String formatDate(Long dateKey) {
		try {
			if (dateKey.equals(0L)) {
				return "";
			} else {
				String key = dateKey.toString();
				return key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6, 8);
			}
		} catch (Exception e) {
			return "1966-04-27";
		}
	}
	/**
	 * Shows a non-cancelable alert with an empty title, the given text and one "Ok" button. The
	 * button has no listener, so it only closes the dialog. Back presses and outside taps do not
	 * close it. The shown dialog is returned so callers can dismiss it themselves.
	 */
	static androidx.appcompat.app.AlertDialog showMessageDialog(Activity activity, String text) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setMessage(text);
		builder.setPositiveButton("Ok", null);
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		// Non-cancelable, so only the Ok button closes the message.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
	/**
	 * Records the owning group on the item before passing it to the listener, so the handler can
	 * reach the entry that holds the attachment. An IOException from the listener is ignored.
	 */
	private static void onAttachmentOpen(Item item, ListGroup group, EntryActionListener listener, View view) {
		try {
			item.parentGroup = group;
			listener.onAttachmentSelected(item);
		} catch (IOException e) { }
	}
	/**
	 * Formats the first twelve digits of a yyyyMMddHHmm… key as "yyyy-MM-dd HH:mm" and drops any
	 * seconds, so 20240307153005 gives "2024-03-07 15:30". A zero key gives an empty string, and
	 * any parse failure returns the fixed fallback text.
	 */
	static String formatDateTime(Long dateTimeKey) {
		try {
			if (dateTimeKey.equals(0L)) {
				return "";
			} else {
				String key = dateTimeKey.toString();
				return key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6, 8) + " " + key.substring(8, 10) + ":" + key.substring(10, 12);
			}
		} catch (Exception e) {
			return "1966-04-27-12:34";
		}
	}
	/**
	 * Removes an entry everywhere it appears. First its cached card is evicted and that list
	 * adapter is notified. Then it is deleted from the store and from its section adapter, keyed
	 * by date, year or link depending on groupType. Last it is purged from the search list, the
	 * result adapter, the bookmark list and the card caches.
	 */
	static void deleteEntry(ListGroup group) {
		try {
			// Cache keys for the section lists are the group label, while bookmark and search
			// caches below are keyed by the title.
			removeFromCacheAndRefresh(group.groupType, group.getLabel());
			switch (group.groupType) {
				case Tage:
					AppState.get().store.deleteTageEntry(group.date);
					AppState.get().tageList.removeEntry(group);
					break;
				case Jahre:
					AppState.get().store.deleteJahreEntry(group.year);
					AppState.get().jahreList.removeEntry(group);
					break;
				case Links:
					AppState.get().store.deleteLink(group.link);
					AppState.get().linkList.removeEntry(group);
					break;
			}
			if (AppState.get().searchList != null) {
				AppState.get().searchList.removeEntry(group);
			}

			if (AppState.get().resultAdapter != null) {
				AppState.get().resultAdapter.removeEntry(group);
			}

			if (AppState.get().bookmarkList != null) {
				AppState.get().bookmarkList.removeLink(group.getTitle());
			}

			// Bookmark entries are removed by title, which is also the key the bookmark cache
			// uses.
			removeFromCache(group.groupType, group.getLabel());
			removeFromCache(ScreenKind.Lesezeichen, group.getTitle());
			removeFromCache(ScreenKind.Suchen, group.getTitle());
			removeFromCache(ScreenKind.ActivitySuchen, group.getTitle());
		} catch (Exception e) {
			// Any failure in the steps above is reported on the group's own activity; the popup
			// check below runs either way.
			DiaryUtils.showMessageDialog(group.activity, "jj");
		}
		// Closes an open viewer sheet whether or not the deletion succeeded, so it never keeps
		// showing the removed entry.
		if (AppState.get().isPopupShowing()) {
			AppState.get().dismissPopup();
		}
	}

	/**
	 * Long-press on an attachment row; returning true consumes the event so no click follows. An
	 * IOException from the listener is ignored.
	 */
	private static boolean onAttachmentLongClick(EntryActionListener listener, Item item, View view) {
		try {
			listener.onAttachmentLongPress(item);
		} catch (IOException e) { }
		return true;
	}
	/**
	 * Builds a yyyyMMddHHmmss key from the current local time. At 2024-03-07 15:30:05 it returns
	 * 20240307153005L. Fourteen digits fit easily in a long. Each two-digit field is zero-padded
	 * through a one-element varargs array.
	 */
	static Long currentTimestampKey() {
		Object[] objArray = new Object[1];
		Object[] objArray2 = new Object[1];
		Object[] objArray3 = new Object[1];
		Object[] objArray4 = new Object[1];
		Object[] objArray5 = new Object[1];
		Date date = new Date();
		StringBuilder stringBuilder = new StringBuilder();
		// Date.getYear counts years from 1900, so 124 becomes 2024.
		int year = 1900 + date.getYear();
		stringBuilder = stringBuilder.append(year);

		// Date.getMonth is zero-based, so March is 2 here and is stored as 03.
		int month = date.getMonth() + 1;
		objArray4[0] = month;
		String string = String.format("%02d", objArray4);
		stringBuilder = stringBuilder.append(string);

		int day = date.getDate();
		objArray3[0] = day;
		String string3 = String.format("%02d", objArray3);
		stringBuilder = stringBuilder.append(string3);

		int startTimeHour = date.getHours();
		objArray2[0] = startTimeHour;
		String timeFormatString = String.format("%02d", objArray2);
		stringBuilder = stringBuilder.append(timeFormatString);

		int startTimeMinute = date.getMinutes();
		objArray[0] = startTimeMinute;
		String timeFormatMinutes = String.format("%02d", objArray);
		stringBuilder = stringBuilder.append(timeFormatMinutes);

		int seconds = date.getSeconds();
		objArray5[0] = seconds;
		String timeSeconds = String.format("%02d", objArray5);
		stringBuilder = stringBuilder.append(timeSeconds);
		return Long.parseLong(stringBuilder.toString());
	}
	/**
	 * Returns the file name with its last extension removed: "/a/b/photo.v2.jpg" gives "photo.v2".
	 * A name with no dot stays unchanged, and a name such as ".hidden" becomes empty because the
	 * whole name matches the pattern.
	 */
	static String fileBaseName(String filePath) {
		File file = new File(filePath);
		String fileName = file.getName();
		return fileName.replaceFirst("[.][^.]+$", "");
	}
	private static boolean onAttachmentLongClickName(EntryActionListener listener, Item item, View view) {
		try {
			listener.onAttachmentLongPress(item);
		} catch (IOException e) { }
		return true;
	}
	/**
	 * Returns a fixed constant with the same fourteen-digit width as currentTimestampKey.
	 */
	static Long placeholderDateKey() {
		return 11111111111111L;
	}
	/**
	 * Shortens a media path for display. It removes the app root path and then the root name,
	 * shortens the camera folder, and drops a fixed messenger media prefix. String.replace removes
	 * every occurrence, not only a leading one.
	 */
	static String stripMediaPrefix(String path) {
		return path.replace(AppState.get().rootPath, "").replace(AppState.get().rootName, "").replace("DCIM/Camera", "Camera").replace("WhatsApp/Media/", "");
	}
	/**
	 * Name-text tap inside an attachment row: it sets the parent group and opens the attachment,
	 * and it ignores an IOException.
	 */
	private static void onAttachmentTextClick(Item item, ListGroup group, EntryActionListener listener, View view) {
		try {
			item.parentGroup = group;
			listener.onAttachmentSelected(item);
		} catch (IOException e) { }
	}
	/**
	 * Builds the long display date. When alternateDates is set the weekday is never added and
	 * formatDateAlt does the work. Otherwise the field order follows AppState.language, while the
	 * weekday and month names come from the device default locale. With Deutsch, the weekday
	 * setting on and a German locale, (2024, 3, 7) gives "Donnerstag, 7. März 2024".
	 */
	static String formatDateLocalized(int year, int month, int day) {
		if (AppState.get().alternateDates) {
			return formatDateAlt(year, month, day);
		} else {
			StringBuilder stringBuilder = new StringBuilder();

			switch (AppState.get().language) {
				case Deutsch:
					stringBuilder.append(weekdayPrefix(year, month, day));
					stringBuilder.append(day);
					stringBuilder.append(". ");
					stringBuilder.append(monthNameOf(month));
					stringBuilder.append(" ");
					break;
				case Englisch:
					stringBuilder.append(weekdayPrefix(year, month, day));
					stringBuilder.append(day);
					stringBuilder.append(" ");
					stringBuilder.append(monthNameOf(month));
					stringBuilder.append(" ");
					break;
				// The American order puts the month first, for example "Thursday, March 7, 2024"
				// with the weekday on.
				case Amerikanisch:
					stringBuilder.append(weekdayPrefix(year, month, day));
					stringBuilder.append(monthNameOf(month));
					stringBuilder.append(" ");
					stringBuilder.append(day);
					stringBuilder.append(", ");
					break;
				default:
					stringBuilder.append(weekdayPrefix(year, month, day));
					stringBuilder.append(", ");
					stringBuilder.append(day);
					stringBuilder.append(" ");
					stringBuilder.append(monthNameOf(month));
					stringBuilder.append(" ");
					break;
			}
			// Every branch leaves a trailing separator before the year, so the year is appended
			// once here.
			stringBuilder.append(year);
			return stringBuilder.toString();
		}
	}
	/**
	 * Absolute path of the shared external storage root from the platform Environment API.
	 */
	static String externalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	/**
	 * Row tap handler; it does the same work as onAttachmentOpen. In bindAttachments it is
	 * registered last, so it is the listener the row keeps.
	 */
	private static void onAttachmentRowClick(Item item, ListGroup group, EntryActionListener listener, View view) {
		try {
			item.parentGroup = group;
			listener.onAttachmentSelected(item);
		} catch (IOException e) { }
	}
	/**
	 * Splits a yyyyMMdd key into its parts and formats them with the localized long form, so
	 * 20240307 becomes formatDateLocalized(2024, 3, 7).
	 */
	static String formatLongDate(long longValue) {
		int day = DiaryUtils.extractDay(longValue);
		int month = extractMonth(longValue);
		int year = extractYear(longValue);
		return formatDateLocalized(year, month, day);
	}
	/**
	 * The storage root with a trailing slash, ready for concatenation.
	 */
	static String externalStorageRoot() {
		return externalStoragePath() + "/";
	}
	/**
	 * The boolean comes from bindTextList and is true only for its overflow row. That row opens
	 * the full attachment list, while every other row sets the parent group and opens its own
	 * item.
	 */
	private static void onAttachmentFlagClick(boolean isPortrait, EntryActionListener listener, ListGroup group, Item item, View view) {
		try {
			if (isPortrait) {
				listener.showAllAttachments(group);
			} else {
				item.parentGroup = group;
				listener.onAttachmentSelected(item);
			}
		} catch (IOException e) { }
	}
	/**
	 * Same field orders as formatDateLocalized but never with a weekday. Englisch gives "7 March
	 * 2024", Amerikanisch gives "March 7, 2024", and the default branch also puts the month first.
	 */
	static String formatDateAlt(int mY, int mM, int mD) {
		StringBuilder stringBuilder = new StringBuilder();
		switch (AppState.get().language) {
			case Deutsch:
				stringBuilder.append(mD).append(". ");
				stringBuilder.append(monthNameOf(mM)).append(" ");
				break;
			case Englisch:
				stringBuilder.append(mD).append(" ");
				stringBuilder.append(monthNameOf(mM)).append(" ");
				break;
			case Amerikanisch:
				stringBuilder.append(monthNameOf(mM)).append(" ");
				stringBuilder.append(mD).append(", ");
				break;
			default:
				stringBuilder.append(monthNameOf(mM)).append(" ");
				stringBuilder.append(mD).append(", ");
				break;
		}
		stringBuilder.append(mY);
		return stringBuilder.toString();
	}
	/**
	 * Lists the folder's direct children, sorts them with the shared AppState comparator and keeps
	 * those that pass isVisibleMedia. A missing, unreadable or non-directory folder makes
	 * listFiles return null, and an empty list is returned. If an exception stops the loop, the
	 * files already added are kept.
	 */
	static ArrayList listMediaFiles(File folder) {
		ArrayList fileList = new ArrayList();
		File[] filesArray = folder.listFiles();
		if (filesArray != null) {
			List<File> fList = Arrays.asList(filesArray);
			// Arrays.asList gives a fixed-size list, which still allows sorting in place.
			fList.sort(AppState.get().fileComparator);
			try {
				for (File file : fList) {
					if (isVisibleMedia(file)) {
						fileList.add(file);
					}
				}
			} catch (Exception e) { }
		}
		return fileList;
	}
	/**
	 * Long-press on a bindTextList row: the overflow row shows all attachments, and any other row
	 * triggers the long-press action for its item. It returns true to consume the event.
	 */
	private static boolean onItemClickHandler(boolean isPortrait, EntryActionListener listener, ListGroup group, Item item, View view) {
		if (isPortrait) {
			listener.showAllAttachments(group);
		} else {
			try {
				listener.onAttachmentLongPress(item);
			} catch (IOException e) { }
		}
		return true;
	}
	/**
	 * Short date with a three-letter month. Amerikanisch gives "Mar 7, 2024" and every other
	 * language gives "7. Mar 2024". The month text comes from the default locale, so the
	 * abbreviation is just its first three characters.
	 */
	static String formatMonthDay(int year, int month, int day) {
		StringBuilder builder = new StringBuilder();
		switch (AppState.get().language) {
			case Amerikanisch:
				builder.append(monthNameOf(month).substring(0, 3)).append(" ");
				builder.append(day).append(", ");
				break;
			default:
				builder.append(day).append(". ");
				builder.append(monthNameOf(month).substring(0, 3)).append(" ");
				break;
		}
		builder.append(year);
		return builder.toString();
	}
	/**
	 * Switches a card to its text layout. It hides the vertical list and the gallery, shows the
	 * text-side containers, copies the styled text from one text view into the other, and then
	 * binds attachments as a horizontal row.
	 */
	private static void showTextLayout(Context context, EntryActionListener listener, ListGroup group, View view) {
		BottomListView listView = view.findViewById(2131230878);
		BottomGridView galleryView = view.findViewById(2131230960);
		galleryView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		view.findViewById(2131230877).setVisibility(View.GONE);
		view.findViewById(2131230883).setVisibility(View.GONE);
		view.findViewById(2131230881).setVisibility(View.VISIBLE);
		view.findViewById(2131230799).setVisibility(View.VISIBLE);
		view.findViewById(2131230901).setVisibility(View.VISIBLE);
		TextView titleView = view.findViewById(2131230802);
		TextView textView = view.findViewById(2131230804);
		// The source view already holds the HTML styling from applyTextStyle, so copying its text
		// keeps the styling.
		textView.setText(titleView.getText());
		bindAttachments(context, listener, group, view);
	}
	/**
	 * Long-press on a row's name text: the overflow row opens the full attachment list, and any
	 * other row triggers its item's long-press action. It returns true to consume the event.
	 */
	private static boolean onTextLongClick(boolean isPortrait, EntryActionListener listener, ListGroup group, Item item, View view) {
		if (isPortrait) {
			listener.showAllAttachments(group);
		} else {
			try {
				listener.onAttachmentLongPress(item);
			} catch (IOException e) { }
		}
		return true;
	}
	/**
	 * Formats a yyyyMMdd key as "yyyy-MM-dd" by padding month and day by hand, so 20240307 gives
	 * "2024-03-07". Unlike formatDate, nothing is caught: a key shorter than eight digits throws
	 * from substring.
	 */
	static String formatDateIso(long dateKey) {
		int month = extractMonth(dateKey);
		int day = extractDay(dateKey);
		return  extractYear(Long.valueOf(dateKey)) + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
	}
	/**
	 * Switches a card to its list layout and picks one of three target lists. With empty text,
	 * attachments alone fill a list. With vertical false, the attachment list sits beside the
	 * text. With vertical true, the text goes into its own view with tap and long-press handlers,
	 * and the list sits beside it. The chosen list then gets an AttachmentListAdapter, so the view
	 * must be a CardView.
	 */
	private static void showListLayout(Context context, EntryActionListener listener, ListGroup group, View view, boolean vertical) {
		HorizontalScrollView scroller = view.findViewById(2131230799);
		LinearLayout textHolder = view.findViewById(2131230788);
		BottomListView listView = view.findViewById(2131230878);
		BottomGridView galleryView = view.findViewById(2131230960);
		scroller.setVisibility(View.GONE);
		textHolder.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		galleryView.setVisibility(View.GONE);
		view.findViewById(2131230881).setVisibility(View.GONE);
		view.findViewById(2131230883).setVisibility(View.VISIBLE);
		view.findViewById(2131230880).setVisibility(View.VISIBLE);
		if (view.findViewById(2131230901) != null) {
			view.findViewById(2131230901).setVisibility(View.GONE);
		}
		ListView targetList;
		// group.text must not be null; an empty string selects the attachments-only branch.
		if (group.text.equals("")) {
			view.findViewById(2131230881).setVisibility(View.GONE);
			view.findViewById(2131230883).setVisibility(View.GONE);
			view.findViewById(2131230882).setVisibility(View.GONE);
			view.findViewById(2131230877).setVisibility(View.VISIBLE);
			targetList = view.findViewById(2131230877);
		} else if (!vertical) {
			view.findViewById(2131230882).setVisibility(View.GONE);
			view.findViewById(2131230880).setVisibility(View.VISIBLE);
			targetList = view.findViewById(2131230878);
		} else {
			TextView textView = view.findViewById(2131230803);
			// Raw newlines are changed to <br> because Html.fromHtml treats them as plain
			// whitespace.
			String text = group.text.replaceAll("\n", "<br>");
			// The root view id selects fullscreen or single-card font sizes in applyTextStyle.
			applyTextStyle(textView, AppState.get().settings, text, (view.getId() == 2131231187), (view.getId() == 2131231186));
			textView.setOnClickListener((view1) -> {
				onOpenClick(group, listener, view1);
			});
			textView.setOnLongClickListener((view1) -> onLongOpen(
					group, listener, view1));
			listView.setVisibility(View.GONE);
			view.findViewById(2131230880).setVisibility(View.GONE);
			view.findViewById(2131230882).setVisibility(View.VISIBLE);
			targetList = view.findViewById(2131230879);
		}
		targetList.setAdapter(new AttachmentListAdapter(
				context, group, listener, (CardView) view));
		// Resets the list to its first row so a rebound card does not keep an old scroll position.
		targetList.setSelection(0);
	}
	/**
	 * Tap on a row's name text, using the same overflow-row rule as onAttachmentFlagClick.
	 */
	private static void onTextClick(boolean isPortrait, EntryActionListener listener, ListGroup group, Item item, View view) {
		try {
			if (isPortrait) {
				listener.showAllAttachments(group);
			} else {
				item.parentGroup = group;
				listener.onAttachmentSelected(item);
			}
		} catch (IOException e) { }
	}
	/**
	 * Builds an expanded bottom sheet but does not show it. The theme depends on the roundDialogs
	 * setting. The layout is inflated without a parent, so its root layout params come from the
	 * sheet. The returned holder pairs the dialog with its root view, so callers can find child
	 * views and attach listeners before calling show().
	 */
	static SheetHolder createBottomSheet(Activity activity, int layoutRes) {
		int themeRes = AppState.get().settings.roundDialogs ? 2131755302 : 2131755301;
		BottomSheetDialog dialog = new BottomSheetDialog(activity, themeRes);

		View sheetView = activity.getLayoutInflater().inflate(layoutRes, null);
		dialog.setContentView(sheetView);
		dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

		return new SheetHolder(dialog, sheetView);
	}
	/**
	 * Shows the message with showTimedPopup for 2727 ms instead of a platform toast.
	 */
	static void showErrorToast(String toast, Activity activity) {
		showTimedPopup(toast, activity, 2727);
	}

	/**
	 * Row tap handler using the same overflow-row rule; it is the click listener each bindTextList
	 * row keeps.
	 */
	private static void onRowClick(boolean isPortrait, EntryActionListener listener, ListGroup group, Item item, View view) {
		try {
			if (isPortrait) {
				listener.showAllAttachments(group);
			} else {
				item.parentGroup = group;
				listener.onAttachmentSelected(item);
			}
		} catch (IOException e) { }
	}

	/**
	 * Shows the group in the bottom-sheet viewer. All tracked videos are stopped first. If a card
	 * controller already exists, the open sheet just reloads with the new group. Otherwise a sheet
	 * and an EntryCardController are created and stored in AppState, and the dismiss listener
	 * clears both references. The peek height is 80% of the screen height on large layouts and 89%
	 * otherwise, so a 2400 px screen gives 2136 px on a phone.
	 */
	static void openViewer(EntryActionListener listener, ListGroup group) {
		stopAllVideos();
		if (AppState.get().cardController != null) {
			AppState.get().cardController.reloadFolder(group);
		} else {
			Activity activity = null;
			// An editor listener is swapped for the main activity, so the sheet is hosted there.
			if (listener instanceof ActivityEditor) {
				listener = AppState.get().mainActivity;
			}
			activity = asActivityFromItems(listener);
			SheetHolder holder = createBottomSheet(activity, 2131427420);
			AppState.get().cardController = new EntryCardController(asActivityFromItems(listener), holder.view, group);
			AppState.get().activeDialog = holder.sheet;
			AppState.get().activeDialog.setOnDismissListener((dialog) -> {
				onPopupDismiss(dialog);
			});
			// Screen size is measured again here, so the peek height uses the current display
			// size.
			AppState.get().screenSize = new ScreenSize(AppState.get().appContext);
			double scaleFactor = AppState.get().largeLayout ? 0.8 : 0.89;
			double sheetHeight = AppState.get().screenSize.height * scaleFactor;
			holder.sheet.getBehavior().setPeekHeight((int) sheetHeight);
			// The second call passes animate=true with the same height.
			holder.sheet.getBehavior().setPeekHeight((int) sheetHeight, true);
			holder.sheet.show();
		}
	}

	/**
	 * Shows the message in a custom alert that closes when its text is tapped or after
	 * durationMillis. Any ".JPG" in the text is shown as ".jpg". The auto-dismiss runnable is
	 * stored in AppState.dismissRunnable, replacing the previous one. The Handler binds to the
	 * calling thread's looper, so this must run on a thread that has one, such as the main thread.
	 */
	static void showTimedPopup(String message, Activity activity, final int durationMillis) {
		message = message.replace(".JPG", ".jpg");
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		View popupView = LayoutInflater.from(activity).inflate(2131427435, null, false);
		builder.setView(popupView);
		android.app.AlertDialog dialog = builder.create();
		TextView popupText = popupView.findViewById(2131231666);
		popupText.setText(message);
		popupText.setVisibility(View.VISIBLE);
		popupText.setOnClickListener((view) -> {
			dismissDialogView(dialog, view);
		});
		AppState.get().dismissRunnable = () -> {
			dismissDialog(dialog);
		};
		// dismissDialog checks for null, so a popup that was already tapped away is closed again
		// without harm.
		new Handler().postDelayed(AppState.get().dismissRunnable, durationMillis);
		dialog.show();
	}
	/**
	 * Closes the action sheet before opening the editor.
	 */
	private static void dismissAndEdit(SheetHolder holder, EntryActionListener listener, ListGroup group, View view) {
		holder.sheet.dismiss();
		listener.editEntry(group);
	}
	/**
	 * Turns a date into a key string present in the day list. The key is first clamped to the
	 * store's minimum and maximum day, so 20190505 with a minimum of 20200101 gives "20200101". If
	 * tageList.items does not hold that string, the store's nearest key is tried, and then its
	 * fallback key. The result of the last lookup is returned even if the list does not hold it.
	 */
	static String resolveDateKey(int year, int month, int day) {
		Object dateKey = makeDateKey(year, month, day).longValue() < AppState.get().store.minDayOrDefault().longValue() ? AppState.get().store.minDayOrDefault() : (makeDateKey(year, month, day).longValue() > AppState.get().store.maxDayOrDefaultValue().longValue() ? AppState.get().store.maxDayOrDefaultValue() : makeDateKey(year, month, day));
		String dateKeyStr = dateKey.toString();
		if (AppState.get().tageList.items.indexOf(dateKeyStr) == -1) {
			Long keyLong = makeDateKey(year, month, day);
			keyLong.longValue();
			dateKeyStr = AppState.get().store.nearestDateKey(keyLong).toString();
			if (AppState.get().tageList.items.indexOf(dateKeyStr) == -1) {
				dateKeyStr = AppState.get().store.fallbackDateKey(keyLong).toString();
			}
		}
		return dateKeyStr;
	}
	/**
	 * Clears pendingEntry, then shows a message for an empty result or a bottom-sheet list of
	 * SearchResultAdapter rows scrolled to the top.
	 */
	static public void showListPopup(ArrayList resultList, Activity activity) {
		AppState.get().pendingEntry = null;
		if (resultList.size() == 0) {
			DiaryUtils.showMessageDialog(
					activity, AppState.get().appContext.getResources().getString(2131689618));
		} else {
			showListDialog(activity, new SearchResultAdapter(AppState.get().appContext, resultList, activity), 0);
		}
	}
	/**
	 * Closes the action sheet, then asks the listener to confirm the deletion.
	 */
	private static void dismissAndDelete(SheetHolder holder, EntryActionListener listener, ListGroup group, View view) {
		holder.sheet.dismiss();
		listener.confirmDelete(group);
	}
	/**
	 * Creates a file handle, but not the file itself, inside a fixed subfolder of the public
	 * directory of the given type. The name carries a yyMMdd-HHmmss stamp, so 2024-03-07 15:30:05
	 * gives "…-240307-153005.jpg". The absolute path is kept in AppState.pendingFilePath. Null is
	 * returned only when mkdir throws; if mkdir just returns false, the path is still returned.
	 */
	static File createPhotoFile(String folderType, String extension) {
		final String timeStamp = new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());
		final File storageDirectory = Environment.getExternalStoragePublicDirectory(folderType);
		final File imageFile = new File(storageDirectory,"LifeBook");
		if (!imageFile.exists()) {
			try {
				imageFile.mkdir();
			} catch (Exception e) {
				showErrorToast("Kann Bilderordner nicht erstellen!", AppState.get().currentActivity);
				return null;
			}
		}
		// File.toString gives the folder path, so this joins the folder and the stamped name.
		final File file = new File(imageFile + "/LifeBook-" + timeStamp + "." + extension);
		AppState.get().pendingFilePath = file.getAbsolutePath();
		return file;
	}
	/**
	 * Returns a two-element list: the primary storage root with a trailing slash, and the root of
	 * a second storage volume, or null when there is none. As a side effect it stores the first
	 * external files dir in AppState.externalRoot. The second root is rebuilt from the first two
	 * path segments, so "/storage/1A2B-3C4D/Android/data/…" gives "/storage/1A2B-3C4D/".
	 */
	static List getStorageRoots() {
		final String base = externalStorageRoot();
		Context context = AppState.get().appContext;
		final File[] externalFilesDirs = context.getExternalFilesDirs(null);
		AppState.get().externalRoot = externalFilesDirs[0].getAbsolutePath();
		int numRoots = externalFilesDirs.length;
		String external = null;
		if (numRoots > 1) {
			File secondFile = externalFilesDirs[1];
			if (secondFile != null) {
				// The path starts with "/", so parts[0] is empty and the segments needed are
				// parts[1] and parts[2].
				final String[] parts = secondFile.getAbsolutePath().split("/");
				if (parts != null &&  parts.length > 2) {
					external = "/" + parts[1] + "/" + parts[2] + "/";
				}
			}
		}
		final List storageRoots = new ArrayList();
		storageRoots.add(base);
		storageRoots.add(external);
		return storageRoots;
	}
	/**
	 * Copies while the group is still current, then closes the sheet.
	 */
	private static void dismissAndCopy(ListGroup group, SheetHolder holder, View view) {
		copyToClipboard(group);
		holder.sheet.dismiss();
	}
	/**
	 * Starts the camera app with output going to a new file under Pictures. Without all
	 * permissions it only requests them and returns, so the user must trigger capture again after
	 * granting. The file is shared through FileProvider under the "Tage" authority, which must
	 * match the provider declared in the manifest. The request code is the FotoMachen ordinal,
	 * which lets the result handler recognise it.
	 */
	static void startCameraCapture(Activity activity) throws IOException {
		if (!hasMediaPermission(activity)) {
			return;
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		AppState.get().tempFile = createPhotoFile(Environment.DIRECTORY_PICTURES, "jpg");
		if (AppState.get().tempFile != null) {
			final Uri photoURI = FileProvider.getUriForFile(activity.getApplicationContext(), "Tage", AppState.get().tempFile);
			if (photoURI != null) {
				takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// Starts only when some app can handle the capture intent, so devices with no
				// camera app do nothing.
				if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivityForResult(takePictureIntent, ScreenType.FotoMachen.ordinal());
				}
			}
		}
	}
	/**
	 * Splits on single spaces. Null or empty text gives an empty list, "a  b" gives ["a", "", "b"]
	 * because of the double space, and trailing spaces are dropped by String.split.
	 */
	static ArrayList splitWords(String text) {
		if (text == null || text.equals("")) {
			return new ArrayList();
		} else {
			String[] words = text.split(" ");
			ArrayList wordList = new ArrayList();
			wordList.addAll(Arrays.asList(words));
			return wordList;
		}
	}
	/**
	 * Opens card settings for the group's host before closing the action sheet.
	 */
	private static void dismissAndShowCardSettings(ListGroup group, SheetHolder holder, View view) {
		showCardSettings(group.host, group);
		holder.sheet.dismiss();
	}
	/**
	 * True only for portrait; landscape, square and undefined all give false.
	 */
	static boolean isPortrait(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	/**
	 * Digits 7 and 8 of the key, so 20240307 gives 7. This also works on fourteen-digit timestamp
	 * keys because the offsets count from the left.
	 */
	static int extractDay(Long dateKey) {
		return Integer.parseInt(String.valueOf(dateKey).substring(6, 8));
	}
	/**
	 * Backlinks go to the open viewer's controller when there is one, otherwise to the listener.
	 */
	private static void dismissAndShowBacklinks(SheetHolder holder, ListGroup group, EntryActionListener listener, View view) {
		holder.sheet.dismiss();
		if (AppState.get().cardController != null) {
			AppState.get().cardController.showBacklinks(group);
		} else {
			listener.showBacklinks(group);
		}
	}
	/**
	 * Tints the drawable the ImageView holds; the view must already have a drawable set.
	 */
	static void tintDrawable(ImageView imageView, int color) {
		Drawable drawable = imageView.getDrawable();
		DrawableCompat.setTint(drawable, color);
	}
	/**
	 * Returns "Weekday, " in the default locale when the weekday setting is on, and an empty
	 * string otherwise. GregorianCalendar months are zero-based, hence month - 1. DAY_OF_WEEK runs
	 * from 1 (Sunday) to 7 and indexes getWeekdays, whose slot 0 is empty. 2024-03-07 gives
	 * "Thursday, " in English.
	 */
	private static String weekdayPrefix(int year, int month, int day) {
		Calendar calendar = new GregorianCalendar(year, month - 1, day);
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] weekdays = symbols.getWeekdays();
		String weekday = "";
		if (AppState.get().settings.weekday) {
			weekday = weekdays[calendar.get(Calendar.DAY_OF_WEEK)] + ", ";
		}
		return weekday;
	}
	/**
	 * Closes the action sheet, opens the entry in the popup activity and then closes the
	 * bottom-sheet viewer, clearing its AppState references so later taps do not treat it as open.
	 */
	private static void dismissAndOpen(SheetHolder holder, ListGroup group, View view) {
		if (holder != null && holder.sheet != null) {
			holder.sheet.dismiss();
		}
		openPopup(group.host, group);
		if (AppState.get().activeDialog != null) {
			AppState.get().activeDialog.dismiss();
			AppState.get().activeDialog = null;
			AppState.get().cardController = null;
		}
	}
	/**
	 * Writes the entry to the clipboard as plain text. When the append setting is on,
	 * skipClipboardPrefix is false and the clipboard already holds plain text, that text is kept
	 * in front with a blank line. The flag is reset on every call, so a skip lasts for one copy
	 * only. The content is the title line, then the text without highlights, or else one link name
	 * per line, or else one media path per line. A title "2024-03-07" with two links A and B gives
	 * "2024-03-07\nA\nB\n".
	 */
	public static void copyToClipboard(ListGroup group) {
		String result = "";
		ClipboardManager clipboard = (ClipboardManager)AppState.get().appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		if (AppState.get().settings.append && !AppState.get().skipClipboardPrefix && (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			result = item.getText().toString() + "\n\n";
		}
		AppState.get().skipClipboardPrefix = false;
		result += group.title + "\n";
		if (!group.text.equals("")) {
			result += group.clearHighlights();
		} else if (group.text.equals("") && group.links.size() > 0) {
			for (Object attachment : group.links) {
				result += ((Item) attachment).name + "\n";
			}
		} else if (group.text.equals("") && group.mediaItems().size() > 0) {
			for (Object media : group.mediaItems()) {
				result += ((MediaItem) media).path + "\n";
			}
		}
		// The clip label is the app name; the content is result.
		ClipData clip = ClipData.newPlainText(AppState.get().appName, result);
		clipboard.setPrimaryClip(clip);
	}
	/**
	 * Taps on the title text view open the entry, and long-presses open the popup or the viewer.
	 * The second text view gets the same pair when the card has one.
	 */
	private static void bindClickListeners(ListGroup group, EntryActionListener listener, TextView title, TextView item) {
		title.setOnClickListener((view) -> {
			onCardClick(group, listener, view);
		});
		title.setOnLongClickListener((view) -> onCardLongClick(
				group, listener, view));
		if (item != null) {
			item.setOnClickListener((view) -> onOpenClick2(
					group, listener, view));
			item.setOnLongClickListener((view) -> onCardLongTap(
					group, listener, view));
		}
	}
	/**
	 * Flips the bookmark state, swaps the icon and saves through toggleFavorite.
	 */
	private static void toggleFlag(ListGroup group, ImageView imageView, View view) {
		group.bookmarked = !group.bookmarked;
		imageView.setImageResource(group.bookmarked ? 2131165393 : 2131165392);
		toggleFavorite(group);
	}
	/**
	 * Pre-builds cards for the first 27 keys of a section. It skips keys already cached and stores
	 * each non-null card from createCardItem. Tage and any unlisted kind use the day list. With 40
	 * keys only the first 27 are looked at, and with 10 keys all 10 are. An exception ends the
	 * loop quietly and keeps the cards built so far.
	 */
	static void preloadCards(ScreenKind screenKind) {
		HashMap cards = null;
		ListView listView;
		ArrayList keys;
		switch (screenKind) {
			case Jahre:
				listView = AppState.get().jahreList.listView;
				cards = AppState.get().jahreCache;
				keys = AppState.get().jahreKeys;
				break;
			case Links:
				listView = AppState.get().linkList.listView;
				cards = AppState.get().linkCache;
				keys = AppState.get().linkKeys;
				break;
			case Lesezeichen:
				listView = AppState.get().bookmarkList.listView;
				cards = AppState.get().bookmarkCache;
				keys = AppState.get().bookmarkKeys;
				break;
			default:
				listView = AppState.get().tageList.listView;
				cards = AppState.get().tageCache;
				keys = AppState.get().tageKeys;
				break;
		}
		try {
			final int numItemsToCache = keys.size() < 27 ? keys.size() : 27;
			for (int i = 0; i < numItemsToCache; i++) {
				String key = (String) keys.get(i);
				CachedPage card = (CachedPage) cards.get(key);
				if (card != null) {
					continue;
				}
				// Cards are always built with the main activity as controller, whatever screen is
				// showing.
				card = DiaryUtils.createCardItem(AppState.get().mainActivity, listView, screenKind, key, i);
				if (card != null) {
					cards.put(key, card);
				}
			}

		} catch (Exception e) { }
	}
	/**
	 * Shows a titled message with an Ok button that closes it, and turns off all-caps on the
	 * buttons. show() builds and displays the dialog itself, so the result of create() is not
	 * used.
	 */
	static void showInfoDialog(Activity activity, String title, String text) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton("Ok", (dialogInterface, i) -> {
			dismissDialogInterface(dialogInterface, i);
		});
		builder.create();
		androidx.appcompat.app.AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setAllCaps(false);
	}
	/**
	 * Saves the card settings sheet. The group arrives in the parameter named view. Each mode
	 * stays System unless one of its specific radio buttons is checked. The choice is saved, the
	 * cached card is rebuilt with an adapter refresh, an open viewer sheet and popup adapter are
	 * reloaded, and the sheet is closed.
	 */
	private static void onSaveSettings(ListGroup view, RadioButton layoutSystem, RadioButton layoutVertical, RadioButton layoutHorizontal, RadioButton selectionSystem, RadioButton selectionSingle, RadioButton selectionMultiple, EntryActionListener listener, SheetHolder holder, View v) {
		ViewMode viewMode = ViewMode.System;
		SelectionMode selectionMode = SelectionMode.System;
		if (!layoutSystem.isChecked()) {
			if (layoutVertical.isChecked()) {
				viewMode = ViewMode.Vertikal;
			} else if (layoutHorizontal.isChecked()) {
				viewMode = ViewMode.Horizontal;
			}
		}
		view.viewMode = viewMode;
		if (!selectionSystem.isChecked()) {
			if (selectionSingle.isChecked()) {
				selectionMode = SelectionMode.Einzeln;
			} else if (selectionMultiple.isChecked()) {
				selectionMode = SelectionMode.Mehrere;
			}
		}
		view.selectionMode = selectionMode;
		// The store gets the new modes before the card is rebuilt, because createCardItem reads
		// the group back from the store.
		AppState.get().store.updateGroupSettings(view);
		refreshListCache(listener, view.groupType, view.getLabel(), true);
		if (AppState.get().isPopupShowing()) {
			AppState.get().cardController.reloadFolder(view);
		}
		if (AppState.get().popupActivity != null) {
			AppState.get().popupActivity.resetAdapter();
		}
		holder.sheet.dismiss();
	}
	/**
	 * Maps a selection index to SelectionMode: 0 gives System, 1 Einzeln, 2 Mehrere, and any other
	 * value gives System.
	 */
	static SelectionMode parseGroupMode(int selectedId) {
		SelectionMode result = SelectionMode.System;
		switch (selectedId) {
			case 0:
				result = SelectionMode.System;
				break;
			case 1:
				result = SelectionMode.Einzeln;
				break;
			case 2:
				result = SelectionMode.Mehrere;
				break;
		}
		return result;
	}
	/**
	 * Shows text as HTML with the user's spacing and size; a null view is ignored. The
	 * line-spacing multiplier is 1 + 0.15 × (lineSpacing − 1), so a setting of 3 gives 1.3 and a
	 * setting of 1 gives 1.0. The size is the fullscreen size if fullscreenCard, else the single
	 * size if singleCard, else the normal text size.
	 */
	private static void applyTextStyle(TextView textView, AppSettings settings, String text, boolean fullscreenCard, boolean singleCard) {
		if (textView == null) {
			return;
		}

		textView.setVisibility(View.VISIBLE);
		textView.setLineSpacing(0, (float) (1.0f + 0.15 * (settings.lineSpacing - 1)));
		int fontSize = fullscreenCard ? settings.fullscreenTextSize : (singleCard ? settings.singleTextSize : settings.textSize);
		textView.setTextSize(fontSize);
		textView.setText(Html.fromHtml(text));
		// Scrolls back to the top so a reused view does not keep an old offset.
		textView.scrollTo(0, 0);
	}
	/**
	 * Runs when deletion is confirmed. The group is marked deleted and removed, and then the
	 * activity that showed the dialog updates itself. An editor finishes because its entry is
	 * gone, while search, main, error and popup screens drop or reload their views. Exceptions are
	 * swallowed.
	 */
	private static void onDeleteConfirm(ListGroup group, Activity activity, DialogInterface dialog, int which) {
		try {
			group.deleted = true;
			deleteEntry(group);
			if (activity instanceof ActivityEditor) {
				activity.finish();
			}
			if (activity instanceof ActivitySuchen) {
				((ActivitySuchen) activity).removeResult(group);
			}
			if (activity instanceof ActivityMain) {
				((ActivityMain) activity).updateEmptyHint();
			}
			if (activity instanceof ActivityFehler) {
				((ActivityFehler) activity).removeReference(group);
			}

			if (activity instanceof ActivityPopup) {
				((ActivityPopup) activity).reloadAfterEdit();
			}
			if (AppState.get().isPopupShowing()) {
				AppState.get().dismissPopup();
			}
		} catch (Exception e) { }

	}
	/**
	 * Maps a layout index to ViewMode: 0 gives System, 1 Horizontal, 2 Vertikal, and any other
	 * value gives System. Here 1 means horizontal, while in parseGroupMode 1 means single.
	 */
	static ViewMode parseLayoutMode(int selectedId) {
		ViewMode result = ViewMode.System;
		switch (selectedId) {
			case 0:
				result = ViewMode.System;
				break;
			case 1:
				result = ViewMode.Horizontal;
				break;
			case 2:
				result = ViewMode.Vertikal;
				break;
		}
		return result;
	}
	/**
	 * Full reload in a fixed order. Sorted key lists come first, then new adapters while
	 * refreshing is set, then the card caches are reset and preloaded, and last the main activity
	 * schedules a delayed refresh.
	 */
	static void reloadAll() {
		AppState.get().refreshing = true;
		reloadSortedCaches();
		createListAdapters();
		AppState.get().refreshing = false;
		reloadCaches();
		AppState.get().mainActivity.scheduleDelayedRefresh();
	}
	/**
	 * Cancelling the delete dialog clears the pending delete request.
	 */
	private static void onCancelDialog(DialogInterface dialog, int which) {
		AppState.get().deleteRequested = false;
	}
	/**
	 * Sets top padding to zero and keeps the other three sides; a null container is ignored.
	 */
	private static void clearTopPadding(ViewGroup container) {
		if (container == null) {
			return;
		}
		int left = container.getPaddingLeft();
		int top = 0;
		int right = container.getPaddingRight();
		int bottom = container.getPaddingBottom();
		container.setPadding(left, top, right, bottom);
	}
	/**
	 * Works out the physical screen diagonal from pixels and dpi and calls anything over 7.2
	 * inches a tablet. 1600×2560 at 320 dpi gives 5 × 8 inches, a 9.43-inch diagonal, so true.
	 * 1080×2400 at 420 dpi gives about 2.57 × 5.71 inches, 6.27 inches, so false. Any exception,
	 * such as a missing main activity, gives false.
	 */
	static boolean isTablet() {
		boolean result = false;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			AppState.get().mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float heightInInches = metrics.heightPixels / metrics.ydpi;
			float widthInInches = metrics.widthPixels / metrics.xdpi;
			double diagonalInches = Math.sqrt((widthInInches * widthInInches) + (heightInInches * heightInInches));
			if (diagonalInches > 7.2) {
				result = true;
			}
		} catch (Exception e) { }
		return result;
	}
	/**
	 * Splits the comma-separated extension filter, then trims and lowercases each part. " MP3,
	 * wav" gives ["mp3", "wav"]. An empty filter gives one empty string, because String.split on
	 * "" returns [""].
	 */
	static ArrayList parseExtensionList() {
		final ArrayList result = new ArrayList();
		String[] extensions = AppState.get().extensionFilter.split(",");
		for (String extension : extensions) {
			result.add(extension.toLowerCase().trim());
		}
		return result;
	}
	/**
	 * Tap on the vertical-mode text view; same routing as a card tap.
	 */
	private static void onOpenClick(ListGroup group, EntryActionListener listener, View view) {
		onItemTap(group, listener);
	}
	/**
	 * Returns the activity behind a controller: an EntryCardController gives its activity, and
	 * anything else is cast, which throws ClassCastException if it is not an Activity.
	 */
	static Activity asActivity(EditorListener controller) {
		if (controller instanceof EntryCardController) {
			return ((EntryCardController) controller).activity;
		}
		return (Activity) controller;
	}
	/**
	 * Filters by absolute path with case-sensitive substring checks. Any hidden segment ("/."),
	 * any path containing "thumbnails" and the lowercase messenger cache folder are rejected.
	 * "/storage/emulated/0/DCIM/.thumbnails/x.jpg" fails both of the first two checks.
	 */
	static boolean isVisibleMedia(File file) {
		return !file.getAbsolutePath().startsWith(".") && !file.getAbsolutePath().contains("/.") && !file.getAbsolutePath().contains("thumbnails") && !file.getAbsolutePath().contains("whatsapp/cache");
	}
	/**
	 * Stops audio, then picks how to play a video. The temporary group has System mode, so
	 * isSingleMode reduces to the fullView setting. With types off and fullView on, ActivityVideo
	 * plays it; otherwise an external player is used.
	 */
	static void openVideo(Activity activity, Context context, Item item) {
		stopPlayback();
		ListGroup group = new ListGroup(AppState.get().mainActivity);
		group.selectionMode = SelectionMode.System;
		if (!AppState.get().settings.useTypes && DiaryUtils.isSingleMode(group)) {
			openVideoInternal(activity, item);
		} else {
			openVideoFile(activity, context, item);
		}
	}
	/**
	 * Long-press on the vertical-mode text view; it opens the popup or the viewer through
	 * onPopupTap and consumes the event.
	 */
	private static boolean onLongOpen(ListGroup group, EntryActionListener listener, View view) {
		onPopupTap(group, listener);
		return true;
	}
	/**
	 * Same unwrapping as asActivity, for RefreshListener controllers.
	 */
	static Activity asActivityAlt(RefreshListener controller) {
		if (controller instanceof EntryCardController) {
			return ((EntryCardController) controller).activity;
		}
		return (Activity) controller;
	}
	/**
	 * First four digits of the key, so 20240307 gives 2024.
	 */
	static int extractYear(Long dateKey) {
		return Integer.parseInt(String.valueOf(dateKey).substring(0, 4));
	}
	static void openVideoFile(Activity activity, Context context, Item item) {
		stopPlayback();
		File videoFile = new File(item.name);
		if (!videoFile.exists()) {
			DiaryUtils.showMessageDialog(activity, activity.getString(2131689499) + "\r\n\n" + item.name);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri = FileProvider.getUriForFile(context, "Tage", videoFile);
				intent.setDataAndType(contentUri, "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			} catch (Exception e) {
				DiaryUtils.showMessageDialog(activity, e.getMessage());
			}
		}
	}
	/**
	 * Null-safe dismiss used by the timed auto-close runnable.
	 */
	private static void dismissDialog(AlertDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	/**
	 * Same unwrapping as asActivity, for EntryActionListener controllers.
	 */
	static Activity asActivityFromItems(EntryActionListener controller) {
		if (controller instanceof EntryCardController) {
			return ((EntryCardController) controller).activity;
		}
		return (Activity) controller;
	}
	/**
	 * Shows the year list in a bottom sheet, ordered the same way as the year list. A year of 0
	 * scrolls to the first year visible in the main list. Otherwise the first adapter item equal
	 * to the boxed year is selected. With no match the position stays 0.
	 */
	static void showYearPicker(RefreshListener listener, int year) {
		NumberAdapter adapter = new NumberAdapter(
				listener, AppState.get().appContext, AppState.get().store.loadYearNumbers(AppState.get().jahreList.reversed));
		int position = 0;
		if (year == 0) {
			position = AppState.get().jahreList.listView.getFirstVisiblePosition();
		} else {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).equals(year)) {
					position = i;
					break;
				}
			}
		}
		showListDialogAlt(listener, adapter, position);
	}
	/**
	 * Plays the video in the app's own ActivityVideo. The path goes through AppState.videoPath,
	 * not the intent, and the seek position is reset to 0 first so playback starts at the
	 * beginning.
	 */
	private static void openVideoInternal(Activity activity, Item item) {
		stopPlayback();
		File videoFile = new File(item.name);
		if (!videoFile.exists()) {
			DiaryUtils.showMessageDialog(activity, activity.getString(2131689499) + "\r\n\n" + item.name);
		} else {
			AppState.get().seekPosition = 0;
			Intent intent = new Intent(AppState.get().appContext, ActivityVideo.class);
			AppState.get().videoPath = item.name;
			activity.startActivityForResult(intent, 274188);
		}
	}
	/**
	 * Tap on the popup text closes it at once.
	 */
	private static void dismissDialogView(AlertDialog dialog, View v) {
		dialog.dismiss();
	}
	/**
	 * Recreates the four section adapters over the stored list views with the main activity, and
	 * sets each one's reversed flag from the same ab* setting that reloadSortedCaches uses to
	 * order its keys.
	 */
	static void createListAdapters() {
		ActivityMain activity = AppState.get().mainActivity;
		AppState.get().tageList = new ItemListAdapter(AppState.get().tageListView, activity, activity, ScreenKind.Tage);
		AppState.get().jahreList = new ItemListAdapter(AppState.get().jahreListView, activity, activity, ScreenKind.Jahre);
		AppState.get().linkList = new ItemListAdapter(AppState.get().linkListView, activity, activity, ScreenKind.Links);
		AppState.get().bookmarkList = new ItemListAdapter(AppState.get().bookmarkListView, activity, activity, ScreenKind.Lesezeichen);
		AppState.get().tageList.reversed = AppState.get().settings.abDays;
		AppState.get().jahreList.reversed = AppState.get().settings.abYears;
		AppState.get().linkList.reversed = AppState.get().settings.abLinks;
		AppState.get().bookmarkList.reversed = AppState.get().settings.abBookmarks;
	}
	/**
	 * Binds a card's header, icons and listeners, then fills its body with the binder that matches
	 * the root view id. The whole body sits in one try, so any exception leaves the card partly
	 * bound without a report. searchMode selects subtitles, highlighting and the check icon.
	 * isSearchResult keeps the layout's corner radius and adds search-style tap handlers.
	 */
	public static void bindCardView(View view, ListGroup group, EntryActionListener listener, Context context, boolean searchMode, boolean isSearchResult, boolean fromPopup) {
		if (group == null) {
			return;
		}
		try {
			float radius = 0.0f;
			// Compact cards and active selection mode give square corners. Otherwise the rounded
			// setting gives a radius of 25, and search results keep the layout's own radius.
			if (!isSearchResult && view instanceof CardView && (AppState.get().compactCards || AppState.get().selectionActive)) {
				CardView cardView = (CardView) view;
				cardView.setRadius(radius);
			} else if (view instanceof CardView && !isSearchResult) {
				CardView cardView = (CardView) view;
				cardView.setRadius(AppState.get().settings.rounded ? radius = 25.0f : radius);
			}
			TextView textDate = view.findViewById(2131230805);
			TextView textBody = view.findViewById(2131230802);

			// The first card in a list loses its top padding unless borders are on.
			if (group.isFirst && !AppState.get().settings.border) {
				ViewGroup container = view.findViewById(2131231348);
				clearTopPadding(container);
			}

			// In on-top mode without article format, a card with no media loses top padding on its
			// text container, and a card with media but no image border loses it on its media
			// container.
			if (AppState.get().settings.onTop && !AppState.get().settings.articleFormat) {
				if (group.mediaItems().size() == 0) {
					ViewGroup container = view.findViewById(2131230789);
					clearTopPadding(container);
				}

				if (!AppState.get().settings.imageBorder && group.mediaItems().size() != 0) {
					ViewGroup container = view.findViewById(2131231348);
					clearTopPadding(container);
				}
			} else if (!AppState.get().settings.onTop && AppState.get().settings.articleFormat) {

			}

			final AppSettings settings = AppState.get().settings;

			ImageView flagView = view.findViewById(2131230781);
			ImageView optionsView = view.findViewById(2131230780);
			ImageView stareView = view.findViewById(2131230779);
			ImageView checkView = null;

			// The copy icon shows when the setting allows it or when the card sits in the popup;
			// tapping it copies the entry.
			if (stareView != null) {
				if (settings.showClippi || (listener instanceof ActivityPopup)) {
					stareView.setVisibility(View.VISIBLE);
				} else {
					stareView.setVisibility(View.GONE);
				}
				stareView.setOnClickListener((stare) -> {
					onCopyTap(group, stare);
				});
			}

			// In search mode the check icon asks for a delete confirmation.
			if (searchMode) {
				checkView = view.findViewById(2131230782);
				checkView.setOnClickListener((check) -> {
					onCheckClick(
							listener, group, check);
				});
			}

			// checkView is only found in search mode, so selection mode changes the icons only on
			// search cards, where the check replaces the options and copy icons.
			if (AppState.get().selectionActive && checkView != null) {
				checkView = view.findViewById(2131230782);
				checkView.setOnClickListener((check) -> {
					onCheckTap(
							listener, group, check);
				});
				optionsView.setVisibility(View.GONE);
				checkView.setVisibility(View.VISIBLE);
				stareView.setVisibility(View.GONE);
			}
			// Search cards show the subtitle in the header instead of the title.
			textDate.setText(searchMode ? group.subtitle : group.title);
			// Header size follows the card kind: fullscreen, single, or the normal title size.
			int dateSize = view.getId() == 2131231187 ? settings.fullscreenTitleSize
					: (view.getId() == 2131231186 ? settings.singleTitleSize : settings.titleSize);
			textDate.setTextSize(dateSize);
			textDate.setTypeface(null, AppState.get().settings.bold ? Typeface.BOLD : Typeface.NORMAL);
			ImageView editImageView = view.findViewById(2131231248);
			if (editImageView != null) {
				editImageView.setOnClickListener((edit) -> {
					onEditTap(
							group, edit);
				});
			}
			ImageView shareIcon = view.findViewById(2131231247);
			if (shareIcon != null) {
				shareIcon.setOnClickListener((share) -> {
					onBacklinksTap(
							group, listener, share);
				});
			}

			ImageView cameraImageView = view.findViewById(2131231244);
			if (cameraImageView != null) {
				cameraImageView.setOnClickListener((camera) -> onEditTap2(
						listener, group, camera));
			}

			ImageView selectImageView = view.findViewById(2131230782);
			if (selectImageView != null) {
				selectImageView.setOnClickListener((select) -> onSelectTap(
						listener, group, select));
			}

			optionsView.setOnClickListener((item) -> {
				onCardTapAction(searchMode, group, listener, view, item);
			});
			flagView.setOnClickListener((flag) -> {
				onFlagTap2(
						group, flagView, flag);
			});

			// Bookmark icon matches the stored state; favourite entries hide the bookmark and
			// check icons.
			flagView.setImageResource(group.bookmarked ? 2131165393 : 2131165392);
			if (group.groupType == ScreenKind.Favoriten) {
				flagView.setVisibility(View.GONE);
				checkView.setVisibility(View.GONE);
			}
			// In search mode with hidden card titles only the header is bound and the body is
			// hidden.
			if (searchMode && AppState.get().hideCardTitle) {
				textBody.setVisibility(View.GONE);
				return;
			}

			// Tapping the header opens the editor.
			textDate.setOnClickListener((item) -> onTitleTap(
					group, listener, item));
			// Search cards also get a long-press on the header and a tap on the body.
			if (searchMode || isSearchResult) {
				textDate.setOnLongClickListener((item) -> onCardLongTap2(
						listener, group, item));
				textBody.setOnClickListener((item) -> handleOpenItem(
						listener, group, item));
			}
			TextView textBody2 = view.findViewById(2131230804);
			bindClickListeners(group, listener, textBody, textBody2);
			// Search cards show the highlighted text. Other cards choose their binder from the
			// root view id, and unknown ids use the generic text binder.
			if (searchMode && !AppState.get().hideCardTitle) {
				group.highlightTerms(
						AppState.get().filterState.searchTerms, AppState.get().filterState.wholeWords);
				textBody.setText(Html.fromHtml(group.highlightedText()));
			} else if (view.getId() == 2131231184) {
				DiaryUtils.bindTextCard(listener, group, view, context);
			} else if (view.getId() == 2131231183) {
				DiaryUtils.bindSimpleCard(
						listener, group, view, context);
			} else if (view.getId() == 2131231182) {
				DiaryUtils.bindGridCard(listener, group, view, context);
			} else if (view.getId() == 2131231181) {
				DiaryUtils.bindImageCard(listener, group, view, context);
			} else {
				DiaryUtils.bindTextContent(context, listener, group, view, searchMode, isSearchResult);
				bindClickListeners(group, listener, textBody, textBody2);
				// A non-search card with blank short text hides its body, and with no links it
				// also hides both attachment containers.
				if (!isSearchResult && group.shortText.trim().equals("")) {
					textBody.setVisibility(View.GONE);
					if (group.links.size() == 0) {
						view.findViewById(2131230799).setVisibility(View.GONE);
						view.findViewById(2131230788).setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			// The exception text is kept only in a local variable and nothing is shown.
			String error = e.toString();
		}

	}
	/**
	 * Resets every tracked inline video. Playback stops, the overlay hides, the URI is cleared,
	 * the view ends up visible, and its placeholder (alternate or normal) is shown again. The list
	 * is then cleared, so each holder is reset only once.
	 */
	static void stopAllVideos() {
		for (final PlaybackHolder holder : AppState.get().activeVideos) {
			holder.videoView.stopPlayback();
			holder.overlay.setVisibility(View.INVISIBLE);
			holder.videoView.setVideoURI(null);
			holder.videoView.setVisibility(View.GONE);
			holder.videoView.setVisibility(View.VISIBLE);
			if (holder.useAlt) {
				holder.altPlaceholder.setVisibility(View.VISIBLE);
			} else {
				holder.placeholder.setVisibility(View.VISIBLE);
			}
		}
		AppState.get().activeVideos.clear();
	}
	/**
	 * Tap on the second text view; same routing as a card tap.
	 */
	private static void onOpenClick2(ListGroup group, EntryActionListener listener, View view) {
		onItemTap(group, listener);
	}
	/**
	 * Counts occurrences of one character: countChar("a/b/c", '/') gives 2. A null text throws.
	 */
	static int countChar(String text, char c) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Switches an already bound card between the multi-item gallery (Mehrere) and the pager (any
	 * other mode). pagerContainer and galleryView must already have been set on the group by
	 * bindCounter. The mode is saved and the section's cached card is rebuilt without an adapter
	 * refresh. refreshing is set only around that update. Other sections are not rebuilt.
	 */
	static void showCardContent(Context context, EntryActionListener listener, ListGroup group, View view, boolean isSearch, boolean forceSingle) {
		View galleryContainer = null;
		if (group.selectionMode == SelectionMode.Mehrere) {
			group.pagerContainer.setVisibility(View.GONE);
			bindGallery(context, listener, group, view, isSearch);
			galleryContainer = group.galleryView;
		} else {
			group.galleryView.setVisibility(View.GONE);
			bindPager(context, listener, group, view, isSearch, forceSingle);
			galleryContainer = group.pagerContainer;
		}
		galleryContainer.setVisibility(View.VISIBLE);
		AppState.get().refreshing = true;
		AppState.get().store.updateGroupSettings(group);
		switch (group.groupType) {
			case Tage:
				refreshListCache(group.host, ScreenKind.Tage, group.getLabel(), false);
				break;
			case Jahre:
				refreshListCache(group.host, ScreenKind.Jahre, group.getLabel(), false);
				break;
			case Links:
				refreshListCache(group.host, ScreenKind.Links, group.getLabel(), false);
				break;
			case Lesezeichen:
				refreshListCache(group.host, ScreenKind.Lesezeichen, group.getLabel(), false);
				break;
		}
		AppState.get().refreshing = false;
	}
	/**
	 * Drops one card from a section cache without notifying any adapter. Sections outside the four
	 * main lists are ignored, and exceptions are swallowed.
	 */
	static void removeFromCache(ScreenKind section, String key) {
		try {
			HashMap targetCache = null;
			switch (section) {
				case Tage:
					targetCache = AppState.get().tageCache;
					break;
				case Jahre:
					targetCache = AppState.get().jahreCache;
					break;
				case Links:
					targetCache = AppState.get().linkCache;
					break;
				case Lesezeichen:
					targetCache = AppState.get().bookmarkCache;
					break;
			}
			if (targetCache != null && targetCache.get(key) != null) {
				targetCache.remove(key);
			}
		} catch (Exception e) { }
	}
	/**
	 * Long-press on the card body opens the popup or the viewer and consumes the event.
	 */
	private static boolean onCardLongClick(ListGroup group, EntryActionListener listener, View view) {
		onPopupTap(group, listener);
		return true;
	}
	/**
	 * Grid column count: large layouts use 6 in portrait and 8 in landscape, others use 3 and 5.
	 */
	static int getColumnCount(Activity activity) {
		boolean portrait = isPortrait(activity);
		return AppState.get().largeLayout ? (portrait ? 6 : 8) : (portrait ? 3 : 5);
	}
	/**
	 * Fills the card text and then its attachment and media areas. The flags change meaning along
	 * the way: bindCardView's searchMode arrives as icons and becomes bindLayoutOptions' isPopup,
	 * while isSearchResult arrives as isPopup, selects the full text, and becomes
	 * bindLayoutOptions' isCard. Errors are shown in a message dialog.
	 */
	static void bindTextContent(Context context, EntryActionListener listener, ListGroup group, View view, boolean icons, boolean isPopup) {
		try {
			final AppSettings settings = AppState.get().settings;
			final String textContent = isPopup ? group.text : group.shortText;

			String content = textContent.replaceAll("\n", "<br>");
			// While the main screen is searching, the full group.text is used after highlightTerms
			// in place of the short text.
			if (AppState.get().mainActivity.inSearchMode) {
				group.highlightTerms(
						AppState.get().filterState.searchTerms, AppState.get().filterState.wholeWords);
				content = group.text.replaceAll("\n", "<br>");
			}

			final TextView textDate = view.findViewById(2131230802);
			final TextView txtView2 = view.findViewById(2131230804);

			// Both text views get the same content; whichever the layout does not contain is null
			// and is skipped.
			applyTextStyle(textDate, settings, content, (view.getId() == 2131231187), (view.getId() == 2131231186));
			applyTextStyle(txtView2, settings, content, (view.getId() == 2131231187), (view.getId() == 2131231186));

			bindLayoutOptions(context, listener, group, icons, isPopup, view);

			bindCounter(context, listener, group, view, isPopup);
		} catch (Exception e) {
			final String error = e.toString();
			DiaryUtils.showMessageDialog(AppState.get().mainActivity, "KAFUE\n" + error);
		}
	}
	/**
	 * Builds one card for a cache. It returns null for an empty key, for error-screen keys
	 * starting "FA-", when the key cannot be parsed, or when the store has no such entry. Day keys
	 * may contain dashes: "2024-03-07" becomes 20240307. Search, error and bookmark keys carry a
	 * T, J or L prefix that picks the lookup. The Favoriten case finds no group, so it always
	 * returns null.
	 */
	static CachedPage createCardItem(EntryActionListener controller, ViewGroup parent, ScreenKind screen, String key, int index) {
		if (key.equals("") || (screen == ScreenKind.Fehler && key.startsWith("FA-"))) {
			return null;
		}
		int layoutId;
		ListGroup group = null;
		Activity activity = null;

		switch (screen) {
			case Tage:
				long dateKey = Long.parseLong(key.replaceAll("-", ""));
				group = AppState.get().store.findDay(controller, dateKey, false);
				break;
			case Jahre:
				int yearKey = Integer.parseInt(key);
				group = AppState.get().store.findYear(controller, yearKey, false);
				break;
			case Links:
				group = AppState.get().store.findLink(controller, key, false);
				break;
			case Suchen:
			case Fehler:
			case ActivitySuchen:
			case Lesezeichen:
				PrefixedPath path = new PrefixedPath(key);
				try {
					switch (path.prefix) {
						case "T":
							group = AppState.get().store.findDay(controller, Long.parseLong(path.path), false);
							break;
						case "J":
							group = AppState.get().store.findYear(controller, Integer.parseInt(path.path), false);
							break;
						case "L":
							group = AppState.get().store.findLink(controller, path.path, false);
							break;
					}
				} catch (Exception e) {
					return null;
				}
				break;
			case Favoriten:
				break;
		}
		if (group == null) {
			return null;
		}
		View view = null;
		activity = asActivityFromItems(controller);
		Context context = activity.getApplicationContext();
		// Search screens, or any search activity host, use their own card layout and skip the
		// layout choice below.
		if (screen == ScreenKind.ActivitySuchen || (controller instanceof ActivitySuchen)) {
			view = LayoutInflater.from(context).inflate(2131427390, (ViewGroup) parent, false);
		}
		// imageBorder is saved because one branch changes it for the duration of this bind.
		boolean origImageBorder = AppState.get().settings.imageBorder;
		if (view == null) {
			if (AppState.get().settings.articleFormat) {
				final Random rnd = new Random();
				final int randomNd = rnd.nextInt(100);
				// roughly every third text entry gets the random card style
				if (!group.text.equals("") && ((index % 3 == 0) && (randomNd < 27))) {
					// The border is forced on only while this card is bound; it is restored from
					// origImageBorder after bindCardView.
					AppState.get().settings.imageBorder = true;
					view = inflateCardLayoutAlt((ViewGroup) parent, context);
				} else if (group.text.equals("") && group.links.size() > 0 && group.mediaItems().size() == 0) {
					layoutId = 2131427387;
					view = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) parent, false);
				} else if (group.text.equals("") && group.mediaItems().size() == 1 && group.links.size() == 0) {
					layoutId = AppState.get().largeLayout ? 2131427389 : 2131427385;
					view = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) parent, false);
				} else if (group.text.equals("") && (group.links.size() >= 0 || group.mediaItems().size() > 1)) {
					layoutId = 2131427386;
					view = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) parent, false);
				} else if (!group.text.equals("") && group.mediaItems().size() > 0) {
					layoutId = AppState.get().largeLayout ? 2131427389 : 2131427385;
					view = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) parent, false);
				} else {
					layoutId = 2131427388;
					view = LayoutInflater.from(context).inflate(layoutId, (ViewGroup) parent, false);
				}
			} else if (AppState.get().settings.onTop) {
				view = inflateCardLayout((ViewGroup) parent, context);
			} else {
				view = inflateCardLayoutAlt((ViewGroup) parent, context);
			}
		}
		// Only index 0 is marked as first, which bindCardView uses to clear top padding.
		group.isFirst = index == 0;
		// Binding uses the group's own host, not the controller passed in.
		bindCardView(view, group, group.host, context, screen == ScreenKind.ActivitySuchen, false, false);
		AppState.get().settings.imageBorder = origImageBorder;
		// The card keeps its index so refreshListCache can rebuild it at the same position.
		return new CachedPage(index, view, key, group);
	}
	private static void onCardClick(ListGroup group, EntryActionListener listener, View view) {
		onItemTap(group, listener);
	}
	/**
	 * Plays an audio file with the shared media player. A missing file shows a message with its
	 * path. The player must exist and be idle, and prepare() blocks the calling thread until the
	 * file is ready. Videos are stopped before playback starts, and the main screen and any popup
	 * are told about the new play state. An IOException is only printed.
	 */
	static void playAudio(Activity activity, Item item, ImageView imageView) {
		final File audioFile = new File(item.name);
		if (!audioFile.exists()) {
			DiaryUtils.showMessageDialog(activity, activity.getString(2131689499) + "\r\n\n" + item.name);
		} else {
			Uri musicUri = Uri.fromFile(audioFile);
			AppState.get().mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				AppState.get().mediaPlayer.setDataSource(activity.getApplicationContext(), musicUri);
				stopAllVideos();
				AppState.get().mediaPlayer.prepare();
				AppState.get().mediaPlayer.start();
				AppState.get().mainActivity.refreshPlayState();
				if (AppState.get().popupActivity != null) {
					AppState.get().popupActivity.onEmptyHook();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Binds the image-style card. Card text is flattened: newlines and <br> become spaces and size
	 * and heading tags are removed. With no text, no media and some links, only the attachment row
	 * shows. With no text and two or more media items, a horizontal thumbnail strip shows at a
	 * fifth of the screen width, so 216 px on a 1080 px screen. Any media otherwise shows as a
	 * vertical single-item list, and no media hides the gallery.
	 */
	private static void bindImageCard(EntryActionListener listener, ListGroup group, View view, Context context) {
		try {
			String turbo = group.cardText();
			if (!turbo.equals("")) {
				turbo = turbo.replaceAll("\n", " ").replaceAll("<br>", " ").replaceAll("<big>", "").replaceAll("</big>", "").replaceAll("<small>", "").replaceAll("</small>", "").replaceAll("<h1>", "").replaceAll("</h1>", "").replaceAll("<h2>", "").replaceAll("</h2>", "").replaceAll("<h3>", "").replaceAll("</h3>", "");
			}
			TextView textBody = view.findViewById(2131230802);
			textBody.setVisibility(View.VISIBLE);

			textBody.setTextSize(AppState.get().settings.textSize);
			textBody.setText(Html.fromHtml(turbo));
			textBody.scrollTo(0, 0);

			TextView textDate = view.findViewById(2131230805);
			textDate.setText(group.title);

			RecyclerView list = view.findViewById(2131230794);
			RecyclerView gallery = view.findViewById(2131230795);
			HorizontalScrollView messageScroller = view.findViewById(2131230799);

			if (turbo.equals("") && group.mediaItems().size() == 0 && group.links.size() > 0) {
				bindAttachments(context, listener, group, view);
				gallery.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
				textBody.setVisibility(View.GONE);
			} else if (turbo.equals("") && group.mediaItems().size() > 1) {
				final int margin = 15;
				group.galleryView = list;
				RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				list.setLayoutManager(layoutManager);
				RecyclerView.Adapter adapter = new ItemGridAdapter(context, group, listener, (CardView)view, margin, false, AppState.ArticleMode.ArtikelViele);
				list.setAdapter(adapter);
				list.setLayoutManager(layoutManager);
				gallery.setVisibility(View.GONE);
				view.findViewById(2131231153).setVisibility(View.GONE);
				textBody.setVisibility(View.GONE);
				messageScroller.setVisibility(View.GONE);
				final ViewGroup.LayoutParams params = list.getLayoutParams();
				((LinearLayout.LayoutParams) params).height = AppState.get().screenSize.width / 5;
				list.setVisibility(View.VISIBLE);
			} else if (group.mediaItems().size() > 0){
				RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
				gallery.setLayoutManager(layoutManager);
				gallery.setAdapter(new ItemGridAdapter(context, group, listener, (CardView)view, 20, false, AppState.ArticleMode.ArtikelEinzeln));
				gallery.setLayoutManager(layoutManager);
				list.setVisibility(View.GONE);
				gallery.setVisibility(View.VISIBLE);
			} else {
				gallery.setVisibility(View.GONE);
			}

			// Links always get their attachment row; without links, a card with text gets 60 more
			// units of body height.
			if (group.links.size() > 0) {
				bindAttachments(context, listener, group, view);
			} else {
				if (!group.text.equals("")) {
					textBody.getLayoutParams().height += 60;
				}
			}
		} catch (Exception e) {
			String error = e.getMessage().toString();
			DiaryUtils.showMessageDialog(AppState.get().mainActivity, error);
		}
	}
	/**
	 * Rebuilds one card in a section cache and can refresh that list. Unknown sections return at
	 * once. A cached card gives up its index and is evicted. A new key is placed at the end, so a
	 * cache of 12 cards gives position 12. Only error cards are built with the passed controller;
	 * the rest use the main activity. If no card can be built, the old one stays evicted.
	 * Exceptions are swallowed.
	 */
	static void refreshListCache(EntryActionListener controller, ScreenKind section, String key, boolean reload) {
		try {
			ItemListAdapter adapter = null;
			ListView targetListView = null;
			HashMap targetCache = null;
			switch (section) {
				case Tage:
					targetListView = AppState.get().tageList.listView;
					targetCache = AppState.get().tageCache;
					adapter = AppState.get().tageList;
					break;
				case Jahre:
					targetListView = AppState.get().jahreList.listView;
					targetCache = AppState.get().jahreCache;
					adapter = AppState.get().jahreList;
					break;
				case Links:
					targetListView = AppState.get().linkList.listView;
					targetCache = AppState.get().linkCache;
					adapter = AppState.get().linkList;
					break;
				case Lesezeichen:
					targetListView = AppState.get().bookmarkList.listView;
					targetCache = AppState.get().bookmarkCache;
					adapter = AppState.get().bookmarkList;
					break;
				case Fehler:
					targetListView = AppState.get().errorListAdapter.listView;
					targetCache = AppState.get().errorCache;
					adapter = AppState.get().errorListAdapter;
					break;
				default:
					return;
			}
			int position = 0;
			if (targetCache != null && (targetCache.get(key) != null)) {
				position = ((CachedPage) targetCache.get(key)).index;
				targetCache.remove(key);
			} else {
				position = targetCache == null || targetCache.get(key) != null ? 0 : targetCache.size();
			}
			final CachedPage entry = createCardItem(section == ScreenKind.Fehler ? controller : AppState.get().mainActivity, targetListView, section, key, position);
			if (entry != null) {
				targetCache.put(key, entry);
				if (reload) {
					adapter.refresh();
				}
			}
		} catch (Exception e) {
			e.toString();
		}
	}
	/**
	 * Long-press on the second text view opens the popup or the viewer and consumes the event.
	 */
	private static boolean onCardLongTap(ListGroup group, EntryActionListener listener, View view) {
		onPopupTap(group, listener);
		return true;
	}
	/**
	 * Checks, and if needed requests, the media and camera permissions. Below API 33 it needs
	 * storage read and write plus camera; from API 33 it needs image, audio and video read plus
	 * camera. The request is asynchronous, so the check right after it still sees the old state,
	 * and the first call returns false until the user has granted and tries again. A false result
	 * also shows a timed message.
	 */
	static boolean hasMediaPermission(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
			}
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA}, 0);
			}
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		String error = activity.getString(2131689647);
		DiaryUtils.showErrorToast(error, activity);
		return false;
	}
	/**
	 * Binds the grid-style card: the title, a horizontal thumbnail strip a fifth of the screen
	 * width high that is hidden when there is no media, and then the attachment row.
	 */
	private static void bindGridCard(EntryActionListener listener, ListGroup group, View view, Context context) {
		try {
			TextView textBody = view.findViewById(2131230805);
			textBody.setText(group.title);

			RecyclerView gallery = view.findViewById(2131230794);
			HorizontalScrollView messageScroller = view.findViewById(2131230799);
			final int margin = 15;
			group.galleryView = gallery;
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			gallery.setLayoutManager(layoutManager);
			gallery.setAdapter(new ItemGridAdapter(context, group, listener, (CardView) view, margin, false, AppState.ArticleMode.ArtikelViele));
			gallery.setLayoutManager(layoutManager);
			messageScroller.setVisibility(View.GONE);
			final ViewGroup.LayoutParams params = gallery.getLayoutParams();
			((LinearLayout.LayoutParams) params).height = AppState.get().screenSize.width / 5;
			gallery.setVisibility(group.mediaItems().size() == 0 ? View.GONE : View.VISIBLE);
			bindAttachments(context, listener, group, view);
		} catch (Exception e) {
			String error = e.getMessage().toString();
			DiaryUtils.showMessageDialog(AppState.get().mainActivity, error);
		}
	}
	/**
	 * Removes a key from a map and refreshes the bookmark list, but only when the key was present;
	 * a null map is ignored.
	 */
	static void removeFromMap(HashMap map, String key) {
		try {
			if (map == null || (map.get(key) == null)) {
				return;
			}
			map.remove(key);
			AppState.get().bookmarkList.refresh();
		} catch (Exception e) { }
	}
	/**
	 * Closes the info dialog from its Ok button.
	 */
	private static void dismissDialogInterface(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	/**
	 * Sets the thumbnail for a media item whose image was not loaded the normal way. The three
	 * marker paths map to built-in drawables. Any other path gets the error drawable, marks the
	 * item as flagged and, if errorText is given, shows the message from errorMessageResId with
	 * the path minus its root prefix. The placeholder is hidden in every case.
	 */
	static void loadThumbnail(ImageView target, MediaItem item, TextView errorText, ImageView placeholder, int errorMessageResId) {
		if (placeholder != null) {
			placeholder.setVisibility(View.INVISIBLE);
		}
		switch (item.path) {
			case "xB1x":
				target.setImageDrawable(AppState.get().appContext.getResources().getDrawable(2131165311));
				break;
			case "xB2x":
				target.setImageDrawable(AppState.get().appContext.getResources().getDrawable(2131165310));
				break;
			case "xB3x":
				target.setImageDrawable(AppState.get().appContext.getResources().getDrawable(2131165312));
				break;
			default:
				target.setImageDrawable(AppState.get().appContext.getResources().getDrawable(2131165502));
				item.flagged = true;
				if (errorText != null) {
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(AppState.get().appContext.getString(errorMessageResId));
					stringBuilder.append("\n\n");
					stringBuilder.append(item.path.replace(AppState.get().rootPath, "").replace(AppState.get().rootName, ""));
					errorText.setText(stringBuilder.toString());
					errorText.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	/**
	 * Binds the simple card: the title plus the vertical attachment list at full text size.
	 */
	private static void bindSimpleCard(EntryActionListener listener, ListGroup group, View view, Context context) {
		TextView textContent = view.findViewById(2131230805);
		textContent.setText(group.title);
		bindTextList(context, listener, group, view, false);
	}
	/**
	 * Opens the entry in the popup activity. Videos are stopped and pendingEntry is set first. An
	 * open bottom-sheet viewer is closed so only one view shows. A running popup activity just
	 * receives the new entry; otherwise ActivityPopup is started for a result.
	 */
	static void openPopup(EntryActionListener controller, ListGroup item) {
		stopAllVideos();
		AppState.get().pendingEntry = item;
		if (AppState.get().isPopupShowing()) {
			AppState.get().dismissPopup();
		}
		if (AppState.get().popupActivity != null) {
			AppState.get().popupActivity.setEntry(item);
		} else {
			Intent intent = new Intent(AppState.get().appContext, ActivityPopup.class);
			asActivityFromItems(controller).startActivityForResult(intent, 274188);
		}
	}
	/**
	 * Same marker-path rules as loadThumbnail for the zoomable image view, with a fixed error
	 * message resource.
	 */
	static void loadImageView(SubsamplingScaleImageView view, MediaItem item, TextView textView) {
		switch (item.path) {
			case "xB1x":
				view.setImage(ImageSource.resource(2131165311));
				break;
			case "xB2x":
				view.setImage(ImageSource.resource(2131165310));
				break;
			case "xB3x":
				view.setImage(ImageSource.resource(2131165312));
				break;
			default:
				view.setImage(ImageSource.resource(2131165502));
				item.flagged = true;
				if (textView != null) {
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(AppState.get().appContext.getString(2131689548));
					stringBuilder.append("\n\n");
					stringBuilder.append(item.path.replace(AppState.get().rootPath, "").replace(AppState.get().rootName, ""));
					textView.setText(stringBuilder.toString());
					textView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	/**
	 * Binds the text-style card. The flattened text shows first. With no text and any media, a
	 * horizontal thumbnail strip replaces it. With no text, no media and some links, only the
	 * attachment row shows. The attachment scroller is hidden when there are no links.
	 */
	private static void bindTextCard(EntryActionListener listener, ListGroup group, View view, Context context) {
		try {
			String turbo = group.cardText();
			if (!turbo.equals("")) {
				turbo = turbo.replaceAll("\n", " ").replaceAll("<br>", " ").replaceAll("<big>", "").replaceAll("</big>", "").replaceAll("<small>", "").replaceAll("</small>", "").replaceAll("<h1>", "").replaceAll("</h1>", "").replaceAll("<h2>", "").replaceAll("</h2>", "").replaceAll("<h3>", "").replaceAll("</h3>", "");
			}

			TextView textBody = view.findViewById(2131230802);
			textBody.setVisibility(View.VISIBLE);

			textBody.setTextSize(AppState.get().settings.textSize);
			textBody.setText(Html.fromHtml(turbo));
			textBody.scrollTo(0, 0);

			TextView textContent = view.findViewById(2131230805);
			textContent.setText(group.title);

			RecyclerView gallery = view.findViewById(2131230794);
			HorizontalScrollView messageScroller = view.findViewById(2131230799);

			if (turbo.equals("") && group.mediaItems().size() == 0 && group.links.size() > 0) {
				bindAttachments(context, listener, group, view);
				gallery.setVisibility(View.GONE);
				textBody.setVisibility(View.GONE);
			} else if (turbo.equals("") && group.mediaItems().size() > 0) {
				final int margin = 15;
				group.galleryView = gallery;
				RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				gallery.setLayoutManager(layoutManager);
				RecyclerView.Adapter adapter = new ItemGridAdapter(context, group, listener, (CardView)view, margin, false, AppState.ArticleMode.ArtikelViele);
				gallery.setAdapter(adapter);
				gallery.setLayoutManager(layoutManager);
				textBody.setVisibility(View.GONE);
				messageScroller.setVisibility(View.GONE);
				final ViewGroup.LayoutParams params = gallery.getLayoutParams();
				((LinearLayout.LayoutParams) params).height = AppState.get().screenSize.width / 5;
				gallery.setVisibility(View.VISIBLE);
			}

			if (group.links.size() > 0) {
				bindAttachments(context, listener, group, view);
			} else {
				view.findViewById(2131230799).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			String error = e.getMessage().toString();
			DiaryUtils.showMessageDialog(AppState.get().mainActivity, error);
		}
	}
	static void openWebLink(Activity activity, Item item) {
		String url = item.name;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		activity.startActivity(browserIntent);
	}
	/**
	 * Shares a file through a chooser. The file goes through FileProvider and is always typed as
	 * image/jpg. Errors are shown with a timed message.
	 */
	static void shareFile(String filePath, Context context, final Activity activity) {
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpg");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "Tage", new File(filePath)));
			activity.startActivity(Intent.createChooser(intent, context.getString(2131689571)));
		} catch (Exception e) {
			DiaryUtils.showErrorToast(e.getMessage(), activity);
		}
	}
	/**
	 * Rebuilds the horizontal attachment row and hides the vertical list container. Items come in
	 * sortedItems order, and items with no name or caption are skipped. The row layout depends on
	 * the card kind and on whether the host is the popup. With no links the row, its scroller and
	 * another container are hidden. The attachment holder must exist in the layout, since it is
	 * used without a null check.
	 */
	private static void bindAttachments(Context context, EntryActionListener listener, ListGroup group, View view) {
		LinearLayout attachmentHolder = view.findViewById(2131230787);
		LinearLayout outerHolder = view.findViewById(2131230788);
		HorizontalScrollView horizontalScroller = view.findViewById(2131230799);
		if (outerHolder != null) {
			outerHolder.setVisibility(View.GONE);
		}
		if (group.links != null && group.links.size() != 0) {
			if (horizontalScroller != null) {
				horizontalScroller.setVisibility(View.VISIBLE);
			}
			// Old rows are removed first, so binding again does not duplicate them.
			attachmentHolder.removeAllViews();
			for (final Item item : (ArrayList<Item>) group.sortedItems()) {
				if (item.name == null || item.caption == null) {
					continue;
				}
				int rowLayout = (view.getId() == 2131231182 || view.getId() == 2131231181 || view.getId() == 2131231184) ? 2131427391 : ((listener instanceof ActivityPopup) ? 2131427395 : 2131427393);
				final LinearLayout rowView = (LinearLayout) LayoutInflater.from(context).inflate(rowLayout, null, false);

				TextView nameView = (TextView) rowView.findViewById(2131230823);
				nameView.setText(item.caption);
				nameView.setTag(item);
				nameView.setTextColor(ContextCompat.getColor(context, 2131034160));

				// Entries that cannot be reached are struck through and recoloured.
				if (!isAttachmentAvailable(listener, item)) {
					nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					nameView.setTextColor(ContextCompat.getColor(context, 2131034167));
				}

				final ImageView image = (ImageView) rowView.findViewById(2131230822);
				DiaryUtils.setIconForType(item, image, false);

				rowView.setOnClickListener((view1) -> {
					onAttachmentOpen(item, group, listener, view1);
				});
				rowView.setOnLongClickListener((view1) -> onAttachmentLongClick(
						listener, item, view1));
				nameView.setOnLongClickListener((view1) -> onAttachmentLongClickName(
						listener, item, view1));
				nameView.setOnClickListener((view1) -> onAttachmentTextClick(
						item, group, listener, view1));

				rowView.setOnClickListener((view1) -> onAttachmentRowClick(
						item, group, listener, view1));
				attachmentHolder.addView(rowView);
			}
		} else {
			attachmentHolder.setVisibility(View.GONE);
			if (horizontalScroller != null) {
				horizontalScroller.setVisibility(View.GONE);
			}
			if (view.findViewById(2131230901) != null) {
				view.findViewById(2131230901).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Shares a file with a MIME type guessed from its name; an unknown extension leaves the type
	 * null.
	 */
	static void shareFileFromFile(File file, Context context, final Activity activity) {
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			Uri uri = FileProvider.getUriForFile(context, "Tage", file);
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			intent.setType(mimeType);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(Intent.createChooser(intent, context.getString(2131689571)));
		} catch (Exception e) {
			showErrorToast(e.getMessage(), activity);
		}
	}
	/**
	 * Opens the image pager at the given item. From the main activity, with no pending entry,
	 * outside the multi-item strip and for non-favourite entries, an entry with no short text and
	 * no links that does not hold exactly one media item opens in the popup instead. Otherwise
	 * pendingEntry and currentImage are set and ActivityBilderPager starts.
	 */
	static void openGallery(Activity activity, ListGroup group, MediaItem item, AppState.ArticleMode mode) {
		if (AppState.get().pendingEntry == null && mode != AppState.ArticleMode.ArtikelViele && !(activity instanceof ActivityPopup) && activity instanceof ActivityMain && group.groupType != ScreenKind.Favoriten && group.groupType != ScreenKind.FavoritenSuche) {
			if (group.shortText.equals("") && group.links.size() == 0 && group.mediaItems().size() != 1) {
				openPopup((EntryActionListener) activity, group);
				return;
			}
		}
		final Intent intent = new Intent(activity, ActivityBilderPager.class);
		AppState.get().pendingEntry = group;
		AppState.get().currentImage = item;
		activity.startActivityForResult(intent, 274188);
	}
	/**
	 * Rebuilds the vertical attachment list, showing at most eight rows. The countdown starts at 8
	 * and loses one per item shown. When it reaches 0, that row shows the "more" text padded with
	 * spaces, gets the deleted icon, skips the strikethrough, and opens the full attachment list
	 * when tapped. With 12 links rows 1 to 7 are real and row 8 is "more"; with exactly 8 links
	 * the eighth link also becomes "more". reduced picks the smaller row layout and keeps its own
	 * text size.
	 */
	private static void bindTextList(Context context, EntryActionListener listener, ListGroup group, View view, boolean reduced) {
		HorizontalScrollView scroller = view.findViewById(2131230799);
		LinearLayout list = view.findViewById(2131230788);
		scroller.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);

		list = view.findViewById(2131230788);

		if (group.links != null && group.links.size() != 0) {
			list.removeAllViews();
			final int rowLayout = reduced ? 2131427393 : 2131427392;
			boolean saveImages = false;
			int remaining = 8;
			for (final Item item : (ArrayList<Item>) group.sortedItems()) {
				if (item.name == null || item.caption == null) {
					continue;
				}
				String displayName = item.caption;
				remaining--;
				// the eighth row turns into a "show more" entry
				if (remaining == 0) {
					displayName = AppState.get().appContext.getString(2131689812) + "                                ";
					saveImages = true;
				}
				final LinearLayout rowView = (LinearLayout) LayoutInflater.from(context).inflate(rowLayout, null, false);

				TextView nameView = (TextView) rowView.findViewById(2131230823);
				nameView.setText(displayName);
				nameView.setTag(item);
				nameView.setTextColor(ContextCompat.getColor(context, 2131034160));

				// Full rows use the user's text size; reduced rows keep the layout's size.
				if (!reduced) {
					nameView.setTextSize(AppState.get().settings.textSize);
				}

				if (!saveImages && !isAttachmentAvailable(listener, item)) {
					nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					nameView.setTextColor(ContextCompat.getColor(context, 2131034167));
				}

				final ImageView image = (ImageView) rowView.findViewById(2131230822);
				DiaryUtils.setIconForType(item, image, saveImages);

				// The flag is copied into an effectively final local so the lambdas can capture
				// it.
				boolean finalSaveImages = saveImages;
				rowView.setOnClickListener((view1) -> {
					onAttachmentFlagClick(
							finalSaveImages, listener, group, item, view1);
				});
				rowView.setOnLongClickListener((view1) -> onItemClickHandler(
						finalSaveImages, listener, group, item, view1));
				nameView.setOnLongClickListener((view1) -> onTextLongClick(
						finalSaveImages, listener, group, item, view1));
				nameView.setOnClickListener((view1) -> onTextClick(
						finalSaveImages, listener, group, item, view1));

				rowView.setOnClickListener((view1) -> onRowClick(
						finalSaveImages, listener, group, item, view1));
				list.addView(rowView);
				// The loop stops after the overflow row, so later items are never inflated.
				if (remaining == 0) {
					break;
				}
			}
		} else {
			list.setVisibility(View.GONE);
			scroller.setVisibility(View.GONE);
			if (view.findViewById(2131230901) != null) {
				view.findViewById(2131230901).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Inflates the on-top card layout for the current grid mode; an unlisted mode returns null.
	 */
	private static View inflateCardLayout(ViewGroup parent, Context context) {
		LayoutInflater inflater = null;
		switch (AppState.get().gridMode) {
			case SquareGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427381, parent, false);
			case LargeGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427382, parent, false);
			case SquareImageGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427383, parent, false);
			case LargeImageGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427384, parent, false);
		}
		return null;
	}
	/**
	 * Saves a new item order. Each item gets a 1-based position in list order and the group's
	 * date, year or link key. Store items use the image update and persistent ones the
	 * virtual-link update, so [a, b, c] gets positions 1, 2, 3. Favourites store the sort by path
	 * instead. Every element must be a MediaItem. The cached card is rebuilt afterwards without an
	 * adapter refresh.
	 */
	static void applyItemOrder(ListGroup group, List sortedItems) {
		switch (group.groupType) {
			case Tage:
				for (int i = 0, len = sortedItems.size(); i < len; ++i) {
					MediaItem item = (MediaItem) sortedItems.get(i);
					item.date = group.date;
					item.position = i + 1;
					if (!item.persistent) {
						AppState.get().store.updateDayImage(item);
					} else {
						AppState.get().store.updateDayVirtualLink(item);
					}
				}
				break;
			case Jahre:
				for (int i = 0, len = sortedItems.size(); i < len; ++i) {
					MediaItem item = (MediaItem) sortedItems.get(i);
					item.year = group.year;
					item.position = i + 1;
					if (!item.persistent) {
						AppState.get().store.updateYearImage(item);
					} else {
						AppState.get().store.updateYearVirtualLink(item);
					}
				}
				break;
			case Links:
				for (int i = 0, len = sortedItems.size(); i < len; ++i) {
					MediaItem item = (MediaItem) sortedItems.get(i);
					item.link = group.link;
					item.position = i + 1;
					if (!item.persistent) {
						AppState.get().store.updateLinkImage(item);
					} else {
						AppState.get().store.updateLinkVirtualLink(item);
					}
				}
				break;
			case Favoriten:
				for (int i = 0, len = sortedItems.size(); i < len; ++i) {
					MediaItem item = (MediaItem) sortedItems.get(i);
					item.position = i + 1;
					AppState.get().store.setFavoriteSort(item.path, item.position);

				}
				break;
		}
		refreshListCache(group.host, group.groupType, group.getLabel(), false);
	}
	/**
	 * Shows the entry action sheet and wires its buttons. Edit, delete, backlinks and open close
	 * the sheet before acting, while copy and settings act first. The bookmark button toggles in
	 * place and leaves the sheet open.
	 */
	static void showActionSheet(ListGroup group, EntryActionListener listener, boolean cardView) {
		SheetHolder holder = createBottomSheet(group.activity, 2131427425);
		View dialog = holder.view;

		ImageView edit = dialog.findViewById(2131231244);
		edit.setOnClickListener((view) -> {
			dismissAndEdit(holder, listener, group, view);
		});

		ImageView delete = dialog.findViewById(2131231243);
		delete.setOnClickListener((view) -> {
			dismissAndDelete(holder, listener, group, view);
		});

		ImageView copy = dialog.findViewById(2131231242);
		copy.setOnClickListener((view) -> {
			dismissAndCopy(group, holder, view);
		});

		ImageView settings = dialog.findViewById(2131231248);
		settings.setOnClickListener((view) -> {
			dismissAndShowCardSettings(group, holder, view);
		});

		ImageView backlinksView = dialog.findViewById(2131231247);
		backlinksView.setOnClickListener((view) -> {
			dismissAndShowBacklinks(holder, group, listener, view);
		});

		ImageView flag = dialog.findViewById(2131231245);
		flag.setOnClickListener((view) -> {
			dismissAndOpen(holder, group, view);
		});
		// Outside a card, with no viewer sheet open, the open-in-popup button is disabled and
		// greyed out.
		if (!cardView && AppState.get().activeDialog == null && AppState.get().cardController == null) {
			flag.setEnabled(false);
			tintDrawable(flag, ContextCompat.getColor(AppState.get().appContext, 2131034164));
			TextView flagText = dialog.findViewById(2131231246);
			flagText.setTextColor(ContextCompat.getColor(AppState.get().appContext, 2131034164));
		}
		ImageView flag2 = dialog.findViewById(2131231241);
		flag2.setImageResource(group.bookmarked ? 2131165393 : 2131165392);
		flag2.setOnClickListener((view) -> {
			toggleFlag(
					group, flag2, view);
		});
		holder.sheet.show();
	}
	/**
	 * Inflates the non-on-top card layout for the current grid mode; an unlisted mode returns
	 * null.
	 */
	private static View inflateCardLayoutAlt(ViewGroup parent, Context context) {
		LayoutInflater inflater = null;
		switch (AppState.get().gridMode) {
			case SquareGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427377, (ViewGroup) parent, false);
			case LargeGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427378, (ViewGroup) parent, false);
			case SquareImageGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427379, (ViewGroup) parent, false);
			case LargeImageGrid:
				inflater = LayoutInflater.from(context);
				return inflater.inflate(2131427380, (ViewGroup) parent, false);
		}
		return null;
	}
	/**
	 * Single-item mode applies when the global fullView setting is on or the group is set to
	 * Einzeln.
	 */
	static boolean isSingleMode(ListGroup group) {
		return AppState.get().settings.fullView || group.selectionMode == SelectionMode.Einzeln;
	}
	/**
	 * Shows the per-entry settings sheet. The entry is read back from the store so the radio
	 * buttons match the saved modes, and a mode that matches none leaves its group unchecked.
	 * Saving writes into the group passed in, not the one read back.
	 */
	static void showCardSettings(EntryActionListener controller, ListGroup group) {
		ListGroup resolvedGroup = AppState.get().store.refreshItem(controller, group);
		SheetHolder holder = createBottomSheet(asActivityFromItems(controller), 2131427426);
		View view = holder.view;

		Button accept = view.findViewById(2131231351);
		RadioButton systemRb = view.findViewById(2131231352);
		RadioButton singleRb = view.findViewById(2131231349);
		RadioButton multipleRb = view.findViewById(2131231350);
		RadioButton systemLayoutRb = view.findViewById(2131231354);
		RadioButton verticalRb = view.findViewById(2131231355);
		RadioButton horizontalRb = view.findViewById(2131231353);
		SelectionMode selectionMode = resolvedGroup.selectionMode;
		if (selectionMode == SelectionMode.System) {
			systemRb.setChecked(true);
		} else if (selectionMode == SelectionMode.Einzeln) {
			singleRb.setChecked(true);
		} else if (selectionMode == SelectionMode.Mehrere) {
			multipleRb.setChecked(true);
		}
		ViewMode viewMode = resolvedGroup.viewMode;
		if (viewMode == ViewMode.System) {
			systemLayoutRb.setChecked(true);
		} else if (viewMode == ViewMode.Vertikal) {
			verticalRb.setChecked(true);
		} else if (viewMode == ViewMode.Horizontal) {
			horizontalRb.setChecked(true);
		}
		accept.setOnClickListener((v) -> {
			onSaveSettings(group, systemLayoutRb, verticalRb, horizontalRb, systemRb, singleRb, multipleRb, controller, holder, v);
		});
		holder.sheet.show();
	}
	/**
	 * Switches the card to the multi-item gallery and rebinds its media area.
	 */
	private static void onSelectMultiple(ListGroup group, Context context, EntryActionListener listener, View card, boolean searchMode, boolean isSearchResult, View v) {
		group.selectionMode = SelectionMode.Mehrere;
		DiaryUtils.showCardContent(context, listener, group, card, searchMode, isSearchResult);
	}
	/**
	 * Sizes the media area of a card and chooses between pager and gallery. The side margins are
	 * 32 with image borders and 0 without, except in the popup. Fullscreen and single cards, and
	 * cards with primary items while a border setting is on, get a computed height: width minus
	 * contentPadding × multiplier, divided by density, plus 2 for each border setting on normal
	 * cards. A 1080 px width, padding 16, both borders on and density 2.625 give (1080 − 64) /
	 * 2.625 = 387, then 391. The containers are stored on the group for showCardContent.
	 */
	private static void bindCounter(Context context, EntryActionListener listener, ListGroup group, View view, boolean isPopup) {
		try {
			RelativeLayout counterLayout = view.findViewById(2131230796);
			LinearLayout.LayoutParams counterLayoutParams = (LinearLayout.LayoutParams) counterLayout.getLayoutParams();
			int margin = AppState.get().settings.imageBorder ? 32 : 0;
			int size = group.mediaItems() != null ? group.mediaItems().size() : 0;
			int initialBottomMargin = counterLayoutParams.bottomMargin;
			int initialTopMargin = counterLayoutParams.topMargin;
			if (!isPopup) {
				counterLayoutParams.setMargins(margin, initialTopMargin, margin, initialBottomMargin);
			}

			if ((view.getId() == 2131231186 || view.getId() == 2131231187) || (group.primaryItems.size() > 0 && (AppState.get().settings.imageBorder || AppState.get().settings.border))) {
				// The multiplier adds 2 for each enabled border setting; fullscreen and single
				// cards always use 2.
				int multiplicand = AppState.get().settings.imageBorder ? 2 : 0;
				multiplicand += AppState.get().settings.border ? 2 : 0;
				multiplicand = view.getId() == 2131231186 || view.getId() == 2131231187 ? 2 : multiplicand;
				final int diff = ActivityMain.contentPadding * multiplicand;
				int targetHeight = AppState.get().screenSize.width - diff;
				final float scale = AppState.get().density;
				targetHeight = (int) (targetHeight / scale);
				if (!(view.getId() == 2131231186 || view.getId() == 2131231187)) {
					targetHeight += AppState.get().settings.imageBorder ? 2 : 0;
				}
				targetHeight += !(view.getId() == 2131231186 || view.getId() == 2131231187) && AppState.get().settings.border ? 2 : 0;
				counterLayout.getLayoutParams().height = targetHeight;
			}
			RelativeLayout galleryContainer = view.findViewById(2131230797);
			RecyclerView galleryList = view.findViewById(2131230794);
			group.pagerContainer = galleryContainer;
			group.galleryView = galleryList;
			// With no media the area is hidden and the body text loses its top padding, and
			// nothing else is bound.
			if (size == 0) {
				counterLayout.setVisibility(View.GONE);
				TextView bodyText = view.findViewById(2131230802);
				final int bodyLeft = bodyText.getPaddingLeft();
				final int bodyBottom = bodyText.getPaddingBottom();
				final int bodyRight = bodyText.getPaddingRight();
				final int bodyTop = 0;
				bodyText.setPadding(bodyLeft, bodyTop, bodyRight, bodyBottom);
				return;
			}
			counterLayout.setVisibility(View.VISIBLE);
			TextView counterText = view.findViewById(2131230801);
			counterText.setText(Integer.toString(size));
			// The strip is used when single mode is off and each item gets 400 px: on a 1440 px
			// screen 3 items (1200) qualify and 4 (1600) do not. Exactly two items never use the
			// strip.
			boolean useGallery = !isSingleMode(group) && size > 0 && size * 400 < AppState.get().screenSize.width;
			if (size == 2) {
				useGallery = false;
			}
			// The pager is chosen for non-Mehrere groups when fullView or a non-System mode
			// applies, and also for the strip case and for a single item. The useGallery result is
			// passed to bindPager as forceSingle.
			if ((group.selectionMode != SelectionMode.Mehrere && (AppState.get().settings.fullView || group.selectionMode != SelectionMode.System)) || useGallery || group.mediaItems().size() == 1) {
				galleryList.setVisibility(View.GONE);
				bindPager(context, listener, group, view, isPopup, useGallery);
				galleryContainer.setVisibility(View.VISIBLE);
			} else {
				galleryContainer.setVisibility(View.GONE);
				bindGallery(context, listener, group, view, isPopup);
				galleryList.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			String error = e.toString();
			DiaryUtils.showMessageDialog(AppState.get().mainActivity, "BIVA\n" + error);
		}
	}
	/**
	 * Card tap routing, in order: an open viewer sheet is closed; in the popup activity the popup
	 * is finished and forgotten; search and error screens, main search mode, or the
	 * long-tap-fullscreen setting open the viewer; otherwise the popup opens.
	 */
	private static void onItemTap(ListGroup group, EntryActionListener listener) {
		if (AppState.get().isPopupShowing()) {
			AppState.get().activeDialog.dismiss();
			AppState.get().activeDialog = null;
			AppState.get().cardController = null;
		} else if (listener instanceof ActivityPopup) {
			AppState.get().popupActivity = null;
			((ActivityPopup) listener).finish();
		} else if (listener instanceof ActivitySuchen || listener instanceof ActivityFehler || AppState.get().mainActivity.inSearchMode || AppState.get().settings.longTapFullscreen) {
			openViewer(listener, group);
		} else {
			openPopup(listener, group);
		}
	}
	/**
	 * Tap on the page counter opens the item editor.
	 */
	private static void onImageNav(ListGroup group, View view) {
		openItemEditor(group);
	}
	/**
	 * Binds the swipeable pager for a card's media. The preview arrow is hidden when forceSingle
	 * is set, and the navigation row is hidden for a single item. An offscreen limit of 1 keeps
	 * one neighbouring page loaded on each side. With the indicator setting on, a counter shows
	 * "1/N" and follows the selected page; otherwise the counter card is hidden.
	 */
	static void bindPager(Context context, EntryActionListener listener, ListGroup group, View view, boolean isPopup, boolean forceSingle) {
		ViewPager pager = view.findViewById(2131230793);
		TextView pageCounter = view.findViewById(2131230800);
		RelativeLayout navContainer = view.findViewById(2131230785);
		CardView counterContainer = view.findViewById(2131230777);
		RelativeLayout counterRow = view.findViewById(2131230786);

		ImageView showVideoNav = view.findViewById(2131230784);
		showVideoNav.setVisibility(forceSingle ? View.INVISIBLE : View.VISIBLE);
		showVideoNav.setOnClickListener(new PreviewClickListener(group, context, listener, view, isPopup, forceSingle));

		navContainer.setVisibility(group.mediaItems().size() == 1 ? View.GONE : View.VISIBLE);
		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(listener, context, group, (CardView) view);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(1);
		if (AppState.get().settings.indicator) {
			// The counter row is hidden when there is only one page.
			counterRow.setVisibility(pagerAdapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
			String counterLabel = "1/" + pagerAdapter.getCount();
			pageCounter.setText(counterLabel);
			// In the popup, tapping the counter does nothing.
			if (!isPopup) {
				pageCounter.setOnClickListener((view1) -> {
					onImageNav(
							group, view1);
				});
			}
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

				@Override
				public void onPageScrollStateChanged(int state) { }

				@Override
				public void onPageSelected(int position) {
					String counterLabel = position + 1 + "/" + pagerAdapter.getCount();
					pageCounter.setText(counterLabel);
				}
			});
			if (group.mediaItems().size() > 1) {
				navContainer.setVisibility(View.VISIBLE);
			}
			counterContainer.setOnClickListener((view1) -> {
				onPagerTap(
						group, view1);
			});
		} else {
			counterContainer.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Long-press routing: the search activity opens the popup itself; main search mode, or
	 * long-tap-fullscreen turned off, opens the viewer sheet; otherwise the popup opens.
	 */
	private static void onPopupTap(ListGroup group, EntryActionListener listener) {
		if (AppState.get().currentActivity instanceof ActivitySuchen) {
			openPopup((EntryActionListener) AppState.get().currentActivity, group);
		} else if (AppState.get().mainActivity.inSearchMode || !AppState.get().settings.longTapFullscreen) {
			openViewer(listener, group);
		} else {
			openPopup(listener, group);
		}
	}
	/**
	 * Tap on the counter card opens the item editor.
	 */
	private static void onPagerTap(ListGroup group, View view) {
		openItemEditor(group);
	}
	/**
	 * Binds the horizontal thumbnail strip, with the thumbnail margin taken from the counter
	 * area's left margin. The back arrow switches the card to single mode, and isSingle is passed
	 * on as onGalleryTap's isSearch. The navigation card follows the indicator setting, is hidden
	 * for exactly two items, and opens the item editor when tapped.
	 */
	static void bindGallery(Context context, EntryActionListener listener, ListGroup group, View view, boolean isSingle) {
		RecyclerView gallery = view.findViewById(2131230794);

		final RelativeLayout counterLayout = view.findViewById(2131230796);
		ImageView backward = view.findViewById(2131230783);
		backward.setOnClickListener((view1) -> {
			onGalleryTap(
					group, context, listener, view, isSingle, view1);
		});

		LinearLayout.LayoutParams counterLayoutParams = (LinearLayout.LayoutParams) counterLayout.getLayoutParams();
		final int thumbnailMargin = counterLayoutParams.leftMargin;
		gallery.setVisibility(View.VISIBLE);
		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		gallery.setLayoutManager(layoutManager);
		final RecyclerView.Adapter adapter = new ItemGridAdapter(context, group, listener, (CardView) view, thumbnailMargin, isSingle, AppState.ArticleMode.Standard);
		gallery.setAdapter(adapter);
		gallery.setLayoutManager(layoutManager);
		CardView navCard = view.findViewById(2131230778);
		navCard.setVisibility(AppState.get().settings.indicator ? View.VISIBLE : View.INVISIBLE);
		navCard.setOnClickListener((view1) -> {
			onGalleryTap2(
					group, view1);
		});

		if (group.mediaItems().size() == 2) {
			navCard.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Parses an integer: "42" gives 42, while "4x" or null gives 0, so invalid text cannot be told
	 * apart from a real 0.
	 */
	static Integer parseIntSafe(String text) {
		try {
			return Integer.valueOf(text);
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Forces single mode and rebinds the card's media area as a pager.
	 */
	private static void onGalleryTap(ListGroup group, Context context, EntryActionListener listener, View card, boolean isSearch, View v) {
		group.selectionMode = SelectionMode.Einzeln;
		DiaryUtils.showCardContent(context, listener, group, card, isSearch, false);
	}
	/**
	 * Opens the picture list and editor for the group, checking in order. Selection mode goes to
	 * the error activity's chooser. An open viewer sheet starts ActivityBilderListeUndEditor from
	 * the sheet's activity with pendingEntry set and the BilderPopup ordinal as request code. A
	 * running popup activity uses its own editor. Otherwise the main activity opens the entry.
	 */
	static void openItemEditor(ListGroup group) {
		if (AppState.get().selectionActive) {
			AppState.get().errorActivity.openPictureChooser(group);
		} else if (AppState.get().cardController != null) {
			AppState.get().pendingEntry = group;
			Intent intent = new Intent(AppState.get().appContext, ActivityBilderListeUndEditor.class);
			intent.putExtra("BottomUp", "274188");
			AppState.get().cardController.activity.startActivityForResult(intent, ScreenType.BilderPopup.ordinal());
		} else if (AppState.get().popupActivity != null) {
			AppState.get().popupActivity.openListEditor(group);
		} else {
			AppState.get().mainActivity.openEntry(group);
		}
	}
	/**
	 * Parses a long: "20240307" gives 20240307L; invalid text or null gives 0L.
	 */
	static Long parseLongSafe(String text) {
		try {
			return Long.valueOf(text);
		} catch (Exception e) {
			return 0L;
		}
	}
	/**
	 * Tap on the gallery's navigation card opens the item editor.
	 */
	private static void onGalleryTap2(ListGroup group, View view) {
		openItemEditor(group);
	}
	/**
	 * Shows an adapter in a bottom-sheet list scrolled to scrollPos. The peek height is 60% of the
	 * cached screen height on large layouts and 70% otherwise, so 2400 px gives 1680 px on a
	 * phone. The sheet is kept in AppState.popupDialog.
	 */
	static void showListDialog(Activity activity, BaseAdapter myadapter, int scrollPos) {
		SheetHolder holder = createBottomSheet(activity, 2131427416);
		View dialog = holder.view;

		ListView list = dialog.findViewById(2131230768);
		list.setAdapter(myadapter);
		list.setSelection(scrollPos);

		final float scaleFactor = AppState.get().largeLayout ? 0.6f : 0.7f;
		final float sheetHeight = AppState.get().screenSize.height * scaleFactor;
		holder.sheet.getBehavior().setPeekHeight((int) sheetHeight);
		holder.sheet.getBehavior().setPeekHeight((int) sheetHeight, true);
		holder.sheet.show();
		AppState.get().popupDialog = holder.sheet;
	}
	/**
	 * Saves a bookmark change. A deleted or unbookmarked entry is first removed from the bookmark
	 * list by title. The entry is saved with the current timestamp key. Its section list refreshes
	 * while the bookmark screen is showing. Its cached card is rebuilt with a refresh. A
	 * bookmarked entry is added to the bookmark list, which then refreshes. Other group types skip
	 * the save step.
	 */
	static void toggleFavorite(ListGroup group) {
		if (group.deleted || !group.bookmarked) {
			AppState.get().bookmarkList.removeLink(group.getTitle());
		}
		switch (group.groupType) {
			case Tage:
				AppState.get().store.updateDay(
						group.date, group.text, group.bookmarked, group.viewMode, group.selectionMode, currentTimestampKey());
				if (AppState.get().currentScreen == ScreenKind.Lesezeichen) {
					AppState.get().tageList.refresh();
				}
				break;
			case Jahre:
				AppState.get().store.updateYear(
						group.year, group.text, group.bookmarked, group.viewMode, group.selectionMode, currentTimestampKey());
				if (AppState.get().currentScreen == ScreenKind.Lesezeichen) {
					AppState.get().jahreList.refresh();
				}
				break;
			case Links:
				AppState.get().store.updateLink(
						group.link, group.text, group.bookmarked, group.viewMode, group.selectionMode, currentTimestampKey());

				if (AppState.get().currentScreen == ScreenKind.Lesezeichen) {
					AppState.get().linkList.refresh();
				}
				break;
		}
		refreshListCache(group.host, group.groupType, group.getLabel(), true);
		if (group.bookmarked) {
			AppState.get().bookmarkList.addEntry(group, true);
		}
		AppState.get().bookmarkList.refresh();
	}
	/**
	 * Clears the viewer references when the sheet closes, so taps no longer treat it as open.
	 */
	private static void onPopupDismiss(DialogInterface d) {
		AppState.get().cardController = null;
		AppState.get().activeDialog = null;
	}
	/**
	 * Same as showListDialog with a different layout, a RefreshListener host and a fresh
	 * screen-size measurement before the peek height is computed.
	 */
	static void showListDialogAlt(RefreshListener listener, BaseAdapter myadapter, int scrollPos) {
		SheetHolder holder = createBottomSheet(asActivityAlt(listener), 2131427417);
		View dialog = holder.view;

		ListView list = dialog.findViewById(2131230768);
		list.setAdapter(myadapter);
		list.setSelection(scrollPos);
		AppState.get().screenSize = new ScreenSize(AppState.get().appContext);
		final float scaleFactor = AppState.get().largeLayout ? 0.6f : 0.7f;
		final float sheetHeight = AppState.get().screenSize.height * scaleFactor;
		holder.sheet.getBehavior().setPeekHeight((int) sheetHeight);
		holder.sheet.getBehavior().setPeekHeight((int) sheetHeight, true);
		holder.sheet.show();
		AppState.get().popupDialog = holder.sheet;
	}
	/**
	 * Opens an attachment by its one-letter kind: W web, V video, A audio, M map, B document.
	 * Other kinds, such as the T, J and L entry links, do nothing here.
	 */
	static void openAttachment(Activity activity, Context context, Item item, ImageView imageView) {
		switch (item.kind) {
			case "W":
				openWebLink(activity, item);
				break;
			case "V":
				openVideo(activity, context, item);
				break;
			case "A":
				playAudio(activity, item, imageView);
				break;
			case "M":
				openMap(activity, item);
				break;
			case "B":
				openEpub(activity, context, item);
				break;
		}
	}
	/**
	 * The copy icon on a card copies the entry.
	 */
	private static void onCopyTap(ListGroup group, View share) {
		copyToClipboard(group);
	}
	/**
	 * Opens a document in an external app with a MIME type from its extension, so "book.PDF" gives
	 * "pdf" and then application/pdf. An unknown extension leaves the type null. A missing file or
	 * a failure is shown as a message.
	 */
	private static void openEpub(Activity activity, Context context, Item item) {
		File file = new File(item.name);
		if (!file.exists()) {
			DiaryUtils.showMessageDialog(activity, activity.getString(2131689499) + "\r\n\n" + item.name);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri = FileProvider.getUriForFile(context, "Tage", file);
				String extension = getFileExtension(file);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				intent.setDataAndType(contentUri, mimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			} catch (Exception e) {
				DiaryUtils.showMessageDialog(activity, e.getMessage());
			}
		}
	}
	/**
	 * Reports whether an attachment can be reached. B, V and A must exist on disk. W and M always
	 * count as reachable. T, J and L must be found in the store, and a non-numeric name for T or J
	 * throws NumberFormatException to the caller. Unknown kinds count as reachable.
	 */
	static boolean isAttachmentAvailable(EntryActionListener controller, Item attachment) {
		boolean result;
		switch (attachment.kind) {
			case "B":
			case "V":
			case "A":
				result = new File(attachment.name).exists();
				break;
			case "W":
			case "M":
				result = true;
				break;
			case "T":
				long dateKey = Long.parseLong(attachment.name);
				result = AppState.get().store.findDay(controller, dateKey, false) != null;
				break;
			case "J":
				result = AppState.get().store.findYear(controller, Integer.parseInt(attachment.name), false) != null;
				break;
			case "L":
				result = AppState.get().store.findLink(controller, attachment.name, false) != null;
				break;
			default:
				result = true;
				break;
		}
		return result;
	}
	/**
	 * The check icon on search cards asks for a delete confirmation.
	 */
	private static void onCheckClick(EntryActionListener listener, ListGroup group, View view) {
		listener.confirmDelete(group);
	}
	/**
	 * Evicts a card from one of the four section caches and notifies that adapter. If the key is
	 * not cached, or the section is not one of the four, it returns without notifying. Exceptions
	 * are swallowed.
	 */
	static void removeFromCacheAndRefresh(ScreenKind screenKind, String key) {
		try {
			BaseAdapter adapter = null;
			switch (screenKind) {
				case Tage:
					if (AppState.get().tageCache.get(key) != null) {
						AppState.get().tageCache.remove(key);
						adapter = AppState.get().tageList;
					} else {
						return;
					}
					break;
				case Jahre:
					if (AppState.get().jahreCache.get(key) != null) {
						AppState.get().jahreCache.remove(key);
						adapter = AppState.get().jahreList;
					} else {
						return;
					}
					break;
				case Links:
					if (AppState.get().linkCache.get(key) != null) {
						AppState.get().linkCache.remove(key);
						adapter = AppState.get().linkList;
					} else {
						return;
					}
					break;
				case Lesezeichen:
					if (AppState.get().bookmarkCache.get(key) != null) {
						AppState.get().bookmarkCache.remove(key);
						adapter = AppState.get().bookmarkList;
					} else {
						return;
					}
					break;
				default:
					return;
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) { }
	}
	/**
	 * Sets and tints the row icon for an attachment kind. With deleted set, which bindTextList
	 * passes for its overflow row, a fixed icon is shown untinted and the method returns. Link
	 * icons get a top margin of -1, trying LinearLayout params and then RelativeLayout params; the
	 * cast that does not fit fails and is ignored. Unlisted kinds keep the layout's icon but are
	 * still tinted.
	 */
	static void setIconForType(Item item, ImageView image, boolean deleted) {
		if (deleted) {
			image.setImageResource(2131165413);
			return;
		}

		switch (item.kind) {
			case "M":
				image.setImageResource(2131165411);
				break;
			case "W":
				image.setImageResource(2131165426);
				break;
			case "B":
				image.setImageResource(2131165394);
				break;
			case "V":
				image.setImageResource(2131165423);
				break;
			case "A":
				image.setImageResource(2131165389);
				break;
			case "T":
				image.setImageResource(2131165395);
				break;
			case "J":
				image.setImageResource(2131165407);
				break;
			case "L":
				image.setImageResource(2131165414);
				ViewGroup.LayoutParams params = image.getLayoutParams();
				if (params != null) {
					try {
						((LinearLayout.LayoutParams)params).topMargin = -1;
						image.setLayoutParams(params);
					} catch (Exception e) { }
				}

				if (params != null) {
					try {
						((RelativeLayout.LayoutParams)params).topMargin = -1;
						image.setLayoutParams(params);
					} catch (Exception e) { }
				}
				break;
		}
		tintDrawable(image, ContextCompat.getColor(AppState.get().appContext, 2131034160));
	}
	/**
	 * The selection check asks for a delete confirmation.
	 */
	private static void onCheckTap(EntryActionListener listener, ListGroup group, View v) {
		listener.confirmDelete(group);
	}
	/**
	 * Public entry point that switches a card to the multi-item gallery.
	 */
	public static void onPreviewClick(ListGroup group, Context context, EntryActionListener listener, View card, boolean searchMode, boolean isSearchResult, View v) {
		onSelectMultiple(group, context, listener, card, searchMode, isSearchResult, v);
	}
	/**
	 * Resets the AppState caches while refreshing is set, pre-builds up to 27 cards for each of
	 * the four sections, then starts a PageLoadTask for the day screen of the main activity.
	 */
	static void reloadCaches() {
		AppState.get().refreshing = true;
		AppState.get().reset();
		AppState.get().refreshing = false;
		preloadCards(ScreenKind.Tage);
		preloadCards(ScreenKind.Jahre);
		preloadCards(ScreenKind.Links);
		preloadCards(ScreenKind.Lesezeichen);
		final PageLoadTask loadPages = new PageLoadTask();
		loadPages.execute(new ActivityContext(AppState.get().mainActivity, ScreenKind.Tage));
	}
	/**
	 * Chooses between list and text layouts for attachments. pivot is 1 for Vertikal, or for
	 * System when linksVertical is on. On the isCard path the threshold is leftRange × rightRange,
	 * so a phone layout under 1400 px with no popup and no media gives 11 × 17 = 187 words.
	 * vertical stays true only with pivot 1, more than one link and a wordCount at or below the
	 * threshold. Otherwise pivot 0 gives the horizontal row and 1 the vertical list, reduced when
	 * isPopup.
	 */
	private static void bindLayoutOptions(Context context, EntryActionListener listener, ListGroup group, boolean isPopup, boolean isCard, View view) {
		int pivot = group.viewMode == ViewMode.Vertikal || (group.viewMode == ViewMode.System && AppState.get().settings.linksVertical) ? 1 : 0;
		if (isCard) {
			view.findViewById(2131230882).setVisibility(View.VISIBLE);
			if (AppState.get().largeLayout) {
				final ImageView right = view.findViewById(2131230781);
				LinearLayout.LayoutParams rightLayout = (LinearLayout.LayoutParams) right.getLayoutParams();
				// On large layouts the right margin of that icon grows by 8.
				rightLayout.rightMargin += 8;
			}
			final boolean hasItems = group.mediaItems().size() > 0;
			boolean vertical = true;
			final boolean largeLayout = AppState.get().largeLayout;
			final boolean hasPopup = listener instanceof ActivityPopup;
			final boolean smallLayout = AppState.get().screenSize.width < 1400;
			int leftRange;
			int rightRange;
			// the product of both ranges is the text length up to which the list layout is used
			if (largeLayout) {
				leftRange = smallLayout ? 16 : 20;
				rightRange = hasPopup ? (hasItems ? 16 : 28) : (hasItems ? 14 : 25);
			} else {
				leftRange = smallLayout ? 11 : 15;
				rightRange = hasPopup ? (hasItems ? 12 : 20) : (hasItems ? 10 : 17);
			}
			final int rowCount = largeLayout ? 7 : 4;
			if (pivot == 0) {
				vertical = false;
			} else if (group.links.size() < rowCount && group.wordCount > leftRange * rightRange) {
				vertical = false;
			}
			// One link or none, or text beyond the threshold, always gives the non-vertical list
			// layout.
			if (!(group.links.size() > 1) || group.wordCount > leftRange * rightRange) {
				vertical = false;
			}
			if (view.findViewById(2131230882) != null) {
				view.findViewById(2131230882).setVisibility(View.GONE);
			}
			if (pivot != 0) {
				showListLayout(context, listener, group, view, vertical);
			} else {
				showTextLayout(context, listener, group, view);
			}
		} else {
			if (pivot == 0) {
				bindAttachments(context, listener, group, view);
			} else {
				bindTextList(context, listener, group, view, isPopup);
			}
		}
	}
	/**
	 * Opens the card settings sheet for the group's host.
	 */
	private static void onEditTap(ListGroup group, View edit) {
		DiaryUtils.showCardSettings(group.host, group);
	}
	/**
	 * Lowercased extension of the absolute path: "/a/b.JPG" gives "jpg" and "x." gives an empty
	 * string. With no dot at all it returns an empty string.
	 */
	static String getFileExtension(File file) {
		final String fileName = file.getAbsolutePath();
		int dotPosition = fileName.lastIndexOf('.');
		if (dotPosition >= 0) {
			String result = "xyz";
			if (dotPosition > 0) {
				result = fileName.substring(dotPosition + 1);
			}
			result = result.toLowerCase();
			return result;
		}
		return "";
	}
	/**
	 * Reloads each section's key list from the store, ordered by its ab* setting.
	 */
	static void reloadSortedCaches() {
		AppState.get().tageKeys = AppState.get().store.loadTageKeys(AppState.get().settings.abDays);
		AppState.get().jahreKeys = AppState.get().store.loadJahreKeys(AppState.get().settings.abYears);
		AppState.get().linkKeys = AppState.get().store.loadLinkKeys(AppState.get().settings.abLinks);
		AppState.get().bookmarkKeys = AppState.get().store.loadBookmarkKeys(AppState.get().settings.abBookmarks);
	}
	/**
	 * Backlinks go to the open viewer's controller when there is one, otherwise to the listener.
	 */
	private static void onBacklinksTap(ListGroup group, EntryActionListener listener, View view) {
		if (AppState.get().cardController != null) {
			AppState.get().cardController.showBacklinks(group);
		} else {
			listener.showBacklinks(group);
		}
	}
	/**
	 * Lowercased extension of a name or path: "Song.MP3" gives "mp3". A dot only at position 0, as
	 * in ".nomedia", gives an empty string, and so does a name with no dot.
	 */
	static String getExtensionLower(String fileNameOrPath) {
		int dotPosition = fileNameOrPath.lastIndexOf('.');
		if (dotPosition >= 0) {
			String result = "";
			if (dotPosition > 0) {
				result = fileNameOrPath.substring(dotPosition + 1);
			}
			result = result.toLowerCase();
			return result;
		}
		return "";
	}
	/**
	 * Asks before deleting and shows how many entries link to this one. The count from
	 * findBacklinks replaces the "-mfx-" placeholder in the message, so three referencing entries
	 * put 3 in the text. The activity must implement EntryActionListener. Confirm deletes through
	 * onDeleteConfirm, and cancel clears the pending request.
	 */
	static void showDeleteDialog(Activity activity, ListGroup group) {
		ArrayList entries = AppState.get().store.findBacklinks((EntryActionListener) activity, group);

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(2131689531).replace("-mfx-", "" + entries.size()));
		builder.setPositiveButton(2131689526, (dialogInterface, i) -> {
			onDeleteConfirm(
					group, activity, dialogInterface, i);
		});
		builder.setNegativeButton(2131689472, (dialogInterface, i) -> {
			onCancelDialog(dialogInterface, i);
		});
		builder.create();

		androidx.appcompat.app.AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setAllCaps(false);
	}
	/**
	 * The camera icon on a card opens the editor.
	 */
	private static void onEditTap2(EntryActionListener listener, ListGroup group, View v) {
		listener.editEntry(group);
	}
	/**
	 * Copies a content URI into the app's files directory under targetFilename, replacing any file
	 * of that name, in 1024-byte chunks. It returns the new path, or shows a timed error and
	 * returns null if opening, reading or writing fails.
	 */
	static String copyUriToFile(Uri sourceUri, String targetFilename) {
		File rootFolder = new File("" + AppState.get().appContext.getFilesDir());
		final InputStream inputStream;
		final int BUFFER = 1024;
		if (!rootFolder.exists()) {
			rootFolder.mkdir();
		}

		final File targetFile = new File(AppState.get().appContext.getFilesDir(), targetFilename);
		if (targetFile.exists()) {
			targetFile.delete();
		}
		try {
			inputStream = AppState.get().appContext.getContentResolver().openInputStream(sourceUri);
			final FileOutputStream fileOut = new FileOutputStream(targetFile);
			final byte buffer[] = new byte[BUFFER];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				fileOut.write(buffer, 0, count);
			}
			inputStream.close();
			fileOut.close();
		} catch (Exception e) {
			DiaryUtils.showErrorToast(AppState.get().appContext.getString(2131689506), AppState.get().mainActivity);
			return null;
		}
		return targetFile.getPath();
	}

	/**
	 * Builds a comma-separated extension list from four switches. For Audios the switches mean
	 * mp3, aac, wav and m4a; for Dateien they mean epub, pdf, doc and docx. With switches 1 and 3
	 * on for Audios, "mp3,wav," is trimmed to "mp3,wav". No switch on gives an empty string, and
	 * other kinds give a fixed literal. The format matches what parseExtensionList splits.
	 */
	static String buildExtensionFilter(Switch s1, Switch s2, Switch s3, Switch s4) {
		String extensionPattern = "";
		switch (AppState.get().mediaKind) {
			case Audios:
				extensionPattern = (s1.isChecked() ? "mp3," : "")
						+ (s2.isChecked() ? "aac," : "")
						+ (s3.isChecked() ? "wav," : "")
						+ (s4.isChecked() ? "m4a," : "");
				break;
			case Dateien:
				extensionPattern = (s1.isChecked() ? "epub," : "")
						+ (s2.isChecked() ? "pdf," : "")
						+ (s3.isChecked() ? "doc," : "")
						+ (s4.isChecked() ? "docx," : "");
				break;
			default:
				extensionPattern = "abc";
				break;
		}
		if (extensionPattern.endsWith(",")) {
			extensionPattern = extensionPattern.substring(0, extensionPattern.length() -1);
		}
		return extensionPattern;
	}
	/**
	 * The selection icon asks for a delete confirmation.
	 */
	private static void onSelectTap(EntryActionListener listener, ListGroup group, View v) {
		listener.confirmDelete(group);
	}
	/**
	 * Text after the last slash: "/a/b/c.jpg" gives "c.jpg", a trailing slash gives an empty
	 * string, and text with no slash is returned unchanged.
	 */
	static String stripPath(String pathAndName) {
		final int pos = pathAndName.lastIndexOf("/");
		if (pos != -1) {
			return pathAndName.substring(pos + 1);
		} else {
			return pathAndName;
		}
	}
	/**
	 * Opens a map app on the place query. The two web map URL prefixes are removed, the rest is
	 * percent-encoded with spaces kept, and then spaces become "+". "Main Street 5" becomes
	 * "geo:0,0?q=Main+Street+5".
	 */
	static void openMap(Activity activity, Item item) {
		String geoLocationParams = item.name.replace("http://www.google.de/maps?q=", "");
		geoLocationParams = geoLocationParams.replace("https://www.google.de/maps?q=", "");
		geoLocationParams = Uri.encode(geoLocationParams, " ").replace(" ", "+");
		Uri mapUri = Uri.parse("geo:0,0?q=" + geoLocationParams);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
		activity.startActivity(mapIntent);
	}
	/**
	 * The options icon shows backlinks on search cards and the entry menu on other cards; the card
	 * view must be a CardView.
	 */
	private static void onCardTapAction(boolean isSearch, ListGroup group, EntryActionListener listener, View view, View item) {
		if (isSearch) {
			AppState.get().searchActivity.showBacklinks(group);
		} else {
			listener.showEntryMenu(group, (CardView) view);
		}
	}
	/**
	 * File name without folder or last extension: "/a/b/photo.v2.jpg" gives "photo.v2", and a name
	 * with no dot stays whole.
	 */
	static String stripPathAndExt(String moveDisplay) {
		final int pos = moveDisplay.lastIndexOf("/");
		if (pos != -1) {
			moveDisplay = moveDisplay.substring(pos  + 1);
		}
		final int posExt = moveDisplay.lastIndexOf(".");
		return posExt != -1 ? moveDisplay.substring(0, posExt) : moveDisplay;
	}
	/**
	 * Reads one media kind from the MediaStore, newest first (audio sorted by display name,
	 * descending), into bucketMap. Each row with a positive size, and for videos a non-zero
	 * duration, becomes a MediaItem with a 1-based position counting accepted rows. Items go under
	 * their parent folder unless cameraFolderPath equals the fixed marker string, and always under
	 * cameraFolderPath, whose list must already be in the map. Other kinds leave the URI null, so
	 * the query fails and its error is shown.
	 */
	static void queryMediaStore(AppState.MediaKind type, HashMap bucketMap, String cameraFolderPath) {
		Cursor cursor = null;
		Uri uri = null;
		String[] columns = new String[0];
		String[] selectionArgs = new String[0];
		String sort = "datetaken";
		switch(type) {
			case Fotos:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				columns = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE};
				break;
			case Videos:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				columns = new String[] { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
				break;
			case Audios:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				columns = new String[3];
				sort = MediaStore.Audio.Media.DISPLAY_NAME;
				columns[0] = MediaStore.Audio.Media.DISPLAY_NAME;
				columns[1] = MediaStore.Audio.Media.DATA;
				columns[2] = MediaStore.Audio.Media.SIZE;
				break;
			default:
				uri = null;
				sort = "";
				break;
		}
		try {
			cursor = AppState.get().appContext.getContentResolver().query(uri, columns, "", selectionArgs, sort + " DESC");
		} catch (Exception e) {
			showMessageDialog(AppState.get().mainActivity, e.getMessage().toString());
		}
		if (cursor != null) {
			int position = 1;
			while (cursor.moveToNext()) {
				// Column 1 is the file path column for all three kinds.
				String currentPath = cursor.getString(cursor.getColumnIndex(columns[1]));
				long fileSize;
				// audio rows carry no usable size column, so they get a fixed non-zero size
				if (type == AppState.MediaKind.Audios) {
					fileSize = 274188L;
				} else {
					fileSize = cursor.getInt(cursor.getColumnIndex(columns[3]));
				}
				try {
					if (fileSize > 0) {
						int duration;
						String durationString;
						if (type == AppState.MediaKind.Videos) {
							duration = cursor.getInt(cursor.getColumnIndex(columns[4]));
							Date date = new Date(duration);
							// Durations show only minutes and seconds in UTC, so 754000 ms gives
							// "12:34" and 1 h 2 min 5 s gives "02:05".
							DateFormat durationFormat = new SimpleDateFormat("mm:ss");
							durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							durationString = durationFormat.format(date);
						} else {
							durationString = "";
							duration = 0;
						}
						// Videos with zero duration are skipped and do not advance the position
						// counter.
						if (fileSize == 0 || (type == AppState.MediaKind.Videos && duration == 0)) {
							continue;
						}
						boolean isVideo = type == AppState.MediaKind.Videos;
						try {
							final MediaItem mediaItem = new MediaItem(currentPath, position, isVideo);
							mediaItem.label = durationString;
							mediaItem.duration = duration;
							mediaItem.size = fileSize;
							String folder = parentPath(currentPath);
							try {
								// If cameraFolderPath has no list in the map, the add below throws
								// and is ignored; the folder entry, if made, stays.
								if (!cameraFolderPath.equals("xxAllexx")) {
									if (bucketMap.get(folder) == null) {
										bucketMap.put(folder, new ArrayList());
									}
									((ArrayList) bucketMap.get(folder)).add(mediaItem);
								}
								((ArrayList) bucketMap.get(cameraFolderPath)).add(mediaItem);
							} catch (Exception e) { }
						} catch (Exception e) { }
						position++;
					}
				} catch (Exception e) { }
			}
			cursor.close();
		}
	}
	/**
	 * Tap on a card's bookmark icon flips the state, swaps the icon and saves it.
	 */
	private static void onFlagTap2(ListGroup group, ImageView imageView, View view) {
		group.bookmarked = !group.bookmarked;
		imageView.setImageResource(group.bookmarked ? 2131165393 : 2131165392);
		toggleFavorite(group);
	}
	/**
	 * Folder part of a path: "/a/b/c.jpg" gives "/a/b", and text with no slash is returned whole.
	 */
	static String parentPath(String itemName) {
		final int pos = itemName.lastIndexOf("/");
		return pos >= 0 ? itemName.substring(0, pos) : itemName;
	}
	/**
	 * Digits 5 and 6 of the key, so 20240307 gives 3.
	 */
	static int extractMonth(Long dateKey) {
		return Integer.parseInt(String.valueOf(dateKey).substring(4, 6));
	}
	/**
	 * Header tap opens the editor, using the error activity whenever one is registered.
	 */
	private static void onTitleTap(ListGroup group, EntryActionListener listener, View view) {
		if (AppState.get().errorActivity != null) {
			AppState.get().errorActivity.editEntry(group);
		} else {
			listener.editEntry(group);
		}
	}
	/**
	 * Walks the folder depth-first and returns media items for visible files that have an
	 * extension. When the extension filter is set, the lowercased extension must also be in
	 * AppState.extensions. Directories are recursed into. A failure on one entry skips that entry,
	 * and a failure of the whole scan sets hasLoadErrors and returns what was collected.
	 */
	static ArrayList scanFolderRecursive(String folderPath) {
		final ArrayList result = new ArrayList();
		try {
			final ArrayList items = new ArrayList();
			items.addAll(listMediaFiles(new File(folderPath)));
			for (File file : (ArrayList<File>) items) {
				try {
					if (!file.isFile()) {
						result.addAll(scanFolderRecursive(file.getPath()));
					} else if (file.isFile()) {
						final String extension = getFileExtension(file);
						boolean keepExtension = !extension.equals("") && isVisibleMedia(file);
						if (!AppState.get().extensionFilter.equals("")) {
							keepExtension = keepExtension && AppState.get().extensions.contains(extension.toLowerCase());
						}
						if (keepExtension) {
							result.add(new MediaItem(file));
						}
					}
				} catch (Exception e) { }
			}
		} catch (Exception e) {
			AppState.get().hasLoadErrors = true;
		}
		return result;
	}
	/**
	 * Month name for a 1-based month in the default locale, so 3 gives "March" in English.
	 * getMonths has a thirteenth, empty slot, so 13 gives an empty string, and 0 throws.
	 */
	static String monthNameOf(int m) {
		m -= 1;
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		return dfs.getMonths()[m];
	}
	/**
	 * Long-press on a search card header calls the listener's title long-press action and consumes
	 * the event.
	 */
	private static boolean onCardLongTap2(EntryActionListener listener, ListGroup group, View view) {
		listener.onTitleLongPress(group);
		return true;
	}
}
