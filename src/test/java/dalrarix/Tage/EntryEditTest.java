/*
 * Robolectric tests of days, years and named links as the main screen handles them. They cover
 * creating entries, editing text, formatting, renaming, deleting, layout options and copying.
 * startWithEntries seeds the database directly and reloads AppState's list adapters. Tests then
 * act through menu items, cards built from those adapters, action sheets and the editor. They
 * check both stored columns through query and the text the cards render. typeAndSave expects an
 * editor started by main, so every path that opens the editor must come from main.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EntryEditTest {

    private static String query(String sql) {
        try (Cursor c = AppState.get().store.getReadableDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row, or null when there is no row; tests use
            // the null to assert that a row is gone.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The card of this key as the list shows it. */
    private static View card(ItemListAdapter list, String key) {
        // The key is the adapter's item key: a date such as "20230517", a year such as "2020", or
        // a link's name.
        int position = list.items.indexOf(key);
        assertTrue(key + " listed", position >= 0);
        // Builds a fresh card view, so it reflects the adapter's current data after a reload.
        return list.getView(position, null, list.listView);
    }

    private static String cardText(ItemListAdapter list, String key) {
        return text(card(list, key), R.id.card_text);
    }

    private static ItemListAdapter days() {
        return AppState.get().tageList;
    }

    private static ItemListAdapter years() {
        return AppState.get().jahreList;
    }

    private static ItemListAdapter links() {
        return AppState.get().linkList;
    }

    private static boolean visible(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Day 2023-05-17 (referred to by day 2023-05-18), year 2020, link Anna; the lists reloaded. */
    private static ActivityMain startWithEntries() throws Exception {
        ActivityMain main = TestSupport.startMain();
        DiaryDatabase store = AppState.get().store;
        // Day 20230518 refers to day 20230517 through a T link. That gives 20230517 one referrer
        // for the delete message, and gives 20230518 an attachment row on its card.
        store.insertDayBasic(20230517L, "Am See", 0L);
        store.insertDayBasic(20230518L, "Danach", 0L);
        store.insertDayLink(20230518L, "20230517", "17.05.2023", "T", 0);
        store.insertYear(2020, "Umzug", false, ViewMode.System, 0L);
        store.insertLink(main, "Anna", "Anna", "Freundin", false, ViewMode.System, SelectionMode.System, 0L);
        // Lists are reloaded because rows were inserted directly into the database.
        main.reloadData();
        TestSupport.idle();
        return main;
    }

    /** Opens the entry's card menu (the action sheet) and taps one of its actions. */
    private static void cardAction(ItemListAdapter list, String key, int action) {
        // The card menu opens the action sheet, and the action is found by its id in the latest
        // dialog.
        card(list, key).findViewById(R.id.card_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        TestSupport.idle();
    }

    private static void typeAndSave(ActivityMain main, String text) {
        ActivityEditor editor = TestSupport.next(main, ActivityEditor.class);
        ((EditText) editor.findViewById(R.id.editor)).setText(text);
        editor.findViewById(R.id.btnSave).performClick();
        // Returns to main and checks that the editor has finished.
        TestSupport.back(main, editor);
    }

    private static void newDay(ActivityMain main, int year, int month, int day) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_new_day));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) sheet.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        sheet.findViewById(R.id.date_ok).performClick();
    }

    @Test
    public void newDay() throws Exception {
        ActivityMain main = TestSupport.startMain();
        newDay(main, 2023, 5, 17);
        typeAndSave(main, "Am See");
        assertEquals("Am See", query("SELECT Inhalt FROM Tage WHERE Datum=20230517"));
        assertEquals("Am See", cardText(days(), "20230517"));
        newDay(main, 2023, 5, 17);
        ActivityEditor again = TestSupport.next(main, ActivityEditor.class);
        // Picking a date that already has an entry opens that entry's text and does not add a
        // second card.
        assertEquals("a day that exists opens as it is", "Am See", ((EditText) again.findViewById(R.id.editor)).getText().toString());
        assertEquals(1, days().items.size());
    }

    @Test
    public void newYear() throws Exception {
        ActivityMain main = startWithEntries();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_new_year));
        ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        Set<String> offered = new HashSet<>();
        for (int i = 0; i < years.getAdapter().getCount(); i++) {
            // Every offered year must be new and unique.
            String offer = text(years.getAdapter().getView(i, null, years), R.id.numberText);
            assertNotEquals("2020 exists already", "2020", offer);
            assertTrue(offer + " offered once", offered.add(offer));
        }
        // Row 3 is an arbitrary choice; its year is read from the row, not assumed.
        View row = years.getAdapter().getView(3, null, years);
        String year = text(row, R.id.numberText);
        row.findViewById(R.id.numberText).performClick();
        TestSupport.idle();
        typeAndSave(main, "Gutes Jahr");
        assertEquals("Gutes Jahr", query("SELECT Inhalt FROM Jahre WHERE Jahr=" + year));
        assertEquals("Gutes Jahr", cardText(years(), year));
    }

    @Test
    public void newLink() throws Exception {
        ActivityMain main = startWithEntries();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_new_link));
        ActivityNeuerEintrag form = TestSupport.next(main, ActivityNeuerEintrag.class);
        ((EditText) form.findViewById(R.id.link_title)).setText("Bert");
        form.findViewById(R.id.link_abbrechen).performClick();
        TestSupport.back(main, form);
        // Cancelling the form starts no editor and stores no link.
        assertNull("cancelled: no editor", shadowOf(main).peekNextStartedActivity());
        assertNull(query("SELECT Link FROM Links WHERE Link='Bert'"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_new_link));
        form = TestSupport.next(main, ActivityNeuerEintrag.class);
        EditText name = form.findViewById(R.id.link_title);
        EditText alias = form.findViewById(R.id.link_link);
        View save = form.findViewById(R.id.link_speichern);
        assertFalse("empty form", save.isEnabled());
        name.setText("anna");
        // Names clash regardless of case: "anna" is taken by Anna.
        assertFalse("name taken (other case)", save.isEnabled());
        AppState.get().store.insertLink(main, "Bäckerei Klein", "Bäcker", "Brot", false, ViewMode.System, SelectionMode.System, 0L);
        name.setText("Bäcker");
        // A name is also rejected if it equals another link's display name.
        assertFalse("another link's display name", save.isEnabled());
        name.setText("Bert");
        // The alias copies the name until it is edited by hand.
        assertEquals("alias follows the name", "Bert", alias.getText().toString());
        assertTrue(save.isEnabled());
        alias.setText("");
        assertFalse("empty alias", save.isEnabled());
        alias.setText("Pokal");
        name.setText("FA-Cup 2022");
        assertEquals("alias edited by hand stays", "Pokal", alias.getText().toString());
        save.performClick();
        TestSupport.back(main, form);
        typeAndSave(main, "Finale");
        // Saving the form opens the editor; the alias is stored as Anzeige and the editor's text
        // as Inhalt.
        assertEquals("Pokal|Finale", query("SELECT Anzeige || '|' || Inhalt FROM Links WHERE Link='FA-Cup 2022'"));
        assertEquals("Finale", cardText(links(), "FA-Cup 2022"));
    }

    @Test
    public void editAndSave() throws Exception {
        ActivityMain main = startWithEntries();
        // Days and links open for editing by tapping the title; the year opens through the card
        // menu.
        card(days(), "20230517").findViewById(R.id.card_title).performClick();
        typeAndSave(main, "Am See, dann Regen");
        cardAction(years(), "2020", R.id.action_edit);
        typeAndSave(main, "Umzug nach Bonn");
        card(links(), "Anna").findViewById(R.id.card_title).performClick();
        typeAndSave(main, "Alte Freundin");
        assertEquals("Am See, dann Regen|Umzug nach Bonn|Alte Freundin", query("SELECT (SELECT Inhalt FROM Tage WHERE Datum=20230517)"
                + " || '|' || (SELECT Inhalt FROM Jahre WHERE Jahr=2020) || '|' || (SELECT Inhalt FROM Links WHERE Link='Anna')"));
        assertEquals("Am See, dann Regen", cardText(days(), "20230517"));
        assertEquals("Umzug nach Bonn", cardText(years(), "2020"));
        assertEquals("Alte Freundin", cardText(links(), "Anna"));
    }

    private static void tapFormat(ActivityEditor editor, String label) {
        ViewGroup buttons = editor.findViewById(R.id.buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Format buttons are found by their label, not by id.
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        fail("no format button " + label);
    }

    @Test
    public void formatSelection() throws Exception {
        ActivityMain main = startWithEntries();
        card(days(), "20230517").findViewById(R.id.card_title).performClick();
        ActivityEditor editor = TestSupport.next(main, ActivityEditor.class);
        EditText field = editor.findViewById(R.id.editor);
        tapFormat(editor, "B");
        // Without a selection, B changes nothing.
        assertEquals("nothing selected: unchanged", "Am See", field.getText().toString());
        field.setSelection(3, 6);
        tapFormat(editor, "B");
        // A selection from 2 to 0 covers "Am" just as 0 to 2 would. The H2 button wraps it in h5
        // tags.
        field.setSelection(2, 0);  // selected backwards
        tapFormat(editor, "H2");
        assertEquals("<h5>Am</h5> <b>See</b>", field.getText().toString());
        // The value 11 is the length of "<h5>Am</h5>": 4 + 2 + 5.
        assertEquals("cursor after the closing tag", 11, field.getSelectionStart());
        editor.findViewById(R.id.btnDone).performClick();
        TestSupport.back(main, editor);
        assertEquals("<h5>Am</h5> <b>See</b>", query("SELECT Inhalt FROM Tage WHERE Datum=20230517"));
        Spanned shown = (Spanned) ((TextView) card(days(), "20230517").findViewById(R.id.card_text)).getText();
        int see = shown.toString().indexOf("See");
        // The card renders the stored HTML, so "See" carries a bold StyleSpan.
        assertEquals(Typeface.BOLD, shown.getSpans(see, see + 3, StyleSpan.class)[0].getStyle());
    }

    @Test
    public void renameLink() throws Exception {
        ActivityMain main = startWithEntries();
        AppState.get().store.insertLink(main, "Carla", "Carla", "", false, ViewMode.System, SelectionMode.System, 0L);
        // A reference row from Anna to year 2020, used to check that renaming updates LinksLinks.
        AppState.get().store.insertLinkRow("Anna", "2020", "2020", "J", 0);
        AppState.get().store.getWritableDatabase().execSQL("UPDATE Links SET Anzeige='Anna S.' WHERE Link='Anna'");
        main.reloadData();
        TestSupport.idle();
        card(links(), "Anna").findViewById(R.id.card_title).performClick();
        ActivityEditor editor = TestSupport.next(main, ActivityEditor.class);
        editor.findViewById(R.id.txtQuelle).performClick();
        ActivityNeuerEintrag form = TestSupport.next(editor, ActivityNeuerEintrag.class);
        EditText name = form.findViewById(R.id.link_title);
        View save = form.findViewById(R.id.link_speichern);
        assertEquals("Anna", name.getText().toString());
        // The link's own name and own display name are accepted, case-insensitively; another
        // link's name is not.
        assertTrue("own name", save.isEnabled());
        name.setText("anna s.");
        assertTrue("own display name", save.isEnabled());
        name.setText("carla");
        assertFalse("another link's name", save.isEnabled());
        name.setText("Anna Maria");
        assertTrue(save.isEnabled());
        save.performClick();
        TestSupport.back(editor, form);
        // After the rename, the editor header shows the new name followed by the display name.
        assertEquals("Anna Maria (Anna S.)", ((TextView) editor.findViewById(R.id.txtQuelle)).getText().toString());
        // a year reference added after the rename reloads the editor's entry: the rename must survive it
        editor.findViewById(R.id.btnDatepicker).performClick();
        ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        // Row 0 is 2020, the only year seeded.
        years.getAdapter().getView(0, null, years).findViewById(R.id.numberText).performClick();
        TestSupport.idle();
        editor.findViewById(R.id.btnSave).performClick();
        TestSupport.back(main, editor);
        assertEquals("Anna S.|Freundin", query("SELECT Anzeige || '|' || Inhalt FROM Links WHERE Link='Anna Maria'"));
        assertNull(query("SELECT Link FROM Links WHERE Link='Anna'"));
        // The rename carries over to the link's existing reference row.
        assertEquals("Anna Maria", query("SELECT Link FROM LinksLinks WHERE Ziel='2020'"));
        assertFalse(links().items.contains("Anna"));
        assertEquals("Freundin", cardText(links(), "Anna Maria"));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        ActivityMain main = startWithEntries();
        cardAction(days(), "20230517", R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message counts the one day that refers to 20230517.
        assertEquals("Delete this entry? 1 other entries refer to it.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the entry.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals("Am See", query("SELECT Inhalt FROM Tage WHERE Datum=20230517"));
        cardAction(days(), "20230517", R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(query("SELECT Datum FROM Tage WHERE Datum=20230517"));
        assertFalse(days().items.contains("20230517"));
        // Day 20230518, the one that referred to the deleted day, still shows its text.
        assertEquals("Danach", cardText(days(), "20230518"));

        // a delete cancelled in the editor (opened from the popup) is no delete when the editor saves
        card(days(), "20230518").findViewById(R.id.card_text).performClick();
        ActivityPopup popup = TestSupport.next(main, ActivityPopup.class);
        popup.findViewById(R.id.bearbeitenButton).performClick();
        ActivityEditor editor = TestSupport.next(popup, ActivityEditor.class);
        // In the editor, this button asks the delete question; cancelling it must leave the entry
        // intact when the editor saves.
        editor.findViewById(R.id.btnShare).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        editor.findViewById(R.id.btnSave).performClick();
        TestSupport.back(popup, editor);
        assertEquals("Danach", query("SELECT Inhalt FROM Tage WHERE Datum=20230518"));
    }

    @Test
    public void displayOptions() throws Exception {
        ActivityMain main = startWithEntries();
        // Day 20230518 has a link, so its card shows the attachment scroller.
        assertTrue(visible(card(days(), "20230518"), R.id.card_attachment_scroller));
        cardAction(days(), "20230518", R.id.action_layout);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) sheet.findViewById(R.id.rb_layout_system)).isChecked());
        assertTrue(((RadioButton) sheet.findViewById(R.id.rb_select_system)).isChecked());
        sheet.findViewById(R.id.rb_layout_vertical).performClick();
        sheet.findViewById(R.id.rb_select_multiple).performClick();
        sheet.findViewById(R.id.sheet_accept).performClick();
        TestSupport.idle();
        assertFalse(sheet.isShowing());
        // Vertical layout and multiple selection are stored as Media 2 and Art 2.
        assertEquals("2|2", query("SELECT Media || '|' || Art FROM Tage WHERE Datum=20230518"));
        View card = card(days(), "20230518");
        assertFalse(visible(card, R.id.card_attachment_scroller));
        // A vertical layout swaps the scroller for the attachment list.
        assertTrue(visible(card, R.id.card_attachment_list));
        // from the editor: the choice survives the editor's save
        card(years(), "2020").findViewById(R.id.card_title).performClick();
        ActivityEditor editor = TestSupport.next(main, ActivityEditor.class);
        // In the editor, this button opens the same layout sheet; horizontal and single are stored
        // as 1|1 only after Save.
        editor.findViewById(R.id.btnRemoveLink).performClick();
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.rb_layout_horizontal).performClick();
        sheet.findViewById(R.id.rb_select_single).performClick();
        sheet.findViewById(R.id.sheet_accept).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        TestSupport.back(main, editor);
        assertEquals("1|1", query("SELECT Media || '|' || Art FROM Jahre WHERE Jahr=2020"));
    }

    @Test
    public void singlePictureOrStrip() throws Exception {
        ActivityMain main = startWithEntries();
        ListGroup day = AppState.get().store.findDay(main, 20230517L, false);
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File picture = new File(main.getFilesDir(), name);
            // The picture files must exist on disk, so empty ones are created.
            picture.createNewFile();
            AppState.get().store.addImage(main, day, picture.getPath());
        }
        main.reloadData();
        View card = card(days(), "20230517");
        // By default, both pictures show one at a time in the pager.
        assertEquals("2", text(card, R.id.card_media_count));
        assertTrue("one at a time by default", visible(card, R.id.card_pager_box));
        card.findViewById(R.id.card_pager_multi).performClick();
        assertFalse(visible(card, R.id.card_pager_box));
        assertTrue(visible(card, R.id.card_gallery));
        // Switching to the strip stores Art 2 at once, without going through the editor.
        assertEquals("2", query("SELECT Art FROM Tage WHERE Datum=20230517"));
        // The card is rebuilt to pick up the changed mode before switching back.
        card = card(days(), "20230517");
        card.findViewById(R.id.card_gallery_single).performClick();
        // Switching back to single stores Art 1.
        assertEquals("1", query("SELECT Art FROM Tage WHERE Datum=20230517"));
        assertTrue(visible(card(days(), "20230517"), R.id.card_pager_box));
    }

    @Test
    public void copyToClipboard() throws Exception {
        ActivityMain main = startWithEntries();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String day = text(card(days(), "20230517"), R.id.card_title);
        cardAction(days(), "20230517", R.id.action_copy);
        // A copy puts the card title, a newline, then the entry's text on the clipboard.
        assertEquals(day + "\nAm See", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // with "append to clipboard" set, the next copy keeps what was there
        AppState.get().settings.append = true;
        String year = text(card(years(), "2020"), R.id.card_title);
        cardAction(years(), "2020", R.id.action_copy);
        // With append set, the new copy is added after a blank line.
        assertEquals(day + "\nAm See\n\n" + year + "\nUmzug", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
