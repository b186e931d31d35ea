/*
 * Robolectric tests that drive ActivityMain's options menu for export, import, the shareable file
 * list, clean-up and the error list, plus the day list sheet and the database schema. start()
 * writes a picture file under emulated external storage and launches the main activity. seed()
 * then stores a day, year, link and favourite through DiaryDatabase and reloads the lists, so
 * start must come first. Results are checked by raw SQL through query(), by the texts of the
 * newest dialog, or by reading the files the app writes to the public Download folder. Import goes
 * through the real menu path: a GET_CONTENT intent answered by the shadow with a file Uri.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs J51-J56 (backup, file list, clean-up, error list, date list) and the database itself (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Day key shared by the seeds; day keys are eight-digit longs, which the day list holds as
     * strings.
     */
    static final long DAY = 20230105L;
    /**
     * Set by start(); seed() and several assertions use its path, so every test calls start()
     * first.
     */
    File picture;

    private ActivityMain start() throws Exception {
        picture = file("Pictures/see.jpg", "jpg");
        return TestSupport.startMain();
    }

    private static File file(String path, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created so nested paths work; the content is a short marker text, not
        // real media.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Day 2023-01-05 (bookmarked; a picture, references to year 2023 and link Anna), year 2023, link Anna, one favourite. */
    private void seed(ActivityMain main) {
        DiaryDatabase db = AppState.get().store;
        db.insertDay(DAY, "Am See\nmit Anna", true, ViewMode.System, 20230105120000L);
        db.insertDayImage(new MediaItem(DAY, picture.getPath(), 1));
        db.insertDayLink(DAY, "2023", "2023", "J", 0);
        db.insertDayLink(DAY, "Anna", "Anna", "L", 0);
        db.insertYear(2023, "Umzug", false, ViewMode.System, 20230101000000L);
        db.insertLink(main, "Anna", "Anna B.", "Freundin", false, ViewMode.System, SelectionMode.System, 20230101000000L);
        db.insertFavorite(picture.getPath(), 1);
        main.reloadData();
        TestSupport.idle();
    }

    private static String query(String sql) {
        // Joins each row's columns with | and ends each row with ;. For example, two rows of two
        // columns give a|b;c|d; and no rows give an empty string. Integer columns come back as
        // their text, so a set flag reads 1.
        try (Cursor c = AppState.get().store.getReadableDatabase().rawQuery(sql, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) rows.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.append(";");
            }
            return rows.toString();
        }
    }

    private static String message() {
        // Reads the standard message view of the newest dialog, which an AlertDialog fills;
        // popupText below reads the app's own popup layout instead.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String popupText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the button finish before the caller asserts.
        TestSupport.idle();
    }

    /** Main menu "export"; the file named in the result message. */
    private static File export(ActivityMain main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_export));
        TestSupport.idle();
        // The saved file's name is the last line of the result message; the pattern requires two
        // six-digit groups, so a missing or changed name fails here.
        String name = message().substring(message().lastIndexOf('\n') + 1);
        assertTrue(name, name.matches("LifeBook-\\d{6}-\\d{6}\\.xml"));
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Main menu "import", the host's file picker answers with this file, the user confirms what to import. */
    private static void importFile(ActivityMain main, File file) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_import));
        // The menu item starts a GET_CONTENT picker; receiveResult answers it with RESULT_OK and
        // the file's Uri, as the system picker would.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A backed-up reference (EinVerweis), as writeItemXml writes it. */
    private static String ref(String ziel, String anzeige, String typ, int position) {
        // An empty caption becomes a self-closing Anzeige tag, as in the exported text compared in
        // exportAll; Export is always 1 here.
        return "<EinVerweis><Ziel>" + ziel + "</Ziel>" + (anzeige.isEmpty() ? "<Anzeige/>" : "<Anzeige>" + anzeige + "</Anzeige>")
                + "<Typ>" + typ + "</Typ><Position>" + position + "</Position><Export>1</Export></EinVerweis>";
    }

    /** The fields of a backed-up day, year or link. */
    private static String item(long modified, String text, int bookmark, String refs) {
        // Medienkarte and Art are always 0, and an empty reference string gives a self-closing
        // Verweise tag.
        return "<Modified>" + modified + "</Modified><Inhalt>" + text + "</Inhalt><Medienkarte>0</Medienkarte><Art>0</Art><Lesezeichen>"
                + bookmark + "</Lesezeichen>" + (refs.isEmpty() ? "<Verweise/>" : "<Verweise>" + refs + "</Verweise>");
    }

    @Test
    public void exportAll() throws Exception {
        ActivityMain main = start();
        seed(main);
        File xml = export(main);
        assertEquals("1 days,\n1 years,\n1 links,\n1 favourite pictures\n\nsaved to\n\n/Download/\n" + xml.getName(), message());
        String text = read(xml), pic = picture.getPath();
        assertTrue(text.contains("<LifeBook><Quelle>Android</Quelle><Version>202439</Version><Tage>"));
        // The day's newline is written as an escaped br tag that is escaped a second time, hence
        // &amp;lt;. The picture comes first as a B reference carrying its position, then the link
        // and year references. Comparing only up to the Einstellungen tag leaves the settings
        // section out.
        assertEquals("<Tage><EinTag><Datum>20230105</Datum>" + item(20230105120000L, "Am See&amp;lt;/br&amp;gt;mit Anna", 1,
                        ref(pic, "", "B", 1) + ref("Anna", "Anna", "L", 0) + ref("2023", "2023", "J", 0)) + "</EinTag></Tage>"
                        + "<Jahre><EinJahr><Jahr>2023</Jahr>" + item(20230101000000L, "Umzug", 0, "") + "</EinJahr></Jahre>"
                        + "<Links><EinLink><Link>Anna</Link><Anzeige>Anna B.</Anzeige>" + item(20230101000000L, "Freundin", 0, "") + "</EinLink></Links>"
                        + "<Lesezeichen><EinLesezeichen><Bezeichnung>Thursday, January 5, 2023</Bezeichnung><Typ>T</Typ><Wert>20230105</Wert></EinLesezeichen></Lesezeichen>"
                        + "<Favoriten><EinFavorit><Datei>" + pic + "</Datei><Position>1</Position></EinFavorit></Favoriten>",
                text.substring(text.indexOf("<Tage>"), text.indexOf("<Einstellungen>")));

        // the file can't be written (a file stands where the Download folder was): the user is told so, with no summary
        File downloads = xml.getParentFile();
        // Replaces the Download folder with a plain file so the next export cannot write; the &&
        // chain asserts that each step succeeded.
        assertTrue(xml.delete() && downloads.delete() && downloads.createNewFile());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_export));
        TestSupport.idle();
        assertTrue(popupText(), popupText().contains(downloads.getPath()));
    }

    @Test
    public void importBackup() throws Exception {
        ActivityMain main = start();
        seed(main);
        importFile(main, file("Download/kaputt.xml", "Tagebuch, kein XML"));
        // A file that does not parse as XML ends in the error popup before any question is asked.
        assertEquals(main.getString(R.string.main_xml_error), popupText());

        // the day in the backup is newer (it replaces ours), the year older (ours stays); link Bert and a favourite are new
        importFile(main, file("Download/backup.xml", "<LifeBook><Quelle>Android</Quelle><Tage><EinTag><Datum>20230105</Datum>"
                + item(20230301000000L, "Am Meer&lt;/br&gt;mit Bert", 0, ref("/p/meer.jpg", "", "B", 1) + ref("Bert", "Bert", "L", 0)
                + ref("/m/lied.mp3", "Lied", "A", 0)) + "</EinTag></Tage>"
                + "<Jahre><EinJahr><Jahr>2023</Jahr>" + item(20221231000000L, "Alt", 0, "") + "</EinJahr></Jahre>"
                + "<Links><EinLink><Link>Bert</Link><Anzeige>Bert K.</Anzeige>" + item(20230301000000L, "Nachbar", 1, "") + "</EinLink></Links>"
                + "<Favoriten><EinFavorit><Datei>/p/meer.jpg</Datei><Position>2</Position></EinFavorit></Favoriten></LifeBook>"));
        // Before anything is stored, a list dialog shows what the backup holds, one section per
        // row; ok() confirms it.
        assertEquals("1 Days", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0));
        ok();
        assertEquals("Imported:\n\n1 days,\n1 years,\n1 links,\n1 favourite pictures\n\nThe lists are being reloaded.\n\n", message());
        // The backup's Modified is later than ours, so its text, bookmark flag and time replace
        // the seeded ones; the single-escaped br in the file comes back as a newline.
        assertEquals("Am Meer\nmit Bert|0|20230301000000;", query("SELECT Inhalt, Lesezeichen, Modified FROM Tage"));
        // The day's picture and reference rows are replaced, not merged: only the backup's rows
        // remain, and its B reference landed in TageBilder rather than TageLinks.
        assertEquals("/p/meer.jpg|1;", query("SELECT Bild, Position FROM TageBilder"));
        assertEquals("Bert|Bert|L;/m/lied.mp3|Lied|A;", query("SELECT Ziel, Anzeige, Typ FROM TageLinks ORDER BY rowid"));
        // The backup's year is older than ours, so the seeded text stays.
        assertEquals("Umzug;", query("SELECT Inhalt FROM Jahre"));
        assertEquals("Anna|Anna B.|0;Bert|Bert K.|1;", query("SELECT Link, Anzeige, Lesezeichen FROM Links ORDER BY Link"));
        // The favourite from the backup is added after the seeded one, as its Position 2 sorts
        // after 1.
        assertEquals(picture.getPath() + ";/p/meer.jpg;", query("SELECT Bild FROM Favoriten ORDER BY Position"));
        // The in-memory link list is refreshed after import and holds both keys.
        assertEquals(Arrays.asList("Anna", "Bert"), AppState.get().linkList.items);

        // a playlist (a backup of another platform) imported again keeps all its files
        File playlist = file("Download/playlist.xml", "<LifeBook><EinePlaylist><Bezeichnung>Urlaub</Bezeichnung>"
                + "<EineDatei><Datei>/m/a.mp3</Datei></EineDatei><EineDatei><Datei>/m/b.mp3</Datei></EineDatei></EinePlaylist></LifeBook>");
        // Importing the same playlist twice must leave exactly two rows. Each file becomes an A
        // reference whose caption is the file name without extension, under the link key Playlist
        // plus the Bezeichnung.
        for (int i = 0; i < 2; i++) {
            importFile(main, playlist);
            ok();
        }
        assertEquals("/m/a.mp3|a|A;/m/b.mp3|b|A;", query("SELECT Ziel, Anzeige, Typ FROM LinksLinks WHERE Link='Playlist Urlaub' ORDER BY Ziel"));
    }

    @Test
    public void importedSettingsKeepWhatTheBackupLacks() throws Exception {
        ActivityMain main = start();
        // Settings absent from the backup must survive an import that only carries the card title
        // size.
        AppSettings s = AppState.get().store.loadSettings();
        s.password = "geheim";
        s.passwordHint = "Katze";
        s.fullscreenTextSize = 30;
        s.abDays = true;
        AppState.get().store.saveSettings(s);
        importFile(main, file("Download/settings.xml", "<LifeBook><Quelle>Android</Quelle>"
                + "<Einstellungen><KarteTitelGroesse>22</KarteTitelGroesse></Einstellungen></LifeBook>"));
        ok();
        // KarteTitelGroesse lands in column TitelGroesse as 22. The saved password, hint,
        // full-screen text size and abDays flag, stored as 1, stay as set.
        assertEquals("22|geheim|Katze|30|1;", query("SELECT TitelGroesse, Passwort, Hinweis, VollbildText, AbTage FROM Settings"));
    }

    @Test
    public void exportThenImportIntoEmptyDatabase() throws Exception {
        ActivityMain main = start();
        seed(main);
        String backup = read(export(main));
        File copy = file("Download/copy.xml", backup);
        // The store is closed before its file is deleted; the next start then opens an empty
        // database, as the zero count shows.
        AppState.get().store.close();
        assertTrue(main.deleteDatabase("TageJahre.db"));
        main = TestSupport.startMain();
        assertEquals(0, AppState.get().tageList.getCount());
        importFile(main, copy);
        ok();
        assertEquals(Arrays.asList("20230105"), AppState.get().tageList.items);
        // Exporting the imported data again must give the same text as the first export, header
        // and settings included; only the file name differs.
        assertEquals(backup, read(export(main)));
    }

    @Test
    public void shareFileList() throws Exception {
        ActivityMain main = start();
        DiaryDatabase db = AppState.get().store;
        String root = Environment.getExternalStorageDirectory().getPath(); // no SD card: rootName ""
        db.insertDay(DAY, "Am See", false, ViewMode.System, 0L);
        db.insertDayImage(new MediaItem(DAY, picture.getPath(), 1));
        // Stored paths start with the storage root, which the file list leaves out; for example,
        // root plus /Music/lied.mp3 is listed as /Music/lied.mp3.
        db.insertDayLink(DAY, root + "/Music/lied.mp3", "Lied", "A", 0);
        db.insertDayLink(DAY, root + "/Movies/film.mp4", "", "V", 2);
        db.insertDayLink(DAY, root + "/Documents/brief.pdf", "Brief", "B", 0);
        db.insertYear(2023, "", false, ViewMode.System, 0L);
        db.insertYearImage(new MediaItem(2023, root + "/DCIM/alt.jpg", 1));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_file_list));
        // The started activity is a chooser; the SEND intent it wraps sits in EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // in the chooser
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String name = uri.getLastPathSegment();
        assertTrue(name, name.matches("LifeBook Files-\\d{6}-\\d{6}\\.txt"));
        // The file is shared through a content Uri under authority Tage with the name URI-encoded,
        // so its space appears as %20.
        assertEquals("content://Tage/Download/" + Uri.encode(name), uri.toString());
        // Sections come in this order: B references as Files, A as Audios, V as Videos, then the
        // pictures of days and years together. Each line ends in CR LF, and each heading follows a
        // blank line.
        assertEquals("\r\nFiles\r\n------------------------\r\n/Documents/brief.pdf\r\n"
                + "\r\nAudios\r\n------------------------\r\n/Music/lied.mp3\r\n"
                + "\r\nVideos\r\n------------------------\r\n/Movies/film.mp4\r\n"
                + "\r\nPictures\r\n------------------------\r\n/DCIM/alt.jpg\r\n/Pictures/see.jpg\r\n",
                read(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)));
    }

    @Test
    public void cleanUp() throws Exception {
        ActivityMain main = start();
        DiaryDatabase db = AppState.get().store;
        File song = file("Music/lied.mp3", "mp3");
        seed(main);
        // Every reference added below except the existing song points at a missing file, day, year
        // or link. Clean-up must remove them and keep the seeded ones.
        db.insertDayImage(new MediaItem(DAY, "/weg/bild.jpg", 2));
        db.insertDayLink(DAY, song.getPath(), "Lied", "A", 0);
        db.insertDayLink(DAY, "/weg/lied.mp3", "weg", "A", 0);
        db.insertDayLink(DAY, "/weg/brief.pdf", "weg", "B", 0);
        db.insertDayLink(DAY, "/weg/film.mp4", "", "V", 3);
        db.insertDayLink(DAY, "19990101", "weg", "T", 0);
        db.insertDayLink(DAY, "1999", "weg", "J", 0);
        db.insertDayLink(DAY, "Niemand", "weg", "L", 0);
        db.insertLinkImage(new MediaItem("Anna", "/weg/anna.jpg", 1));
        db.insertFavorite("/weg/bild.jpg", 2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_cleanup));
        assertEquals(main.getString(R.string.main_cleanup_confirm), message());
        ok();
        assertEquals(picture.getPath() + "|1;", query("SELECT Bild, Position FROM TageBilder"));
        // Descending Typ gives L, J, A: the seeded link and year references and the existing song
        // are all that remain.
        assertEquals("Anna|L;2023|J;" + song.getPath() + "|A;", query("SELECT Ziel, Typ FROM TageLinks ORDER BY Typ DESC"));
        assertEquals("", query("SELECT Bild FROM LinksBilder"));
        // The favourite of the missing picture is removed too, while the day's text is untouched.
        assertEquals(picture.getPath() + ";", query("SELECT Bild FROM Favoriten"));
        assertEquals("Am See\nmit Anna;", query("SELECT Inhalt FROM Tage"));
    }

    /** The card's menu (action sheet) in the error list, one action tapped. */
    private static void cardAction(ListView list, int action) {
        // Draws row 0 fresh from the adapter, taps its menu button and then the chosen action in
        // the sheet that opens.
        list.getAdapter().getView(0, null, list).findViewById(R.id.card_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        TestSupport.idle();
    }

    @Test
    public void errorListAndFix() throws Exception {
        ActivityMain main = start();
        seed(main);
        // A second, error-free day keeps the days list non-empty after the broken day is deleted,
        // and it must not show up in the error list.
        AppState.get().store.insertDayBasic(20230106L, "Danach", 0L);
        // A reference to a link key that has no entry is what makes the seeded day an error.
        AppState.get().store.insertDayLink(DAY, "Niemand", "weg", "L", 0);
        main.reloadData();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_errors));
        ActivityFehler errors = TestSupport.next(main, ActivityFehler.class);
        assertEquals("Reference errors in 1 days, 0 years and 0 links", ((TextView) errors.findViewById(R.id.tvHintText)).getText().toString());
        ListView list = errors.findViewById(R.id.lvErrorList);
        // Error entries are keyed by a kind letter, a dash and the key, here T and the day key.
        assertEquals("T-20230105", list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getCount());

        // fixed in the editor: the broken reference (caption "weg") removed from the reference list
        cardAction(list, R.id.action_edit);
        // The second chip opens the day's reference list, where row 1 holds the broken entry. Its
        // image removes it, and both save buttons must be pressed to store the change.
        ActivityEditor editor = TestSupport.next(errors, ActivityEditor.class);
        ((ViewGroup) editor.findViewById(R.id.linkContainer)).getChildAt(1).findViewById(R.id.chipbutton).performClick();
        ListView refs = editor.findViewById(R.id.linksearch);
        assertEquals("Niemand", ((Item) refs.getAdapter().getItem(1)).name);
        refs.getAdapter().getView(1, null, refs).findViewById(R.id.itemImage).performClick();
        editor.findViewById(R.id.btnSaveMedia).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        TestSupport.back(errors, editor);
        assertEquals("2023|J;Anna|L;", query("SELECT Ziel, Typ FROM TageLinks ORDER BY Ziel"));
        // Back in the error list, the entry is still shown after the edit; the delete below is
        // what removes it.
        assertEquals("T-20230105", list.getAdapter().getItem(0));

        // or deleted from its card's menu: gone from the error list and from the days
        cardAction(list, R.id.action_delete);
        ok();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", query("SELECT Datum FROM Tage WHERE Datum=" + DAY));
        assertEquals(Arrays.asList("20230106"), AppState.get().tageList.items);
    }

    @Test
    public void jumpToDayFromDateList() throws Exception {
        ActivityMain main = start();
        DiaryDatabase db = AppState.get().store;
        // Thirty consecutive day keys in one month.
        for (int d = 1; d <= 30; d++) db.insertDayBasic(20230100L + d, "Tag " + d, 0L);
        main.reloadData();
        // Starting on the years page shows that choosing a date switches the pager back to page 0.
        main.findViewById(R.id.main_tab_years).performClick();
        main.findViewById(R.id.main_tab_days).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView dates = sheet.findViewById(R.id.sheet_list);
        assertEquals(30, dates.getAdapter().getCount());
        ListView days = AppState.get().tageList.listView;
        // Row 24 of the date sheet and row 24 of the days list must name the same day, so the
        // sheet keeps the list's order.
        String day = (String) days.getAdapter().getItem(24);
        View row = dates.getAdapter().getView(24, null, dates);
        assertEquals(DiaryUtils.formatDate(Long.valueOf(day)), ((TextView) row.findViewById(R.id.dataname)).getText().toString());
        row.findViewById(R.id.dataname).performClick();
        TestSupport.idle();
        assertFalse(sheet.isShowing());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        // After the tap, the sheet is closed and the days list has the chosen day selected.
        assertEquals(day, days.getAdapter().getItem(days.getSelectedItemPosition()));
    }

    /** Issue 4: a new database has its tables and keeps a day, a year and a link with their references and pictures. */
    @Test
    public void databaseStoresEntries() throws Exception {
        ActivityMain main = start();
        DiaryDatabase db = AppState.get().store;
        // The exact table set of a fresh database; names starting with android, such as
        // android_metadata, are excluded.
        assertEquals("Favoriten;Jahre;JahreBilder;JahreLinks;Links;LinksBilder;LinksLinks;Settings;Tage;TageBilder;TageLinks;",
                query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' ORDER BY name"));
        assertTrue(db.insertDayBasic(DAY, "Tag", 20230105120000L));
        assertTrue(db.insertYear(2023, "Jahr", true, ViewMode.Vertikal, 20230101000000L));
        assertTrue(db.insertLink(main, "Anna", "Anna B.", "Link", false, ViewMode.System, SelectionMode.System, 20230102000000L));
        for (ListGroup entry : Arrays.asList(db.findDay(main, DAY, false), db.findYear(main, 2023, false), db.findLink(main, "Anna", false))) {
            // The picture path is built from getLabel, which the assertions below show to be the
            // day key, the year or the link key.
            db.addImage(main, entry, "/p/" + entry.getLabel() + ".jpg");
            db.insertReference(entry, "Anna", "Anna B.", "L", 0);
        }
        ListGroup day = db.findDay(main, DAY, false), year = db.findYear(main, 2023, false), link = db.findLink(main, "Anna", false);
        assertEquals("Tag|20230105120000|/p/20230105.jpg|Anna", day.text + "|" + day.modified + "|" + day.primaryItems.get(0).path + "|" + day.links.get(0).name);
        assertEquals("Jahr|true|Vertikal|/p/2023.jpg|Anna B.", year.text + "|" + year.bookmarked + "|" + year.viewMode + "|" + year.primaryItems.get(0).path + "|" + year.links.get(0).caption);
        assertEquals("Link|Anna B.|/p/Anna.jpg|L", link.text + "|" + link.linkAlias + "|" + link.primaryItems.get(0).path + "|" + link.links.get(0).kind);
    }
}
