/*
 * Robolectric tests of browsing the diary: the five main tabs, the long-press viewer dialog kept
 * in AppState.activeDialog, and the full-screen ActivityPopup with its pager and its jump,
 * shuffle, backlink and bookmark buttons. They also cover following references on cards and the
 * bookmark list sheet. Every test calls seed() first, which starts ActivityMain, stores two days,
 * two years, two links and one favourite, and reloads the lists. Cards are drawn straight from the
 * list adapters, and the popup's visible page is found by scroll position, so checks do not depend
 * on layout passes.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Both fields are set by seed(), which every test runs first.
     */
    private ActivityMain main;
    private DiaryDatabase db;

    /** Two days (one bookmarked, one referring to year 2022 and to a missing day), two years (2022 refers to a link), two links, a favourite. */
    private void seed() throws Exception {
        main = TestSupport.startMain();
        db = AppState.get().store;
        db.insertDay(20230517L, "Am See mit Anna", false, ViewMode.System, 0L);
        db.insertDayLink(20230517L, "2022", "Das Jahr 2022", "J", 0);
        db.insertDayLink(20230517L, "19990101", "Ein alter Tag", "T", 1);
        db.insertDay(20230601L, "Regen", true, ViewMode.System, 0L);
        db.insertYear(2022, "Ein Jahr", false, ViewMode.System, 0L);
        db.insertYearLink(2022, "Seeblick", "Seeblick", "L", 0);
        db.insertYear(2019, "Umzug", false, ViewMode.System, 0L);
        db.insertLink(main, "Seeblick", "Seeblick", "Hotel", false, ViewMode.System, SelectionMode.System, 0L);
        db.insertLink(main, "Bergblick", "Bergblick", "Hütte", false, ViewMode.System, SelectionMode.System, 0L);
        db.insertFavorite("/sdcard/DCIM/see.jpg", 0);
        main.reloadData();
        TestSupport.idle();
    }

    private View card(int listId, int position) {
        ListView list = main.findViewById(listId);
        // A fresh view from the adapter, so a card can be checked without the list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The card of the day 2023-05-17 in the days tab (days run newest first). */
    private View seeDay() {
        return card(R.id.main_days, 1);
    }

    private static View viewer() {
        // The root of the dialog's card title is the whole viewer content; it is read again after
        // every tap because following a reference changes what the dialog shows.
        return AppState.get().activeDialog.findViewById(R.id.card_title).getRootView();
    }

    /** The page the popup's pager shows once it has scrolled there. */
    private static View shown(ActivityPopup popup) {
        ViewPager pager = popup.findViewById(R.id.ma_suchergebnisse);
        // One second on the main looper lets the scroll animation run out, and computeScroll
        // applies its last offset. The page whose left edge equals the scroll position is the
        // visible one, and null means none matched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    private ActivityPopup openPopup(View card) {
        card.findViewById(R.id.card_text).performClick();
        return TestSupport.next(main, ActivityPopup.class);
    }

    private static void tapRow(Dialog sheet, String label) {
        ListView list = sheet.findViewById(R.id.sheet_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Year and link pickers show rows with numberText, while date rows use dataname; the
            // label must match exactly, and a missing row fails the test.
            TextView text = row.findViewById(R.id.numberText) != null ? row.findViewById(R.id.numberText) : row.findViewById(R.id.dataname);
            if (text.getText().toString().equals(label)) { text.performClick(); TestSupport.idle(); return; }
        }
        fail("no row " + label);
    }

    @Test
    public void browseTheFivePages() throws Exception {
        seed();
        // Days run newest first, so row 0 is the later of the two seeded days.
        assertEquals("Thursday, June 1, 2023", text(card(R.id.main_days, 0), R.id.card_title));
        assertEquals("Am See mit Anna", text(seeDay(), R.id.card_text));
        assertEquals(2, ((ListView) main.findViewById(R.id.main_years)).getCount());
        assertEquals("Hotel", text(card(R.id.main_links, 1), R.id.card_text));
        // Only the later day is bookmarked, so the bookmarks list has one card.
        assertEquals(1, ((ListView) main.findViewById(R.id.main_bookmarks)).getCount());
        assertEquals("Thursday, June 1, 2023", text(card(R.id.main_bookmarks, 0), R.id.card_title));
        main.findViewById(R.id.main_tab_favorites).performClick();
        // The favourites tab is page 4, the last of five, and its grid holds the single favourite.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals(1, ((GridView) main.findViewById(R.id.the_grid)).getAdapter().getCount());
    }

    @Test
    public void openInViewer() throws Exception {
        seed();
        // A long press on the card text opens the viewer dialog; a tap on its text closes it
        // again.
        seeDay().findViewById(R.id.card_text).performLongClick();
        assertTrue(AppState.get().activeDialog.isShowing());
        assertEquals("Am See mit Anna", text(viewer(), R.id.card_text));
        viewer().findViewById(R.id.card_text).performClick();
        assertFalse(AppState.get().activeDialog != null && AppState.get().activeDialog.isShowing());
    }

    @Test
    public void openFullScreenAndSwipe() throws Exception {
        seed();
        ActivityPopup popup = openPopup(seeDay());
        // In the popup, the seeded older day is page 0, shown first, and the later day is page 1.
        assertEquals("Am See mit Anna", text(shown(popup), R.id.card_text));
        ((ViewPager) popup.findViewById(R.id.ma_suchergebnisse)).setCurrentItem(1, false);
        TestSupport.idle();
        assertEquals("Regen", text(shown(popup), R.id.card_text));
        // a tap on the text closes it; the next tap on a card opens it again
        shown(popup).findViewById(R.id.card_text).performClick();
        assertTrue(popup.isFinishing());
        // Consumes the start intent from the first opening before the card is tapped again.
        shadowOf(main).getNextStartedActivity();
        assertEquals("Am See mit Anna", text(shown(openPopup(seeDay())), R.id.card_text));
    }

    private void assertSizes(View card, int title, int text) {
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        // Sizes are given in sp and compared in pixels after conversion with the display metrics,
        // within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, title, metrics), ((TextView) card.findViewById(R.id.card_title)).getTextSize(), 0.01f);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text, metrics), ((TextView) card.findViewById(R.id.card_text)).getTextSize(), 0.01f);
    }

    @Test
    public void singleViewAndFullScreenTextSizes() throws Exception {
        seed();
        AppSettings settings = db.loadSettings();
        // The viewer uses the single sizes and the popup the fullscreen sizes; four distinct
        // values tell them apart.
        settings.singleTitleSize = 31;
        settings.singleTextSize = 32;
        settings.fullscreenTitleSize = 35;
        settings.fullscreenTextSize = 36;
        db.saveSettings(settings);
        seeDay().findViewById(R.id.card_text).performLongClick();
        assertSizes(viewer(), 31, 32);
        viewer().findViewById(R.id.card_text).performClick();
        assertSizes(shown(openPopup(seeDay())), 35, 36);
    }

    @Test
    public void jumpToDateYearOrLink() throws Exception {
        seed();
        ActivityPopup popup = openPopup(seeDay());
        popup.findViewById(R.id.pickDate).performClick();
        // DatePicker months count from 0, so 4 below is the fifth month.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((DatePicker) sheet.findViewById(R.id.date_picker)).updateDate(2023, 4, 20);
        sheet.findViewById(R.id.date_ok).performClick();
        TestSupport.idle();
        // no entry on 2023-05-20: the next day that has one
        assertEquals("Regen", text(shown(popup), R.id.card_text));
        popup.onBackPressed();

        popup = openPopup(card(R.id.main_years, 0));
        popup.findViewById(R.id.pickDate).performClick();
        // The year picker lists years as plain labels; tapping one moves the pager to that year.
        tapRow(ShadowDialog.getLatestDialog(), "2019");
        assertEquals("Umzug", text(shown(popup), R.id.card_text));
        popup.onBackPressed();

        popup = openPopup(card(R.id.main_links, 0));
        popup.findViewById(R.id.pickDate).performClick();
        tapRow(ShadowDialog.getLatestDialog(), "Seeblick");
        assertEquals("Hotel", text(shown(popup), R.id.card_text));
    }

    @Test
    public void randomEntry() throws Exception {
        seed();
        ActivityPopup popup = openPopup(seeDay());
        popup.findViewById(R.id.shuffleButton).performClick();
        TestSupport.idle();
        assertEquals("Regen", text(shown(popup), R.id.card_text));
    }

    @Test
    public void followReference() throws Exception {
        seed();
        TextView missing = row(seeDay(), "Ein alter Tag");
        // A reference to a day with no entry is drawn struck through, and tapping it shows the
        // missing-link popup instead of opening anything.
        assertTrue((missing.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        missing.performClick();
        assertEquals(main.getString(R.string.action_missing_link), text(ShadowDialog.getLatestDialog().findViewById(R.id.popup_text).getRootView(), R.id.popup_text));

        // Following a year reference opens that year in the viewer; a reference inside the viewer
        // then replaces its content with the linked entry.
        row(seeDay(), "Das Jahr 2022").performClick();
        assertEquals("Ein Jahr", text(viewer(), R.id.card_text));
        row(viewer(), "Seeblick").performClick();
        assertEquals("Hotel", text(viewer(), R.id.card_text));
    }

    @Test
    public void backlinks() throws Exception {
        seed();
        ActivityPopup popup = openPopup(card(R.id.main_years, 0));
        // sendenButton lists the entries that refer to the shown year, labelled by the referring
        // day key with dashes; tapping one moves the pager to that day.
        popup.findViewById(R.id.sendenButton).performClick();
        TestSupport.idle();
        tapRow(ShadowDialog.getLatestDialog(), "2023-05-17");
        assertEquals("Am See mit Anna", text(shown(popup), R.id.card_text));

        // from the card's menu in the main screen: nothing refers to 2019
        card(R.id.main_years, 1).findViewById(R.id.card_menu).performClick();
        // The other year has no referring entries, so the action ends in the no_results message.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_backlinks).performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.no_results), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void toggleBookmark() throws Exception {
        seed();
        AppSettings settings = db.loadSettings();
        settings.abBookmarks = true;  // bookmarks descending
        db.saveSettings(settings);
        main.reloadData();
        main.findViewById(R.id.main_tab_bookmarks).performClick();
        // seeDay still reads the days list, so the star tapped is on the days card while the
        // bookmarks tab is shown.
        seeDay().findViewById(R.id.card_bookmark).performClick();
        TestSupport.idle();
        assertTrue(db.findDay(main, 20230517L, false).bookmarked);
        assertEquals(2, ((ListView) main.findViewById(R.id.main_bookmarks)).getCount());
        // Descending order puts the later day at row 0 and the newly starred one at row 1.
        assertEquals("Am See mit Anna", text(card(R.id.main_bookmarks, 1), R.id.card_text));

        seeDay().findViewById(R.id.card_bookmark).performClick();
        TestSupport.idle();
        assertFalse(db.findDay(main, 20230517L, false).bookmarked);
        assertEquals(1, ((ListView) main.findViewById(R.id.main_bookmarks)).getCount());

        // starred in the full-screen popup: back in main, the card still opens
        ActivityPopup popup = openPopup(seeDay());
        // reverseButton stores the bookmark at once, before the popup is left.
        popup.findViewById(R.id.reverseButton).performClick();
        assertTrue(db.findDay(main, 20230517L, false).bookmarked);
        popup.onBackPressed();
        // Consumes the queued start intent before the card is opened again.
        shadowOf(main).getNextStartedActivity();
        assertEquals("Am See mit Anna", text(shown(openPopup(seeDay())), R.id.card_text));
    }

    @Test
    public void removeBookmarkFromList() throws Exception {
        seed();
        main.findViewById(R.id.main_tab_bookmarks).performClick();
        // A long press on the bookmarks tab opens the bookmark sheet; tapping a row removes that
        // bookmark, and the empty list shows main_empty.
        main.findViewById(R.id.main_tab_bookmarks).performLongClick();
        tapRow(ShadowDialog.getLatestDialog(), "2023-06-01");
        assertFalse(db.findDay(main, 20230601L, false).bookmarked);
        assertEquals(0, ((ListView) main.findViewById(R.id.main_bookmarks)).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_empty).getVisibility());
    }

    /** The reference row with this caption on a card. */
    private static TextView row(View card, String caption) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view containing the text, ignoring case, so only the
        // view with id attachment_name is taken; if none is found, the test fails.
        card.findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.getId() == R.id.attachment_name) return (TextView) v;
        fail("no reference " + caption);
        return null;
    }
}
