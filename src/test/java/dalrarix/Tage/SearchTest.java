/*
 * Robolectric tests that drive the search screen as a user would, with a fresh app state in each
 * test. open() stores three days, a day's link to Seeblick, two years and the Seeblick link, then
 * opens search from the main menu. find() types words and taps start, and cards(), titles() and
 * highlighted() read the result list back as it is drawn. The tests check matching and marking,
 * the rules of the entry field, the filter sheet, the actions on a result card, an edit reaching
 * the main list, and the loading of a second page of hits.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by open() or loadMore() and used by openSearch() and TestSupport.back(), so openSearch()
     * works only after one of them has started the main screen.
     */
    private ActivityMain main;

    /** Starts the app over a few entries and opens the search screen. */
    private ActivitySuchen open() throws Exception {
        main = TestSupport.startMain();
        DiaryDatabase db = AppState.get().store;
        db.insertDay(20220310L, "Eis auf dem See", false, ViewMode.System, 0L);
        db.insertDay(20230517L, "Am See mit Anna", false, ViewMode.System, 0L);
        db.insertDay(20230601L, "Regen mit Anna", false, ViewMode.System, 0L);
        // This link from the 2023-06-01 day to Seeblick is the one backlink that actOnResult
        // expects in the sheet of the Seeblick card.
        db.insertDayLink(20230601L, "Seeblick", "Seeblick", "L", 0);
        db.insertYear(2019, "Seen in Finnland", false, ViewMode.System, 0L);
        db.insertYear(2022, "Ein Jahr am See", false, ViewMode.System, 0L);
        db.insertLink(main, "Seeblick", "Seeblick", "Hotel am Wasser", false, ViewMode.System, SelectionMode.System, 0L);
        // The rows go straight into the store, so main reloads before search is opened, and idle()
        // runs the work this posts.
        main.reloadData();
        TestSupport.idle();
        return openSearch();
    }

    private ActivitySuchen openSearch() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_search));
        // TestSupport.next fails unless the activity main started last is ActivitySuchen, and it
        // builds that activity from main's intent.
        return TestSupport.next(main, ActivitySuchen.class);
    }

    private static void find(ActivitySuchen search, String words) {
        ((EditText) search.findViewById(R.id.q_search_entry)).setText(words);
        // Results arrive through the main looper, so the list is read only after idle().
        search.findViewById(R.id.q_search_start).performClick();
        TestSupport.idle();
    }

    /** The cards of the result list as the user sees them: title, then text. */
    private static List<View> cards(ActivitySuchen search) {
        ListView list = search.findViewById(R.id.ui_search_source);
        List<View> cards = new ArrayList<>();
        // A hidden list counts as no results, so titles() gives an empty list when the empty label
        // shows instead.
        if (list.getVisibility() != View.VISIBLE) return cards;
        // A null convertView makes the adapter inflate a new card for each position, so no card is
        // reused between rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) cards.add(list.getAdapter().getView(i, null, list));
        return cards;
    }

    private static List<String> titles(ActivitySuchen search) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(search)) titles.add(((TextView) card.findViewById(R.id.card_title)).getText().toString());
        return titles;
    }

    private static String highlighted(View card) {
        Spanned text = (Spanned) ((TextView) card.findViewById(R.id.card_text)).getText();
        StringBuilder marked = new StringBuilder();
        // Joins the text under each BackgroundColorSpan with spaces; "Am See mit Anna" with both
        // words marked reads "Am See mit Anna | See Anna".
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
            marked.append(text, text.getSpanStart(span), text.getSpanEnd(span)).append(' ');
        return text + " | " + marked.toString().trim();
    }

    @Test
    public void searchByWords() throws Exception {
        ActivitySuchen search = open();
        find(search, "see");
        // "see" matches regardless of case and inside longer words, as in "Seen" and "Seeblick".
        // The link comes first, then the years, then the days. "Regen mit Anna" is no hit, even
        // though it links to Seeblick.
        assertEquals(List.of("Seeblick", "2019", "2022", "March 10, 2022", "May 17, 2023"), titles(search));
        List<View> cards = cards(search);
        // Only the matched part of "Seen" is marked, not the whole word.
        assertEquals("Seen in Finnland | See", highlighted(cards.get(1)));
        assertEquals("Am See mit Anna | See", highlighted(cards.get(4)));
        assertEquals(View.INVISIBLE, search.findViewById(R.id.empty_layout).getVisibility());
        // closed and opened again: the words and their results are back
        search.onBackPressed();
        TestSupport.back(main, search);
        search = openSearch();
        assertEquals("see", ((EditText) search.findViewById(R.id.q_search_entry)).getText().toString());
        assertEquals(List.of("Seeblick", "2019", "2022", "March 10, 2022", "May 17, 2023"), titles(search));
        // two words: each is marked
        find(search, "anna see");
        // The hits differ for two words, so the card is found by its title rather than by
        // position.
        assertEquals("Am See mit Anna | See Anna", highlighted(cards(search).get(titles(search).indexOf("May 17, 2023"))));
    }

    @Test
    public void searchRules() throws Exception {
        ActivitySuchen search = open();
        EditText entry = search.findViewById(R.id.q_search_entry);
        // With "Se " and a trailing space, both start and filter stay off; the three letters of
        // "Sch" turn start on.
        entry.setText("Se ");
        assertFalse(search.findViewById(R.id.q_search_start).isEnabled());
        assertFalse(search.findViewById(R.id.q_search_filter).isEnabled());
        entry.setText("Sch");
        assertTrue(search.findViewById(R.id.q_search_start).isEnabled());
        // no hit: the empty label instead of the list
        find(search, "Schnee");
        assertEquals(List.of(), titles(search));
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_search_label).getVisibility());
        // a word with a bracket is a word, not a pattern
        AppState.get().store.insertDay(20230520L, "Kuchen lecker)", false, ViewMode.System, 0L);
        find(search, "lecker)");
        assertEquals(List.of("May 20, 2023"), titles(search));
        assertTrue(highlighted(cards(search).get(0)).startsWith("Kuchen lecker) |"));
        // a date finds its day
        find(search, "10.03.2022");
        assertEquals(List.of("March 10, 2022"), titles(search));
        // clear empties the field and the list
        search.findViewById(R.id.q_search_clear).performClick();
        TestSupport.idle();
        assertEquals("", entry.getText().toString());
        assertEquals(List.of(), titles(search));
        assertEquals(0, ((ListView) search.findViewById(R.id.ui_search_source)).getAdapter().getCount());
        assertFalse(search.findViewById(R.id.q_search_start).isEnabled());
    }

    private static BottomSheetDialog filter(ActivitySuchen search) {
        search.findViewById(R.id.q_search_filter).performClick();
        // The filter sheet is the newest dialog right after the tap.
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private static void check(Dialog sheet, int id, boolean on) {
        ((CheckBox) sheet.findViewById(id)).setChecked(on);
    }

    /** Picks {@code year} in the year list that a tap on the label {@code id} of the filter sheet opens. */
    private static void pickYear(Dialog sheet, int id, int year) {
        // The tap opens a year list as a further dialog. Every row is built and checked, and the
        // row whose number equals year gets the click.
        sheet.findViewById(id).performClick();
        ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        for (int i = 0; i < years.getAdapter().getCount(); i++) {
            View row = years.getAdapter().getView(i, null, years);
            TextView number = row.findViewById(R.id.numberText);
            if (number.getText().toString().equals(String.valueOf(year))) number.performClick();
        }
    }

    @Test
    public void filterSheet() throws Exception {
        ActivitySuchen search = open();
        ((EditText) search.findViewById(R.id.q_search_entry)).setText("see anna");
        BottomSheetDialog sheet = filter(search);
        Button ok = sheet.findViewById(R.id.type_ok);
        // With all three type boxes off, OK is disabled; turning the first one back on enables it.
        check(sheet, R.id.first_option, false);
        check(sheet, R.id.second_option, false);
        check(sheet, R.id.third_option, false);
        assertFalse(ok.isEnabled());
        check(sheet, R.id.first_option, true);
        assertTrue(ok.isEnabled());
        // These settings ask for all words and not whole words, and only "Am See mit Anna" holds
        // both "see" and "anna".
        check(sheet, R.id.l_criteria_option, true);
        check(sheet, R.id.k_criteria_option, false);
        ok.performClick();
        TestSupport.idle();
        assertEquals(List.of("May 17, 2023"), titles(search));
        // any of the words, days from 2023 on
        sheet = filter(search);
        check(sheet, R.id.l_criteria_option, false);
        sheet.findViewById(R.id.from_date_label).performClick();
        Dialog dates = ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.date_picker)).updateDate(2023, 0, 1);
        dates.findViewById(R.id.date_ok).performClick();
        assertEquals(DiaryUtils.formatMonthDay(2023, 1, 1), ((TextView) sheet.findViewById(R.id.from_date_label)).getText().toString());
        sheet.findViewById(R.id.type_ok).performClick();
        TestSupport.idle();
        // With any of the words and a from date of 2023, the March 10, 2022 day drops out.
        assertEquals(List.of("May 17, 2023", "June 1, 2023"), titles(search));
        // whole words, all types
        ((EditText) search.findViewById(R.id.q_search_entry)).setText("see");
        sheet = filter(search);
        check(sheet, R.id.second_option, true);
        check(sheet, R.id.third_option, true);
        check(sheet, R.id.k_criteria_option, true);
        sheet.findViewById(R.id.type_ok).performClick();
        TestSupport.idle();
        // Whole words keep "See" but drop "Seen" and "Seeblick", so the 2019 year and the link
        // fall out.
        assertEquals(List.of("2022", "May 17, 2023"), titles(search));
        // years up to 2019, not whole words
        ((EditText) search.findViewById(R.id.q_search_entry)).setText("jahr see");
        sheet = filter(search);
        check(sheet, R.id.k_criteria_option, false);
        // Count b set to 2019 keeps the 2019 year and drops the 2022 year, which holds both "Jahr"
        // and "See".
        pickYear(sheet, R.id.count_b_label, 2019);
        assertEquals("2019", ((TextView) sheet.findViewById(R.id.count_b_label)).getText().toString());
        sheet.findViewById(R.id.type_ok).performClick();
        TestSupport.idle();
        assertEquals(List.of("Seeblick", "2019", "May 17, 2023"), titles(search));
        // "both" sets and locks all words and whole words
        sheet = filter(search);
        // "Both" checks the all-words and whole-words boxes and locks them.
        check(sheet, R.id.m_criteria_option, true);
        CheckBox all = sheet.findViewById(R.id.l_criteria_option), whole = sheet.findViewById(R.id.k_criteria_option);
        assertTrue(all.isChecked() && whole.isChecked());
        assertFalse(all.isEnabled() || whole.isEnabled());
    }

    @Test
    public void actOnResult() throws Exception {
        ActivitySuchen search = open();
        find(search, "see");
        // open: the viewer shows the whole entry
        cards(search).get(4).findViewById(R.id.card_text).performClick();
        assertTrue(AppState.get().activeDialog.isShowing());
        assertEquals("Am See mit Anna", ((TextView) AppState.get().activeDialog.findViewById(R.id.card_text)).getText().toString());
        AppState.get().activeDialog.dismiss();
        TestSupport.idle();
        // edit: the editor opens on the entry
        cards(search).get(4).findViewById(R.id.card_title).performClick();
        ActivityEditor editor = TestSupport.next(search, ActivityEditor.class);
        assertEquals("Am See mit Anna", ((EditText) editor.findViewById(R.id.editor)).getText().toString());
        // backlinks: the day that links to Seeblick, tapped opens in the viewer
        cards(search).get(0).findViewById(R.id.card_menu).performClick();
        TestSupport.idle();
        ListView backlinks = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        assertEquals(1, backlinks.getAdapter().getCount());
        TextView backlink = backlinks.getAdapter().getView(0, null, backlinks).findViewById(R.id.dataname);
        assertEquals("2023-06-01", backlink.getText().toString());
        backlink.performClick();
        assertEquals("Regen mit Anna", ((TextView) AppState.get().activeDialog.findViewById(R.id.card_text)).getText().toString());
        AppState.get().activeDialog.dismiss();
        TestSupport.idle();
        // delete: confirmed, the entry leaves the DB and the result list
        cards(search).get(3).findViewById(R.id.card_check).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(List.of("Seeblick", "2019", "2022", "May 17, 2023"), titles(search));
        assertNull(AppState.get().store.findDay(search, 20220310L, true));
        // show in the main list: search closes, main shows the year
        cards(search).get(1).findViewById(R.id.card_title).performLongClick();
        assertTrue(search.isFinishing());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        ListView years = main.findViewById(R.id.main_years);
        assertEquals("2019", years.getAdapter().getItem(years.getSelectedItemPosition()));
    }

    @Test
    public void editedResultUpdatesMain() throws Exception {
        ActivitySuchen search = open();
        find(search, "see");
        cards(search).get(4).findViewById(R.id.card_title).performClick();
        ActivityEditor editor = TestSupport.next(search, ActivityEditor.class);
        ((EditText) editor.findViewById(R.id.editor)).setText("Am See mit Bert");
        editor.findViewById(R.id.btnSave).performClick();
        // The editor's result goes back to search before the next card is used.
        TestSupport.back(search, editor);
        cards(search).get(2).findViewById(R.id.card_title).performLongClick();  // another result, shown in main
        TestSupport.back(main, search);
        ItemListAdapter days = AppState.get().tageList;
        // Main's day list keys its items by the day number as a string, as in "20230517".
        View card = days.getView(days.items.indexOf("20230517"), null, days.listView);
        assertEquals("Am See mit Bert", ((TextView) card.findViewById(R.id.card_text)).getText().toString());
    }

    /** Scrolls the result list to its end, as the user's fling does. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last row scrolls there, and idle() lets the load that this starts finish.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestSupport.idle();
    }

    @Test
    public void loadMore() throws Exception {
        main = TestSupport.startMain();
        DiaryDatabase db = AppState.get().store;
        // two more hits than one page (27488) holds
        LocalDate day = LocalDate.of(1950, 1, 1);
        // All 27490 inserts commit as one transaction.
        db.getWritableDatabase().beginTransaction();
        for (int i = 0; i < 27490; i++, day = day.plusDays(1))
            db.insertDay(Long.parseLong(day.format(DateTimeFormatter.BASIC_ISO_DATE)), "Welle " + i, false, ViewMode.System, 0L);
        db.getWritableDatabase().setTransactionSuccessful();
        db.getWritableDatabase().endTransaction();
        ActivitySuchen search = openSearch();
        find(search, "welle");
        ListView list = search.findViewById(R.id.ui_search_source);
        // The first page holds 27488 of the 27490 hits.
        assertEquals(27488, list.getAdapter().getCount());
        scrollToEnd(list);
        assertEquals(27490, list.getAdapter().getCount());
        // Position 27489 is the last hit; its text "Welle 27489" shows that the second page
        // follows the first in date order.
        View last = list.getAdapter().getView(27489, null, list);
        assertEquals("Welle 27489", ((TextView) last.findViewById(R.id.card_text)).getText().toString());
    }
}
