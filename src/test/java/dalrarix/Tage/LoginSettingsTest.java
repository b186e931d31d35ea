/*
 * Robolectric tests that drive the login screen and the settings dialog through real clicks, then
 * check both the widgets and the stored Settings row. openSettings opens the dialog from main's
 * options menu and keeps its root view in the settings field. click, text and checked all read
 * that field, so openSettings must run before them. click and slide work on whatever dialog is
 * newest, so a test can use the pop-up editors that a settings row opens. column reads one value
 * from the Settings table to prove what was actually saved.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    /**
     * Root view of the open settings dialog. openSettings sets it, and every row helper looks up
     * ids under it, so it is stale once a new settings dialog is opened.
     */
    private View settings;

    /**
     * Selecting the settings menu item shows a dialog. After idling, the newest dialog is taken,
     * and the root of its option container becomes the view the other helpers search.
     */
    private View openSettings(ActivityMain main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_settings));
        TestSupport.idle();
        settings = ShadowDialog.getLatestDialog().findViewById(R.id.option_container).getRootView();
        return settings;
    }

    /**
     * Clicks a row in the settings dialog and returns the decor view of the newest dialog. For
     * rows that open an editor this is the editor. For plain check rows it is still the settings
     * dialog itself.
     */
    private View click(int id) {
        settings.findViewById(id).performClick();
        TestSupport.idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    /**
     * Text of the newest dialog's popup_text view. The login tests use it to read the hint and
     * error pop-ups.
     */
    private static String popupText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString();
    }

    /**
     * Builds the query from the column name and reads the first row. The assertTrue fails the test
     * if the Settings table is empty, and the try block closes the cursor on every path.
     */
    private static String column(String name) {
        try (Cursor c = AppState.get().store.getReadableDatabase().rawQuery("SELECT " + name + " FROM Settings", null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * Sets the text directly without typing. Any text watchers on the field still fire, which is
     * how the save button's enabled state gets recomputed.
     */
    private static void type(View dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Moves the level dialog's slider by key presses, as a user would, closes it with OK; returns the level. */
    private static int slide(View seekDialog, int steps) {
        // Right presses raise the level and left presses lower it, once per step. The progress is
        // read after OK, so it is the level the dialog closed with, already clamped to the
        // slider's range.
        SeekBar bar = seekDialog.findViewById(R.id.sb_input);
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) {
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        seekDialog.findViewById(R.id.btn_close_input).performClick();
        TestSupport.idle();
        return bar.getProgress();
    }

    @Test
    public void loginGuardsTheApp() throws Exception {
        // The first start creates the store. The password and hint are then written straight into
        // the settings, so the next start has a password to ask for.
        ActivityMain main = TestSupport.startMain();
        AppSettings s = AppState.get().store.loadSettings();
        s.password = "geheim";
        s.passwordHint = "Katze";
        AppState.get().store.saveSettings(s);

        // With a password set, main must not build its pager. It hands off to the login screen
        // first.
        main = TestSupport.startMain();
        assertNull("main screen built before login", main.findViewById(R.id.main_pager));
        ActivityLogin login = TestSupport.next(main, ActivityLogin.class);
        Button ok = login.findViewById(R.id.btnLoginOk);
        EditText field = login.findViewById(R.id.etLoginText);
        // OK stays disabled while the field is empty. The info icon shows the stored hint in a
        // pop-up.
        assertFalse(ok.isEnabled());
        login.findViewById(R.id.ivLoginInfo).performClick();
        assertEquals("Katze", popupText());

        // Any non-empty entry enables OK. A wrong one shows the error text and keeps the login
        // screen open.
        field.setText("falsch");
        assertTrue(ok.isEnabled());
        ok.performClick();
        TestSupport.idle();
        assertEquals(login.getString(R.string.LoginFalsch), popupText());
        assertFalse(login.isFinishing());
        // The clear icon empties the field, which disables OK again.
        login.findViewById(R.id.ivLoginClear).performClick();
        assertFalse(ok.isEnabled());

        // The right password finishes login. Only after returning to main does the pager exist.
        field.setText("geheim");
        ok.performClick();
        assertTrue(login.isFinishing());
        TestSupport.back(main, login);
        assertNotNull(main.findViewById(R.id.main_pager));
        assertFalse(main.isFinishing());

        // Back on the login screen closes the app
        main = TestSupport.startMain();
        login = TestSupport.next(main, ActivityLogin.class);
        login.onBackPressed();
        TestSupport.back(main, login);
        // Leaving the login screen with back finishes main as well, and main's content is never
        // built.
        assertTrue(main.isFinishing());
        assertNull(main.findViewById(R.id.main_pager));
    }

    @Test
    public void setChangeAndRemovePassword() throws Exception {
        // With no password set, the row shows the msg_29 text.
        openSettings(TestSupport.startMain());
        assertEquals(settings.getContext().getString(R.string.msg_29), text(R.id.option41label));
        // In this dialog the password goes into input_username, its repeat into input_password,
        // and the hint into input_repeatpassword, as the saved columns below show. Save needs
        // matching entries and a non-empty hint.
        View dialog = click(R.id.option41label);
        Button save = dialog.findViewById(R.id.button_save);
        type(dialog, R.id.input_username, "geheim");
        assertFalse("entries differ", save.isEnabled());
        type(dialog, R.id.input_password, "geheim");
        assertFalse("no hint", save.isEnabled());
        type(dialog, R.id.input_repeatpassword, "Katze");
        assertTrue(save.isEnabled());
        save.performClick();
        TestSupport.idle();
        assertEquals("geheim", column("Passwort"));
        assertEquals("Katze", column("Hinweis"));
        // Once saved, the row shows five asterisks instead of the password.
        assertEquals("*****", text(R.id.option41label));

        // the next start asks for this password
        ActivityMain main = TestSupport.startMain();
        ActivityLogin login = TestSupport.next(main, ActivityLogin.class);
        ((EditText) login.findViewById(R.id.etLoginText)).setText("geheim");
        login.findViewById(R.id.btnLoginOk).performClick();
        TestSupport.back(main, login);
        openSettings(main);

        // change: the dialog shows the current entries
        dialog = click(R.id.option41value);
        assertEquals("geheim", ((EditText) dialog.findViewById(R.id.input_password)).getText().toString());
        assertEquals("Katze", ((EditText) dialog.findViewById(R.id.input_repeatpassword)).getText().toString());
        type(dialog, R.id.input_username, "neu");
        type(dialog, R.id.input_password, "neu");
        dialog.findViewById(R.id.button_save).performClick();
        // No idle is needed here: the store already has the new password right after the click.
        assertEquals("neu", column("Passwort"));

        // remove: clearing the password clears and locks the other two
        dialog = click(R.id.option41label);
        // Clearing the password field empties the hint field and disables it. Saving then stores
        // an empty password, and the row goes back to the msg_29 text.
        dialog.findViewById(R.id.iv_close_username).performClick();
        EditText hint = dialog.findViewById(R.id.input_repeatpassword);
        assertEquals("", hint.getText().toString());
        assertFalse(hint.isEnabled());
        dialog.findViewById(R.id.button_save).performClick();
        TestSupport.idle();
        assertEquals("", column("Passwort"));
        assertEquals(settings.getContext().getString(R.string.msg_29), text(R.id.option41label));
        assertNotNull("no login any more", TestSupport.startMain().findViewById(R.id.main_pager));
    }

    @Test
    public void changeSettingsAndTheListsFollow() throws Exception {
        ActivityMain main = TestSupport.startMain();
        // Two days are inserted so the sort order can be seen. main reloads so its list holds both
        // before the settings change.
        AppState.get().store.insertDay(20230517L, "Alt", false, ViewMode.System, 0L);
        AppState.get().store.insertDay(20230601L, "Neu", false, ViewMode.System, 0L);
        main.reloadData();
        openSettings(main);
        // the choice dialog saves at once
        View choice = click(R.id.option42label);
        // The third radio button stores 2, a zero-based index. It is written to the table
        // immediately, without pressing Save.
        choice.findViewById(R.id.rb_three).performClick();
        TestSupport.idle();
        assertEquals("2", column("UebergangBilder"));
        assertEquals(settings.getContext().getString(R.string.msg_26), text(R.id.option42label));

        // The current states are recorded first, because each label click below flips its
        // checkbox. The expected values are therefore the opposite of these.
        boolean newestFirst = checked(R.id.option19);
        boolean bold = checked(R.id.option09);
        click(R.id.option19label);
        click(R.id.option09label);
        // Three steps up on the title-size row and five steps down on the row opened from
        // option35label. The second editor's result appears on option27's label.
        int title = slide(click(R.id.option25LevelLabel), 3);
        assertEquals(String.valueOf(title), text(R.id.option25LevelLabel));
        int spacing = slide(click(R.id.option35label), -5);
        assertEquals(String.valueOf(spacing), text(R.id.option27LevelLabel));


        click(R.id.option_save);
        // Save writes each toggled flag as 1 or 0. For example, if newest-first was on, AbTage
        // becomes "0". The new levels are written as numbers, and the in-memory settings pick up
        // the transition choice too.
        assertEquals(newestFirst ? "0" : "1", column("AbTage"));
        assertEquals(bold ? "0" : "1", column("Fett"));
        assertEquals(String.valueOf(title), column("TitelGroesse"));
        assertEquals(String.valueOf(spacing), column("AbstandKarten"));
        assertEquals(2, AppState.get().settings.imageTransition);

        // Cancel closes the dialog after Save. The day list must already show the saved settings.
        click(R.id.option_cancel);
        ListView days = main.findViewById(R.id.main_days);
        // With newest-first switched off, the older day comes first; with it switched on, the
        // newer day does. The dashes in the adapter's item are removed so the item can be compared
        // with the inserted day key.
        assertEquals(newestFirst ? "20230517" : "20230601", ((String) days.getAdapter().getItem(0)).replace("-", ""));
        assertEquals(spacing, days.getDividerHeight());
        TextView cardTitle = days.getAdapter().getView(0, null, days).findViewById(R.id.card_title);
        // The title level is in sp, so it is converted with the device's display metrics before
        // being compared with the card title's pixel size.
        float px = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, title, main.getResources().getDisplayMetrics());
        assertEquals(px, cardTitle.getTextSize(), 0.01f);
        // Bold switched off gives a NORMAL typeface, and switched on gives BOLD.
        assertEquals(bold ? Typeface.NORMAL : Typeface.BOLD, cardTitle.getTypeface().getStyle());
    }

    @Test
    public void settingsDialogRules() throws Exception {
        openSettings(TestSupport.startMain());
        // mixed layout (23) switches off and locks "pictures above title" (22)
        ((CheckBox) settings.findViewById(R.id.option22)).setChecked(true);
        // Option 23 is first made unchecked if needed, so the next click turns it on in any
        // starting state.
        if (checked(R.id.option23)) click(R.id.option23label);
        click(R.id.option23label);
        // Turning on option 23 unchecks option 22, disables its label and strikes it through.
        // Clicking that label then has no effect until option 23 is off again.
        assertFalse(checked(R.id.option22));
        TextView label22 = settings.findViewById(R.id.option22label);
        assertFalse(label22.isEnabled());
        assertNotEquals(0, label22.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        click(R.id.option22label);
        assertFalse(checked(R.id.option22));
        click(R.id.option23label);
        click(R.id.option22label);
        assertTrue(checked(R.id.option22));

        // rounded cards (02) set the card spacing to 25, and no other row
        if (checked(R.id.option02)) click(R.id.option02label);
        slide(click(R.id.option27LevelLabel), 3);
        int textSize = slide(click(R.id.option24LevelLabel), 2);
        click(R.id.option02label);
        assertEquals("25", text(R.id.option27LevelLabel));
        assertEquals(String.valueOf(textSize), text(R.id.option24LevelLabel));

        // levels change only through their pop-up: the rows' own sliders are not shown
        for (int id : new int[]{R.id.option24Level, R.id.option25Level, R.id.option26Level, R.id.option27Level, R.id.option28Level,
                R.id.option29Level, R.id.option30Level, R.id.option31Level, R.id.option33Level, R.id.option34Level}) {
            // Each level row's own slider is GONE, so its value can only change through the pop-up
            // editor.
            assertEquals(View.GONE, settings.findViewById(id).getVisibility());
        }

        // a level dialog is bounded by its range: line spacing 1-10
        slide(click(R.id.option45label), 30);
        assertEquals("10", text(R.id.option26LevelLabel));
    }

    @Test
    public void resetToDefaults() throws Exception {
        ActivityMain main = TestSupport.startMain();
        openSettings(main);
        // The labels and checkbox are read before any change. They are the defaults the reset must
        // bring back.
        String defaultText = text(R.id.option24LevelLabel);
        String defaultTitle = text(R.id.option25LevelLabel);
        String defaultSpacing = text(R.id.option27LevelLabel);
        boolean defaultWeekday = checked(R.id.option14);
        slide(click(R.id.option35label), -2);
        slide(click(R.id.option24LevelLabel), 4);
        click(R.id.option14label);
        click(R.id.option_save);
        click(R.id.option_cancel);
        // The text size saved four steps up differs from the default, so the reset below has a
        // real change to undo.
        assertNotEquals(defaultText, column("TextGroesse"));

        // later: open the settings again, try a level, then reset
        openSettings(main);
        slide(click(R.id.option25LevelLabel), 2);
        // Reload puts the defaults back in the dialog and also writes them to the table straight
        // away. Wochentag is stored as "1" when the weekday box is checked.
        click(R.id.option_reload);
        assertEquals(defaultText, text(R.id.option24LevelLabel));
        assertEquals(defaultTitle, text(R.id.option25LevelLabel));
        assertEquals(defaultSpacing, text(R.id.option27LevelLabel));
        assertEquals(defaultWeekday, checked(R.id.option14));
        assertEquals(defaultText, column("TextGroesse"));
        assertEquals(defaultWeekday ? "1" : "0", column("Wochentag"));
        // what the dialog shows after the reset is what Save writes
        click(R.id.option_save);
        assertEquals(defaultTitle, column("TitelGroesse"));
        assertEquals(defaultSpacing, column("AbstandKarten"));
    }
}
