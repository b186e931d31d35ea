/*
 * Robolectric tests that attach references to the diary entry for 2024-03-05 through the editor.
 * The references are gallery pictures and videos, camera captures, audio and document files, map
 * and web addresses, dates, years and named links. Each test starts with openEditor. It registers
 * MediaProvider, whose static map the file helper fills, so the app's media queries return the
 * files the test wrote. Tests click real views, then check the TageLinks and TageBilder rows for
 * that date and the editor's chip strip and thumbnail row. Files must be written after openEditor
 * clears the map and before a picker opens.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class EditorReferencesTest {

    /** The host's media store: answers MediaStore queries with the files the test wrote. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so it outlives provider instances and also the test that filled it; openEditor
         * clears it before each test.
         */
        static final Map<String, List<String>> files = new HashMap<>();  // "images" / "video" / "audio"

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String path : files.getOrDefault(uri.getPathSegments().get(1), List.of())) {
                File file = new File(path);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Only the requested columns are filled: _data gets the path, _size the file
                    // length (3 bytes from write), duration a fixed 5000, and any other column the
                    // file name, e.g. "beach.jpg".
                    row[i] = columns[i].equals("_data") ? path : columns[i].equals("_size") ? file.length()
                            : columns[i].equals("duration") ? 5000 : file.getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * The remaining provider operations answer with nothing, because only query is exercised.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Both are set by openEditor; managePictureList replaces editor with a reopened one.
     */
    ActivityMain main;
    ActivityEditor editor;

    /** Main menu "new day", 2024-03-05 picked: the editor of the new entry. */
    private void openEditor() throws Exception {
        // The map is static, so files listed by an earlier test would otherwise show up in this
        // one's pickers.
        MediaProvider.files.clear();
        // Registered under MediaStore.AUTHORITY so the app's MediaStore queries reach this
        // provider and not the real media store.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        main = TestSupport.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_new_day));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((DatePicker) sheet.findViewById(R.id.date_picker)).updateDate(2024, 2, 5);
        sheet.findViewById(R.id.date_ok).performClick();
        // Runs the queued work that starts the editor, so next can find it.
        TestSupport.idle();
        editor = TestSupport.next(main, ActivityEditor.class);
    }

    /** A file on the device (written as the camera or a download would); {@code kind} lists it in the media store. */
    private static String file(String path, String kind) throws Exception {
        // The path is relative to external storage, e.g. "DCIM/Camera/beach.jpg".
        File file = new File(Environment.getExternalStorageDirectory(), path);
        write(file);
        // The file is listed under its kind; a kind no URI asks for only creates the file.
        MediaProvider.files.computeIfAbsent(kind, k -> new ArrayList<>()).add(file.getPath());
        return file.getPath();
    }

    private static void write(File file) throws Exception {
        // Creates folders such as DCIM/Camera, which do not exist in a fresh test environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    private static View row(AdapterView<?> list, int i) {
        // Builds a fresh row view from the adapter, so its click listeners can be fired without
        // any layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        // Lets posted work, such as an activity start or a database reload, finish before the test
        // looks at the result.
        TestSupport.idle();
    }

    private <T extends Activity> T open(int button, Class<T> type) {
        click(button);
        // Returns the activity that the editor started from this button.
        return TestSupport.next(editor, type);
    }

    /** The captions of the editor's reference strip. */
    private List<String> chips() {
        List<String> texts = new ArrayList<>();
        LinearLayout strip = editor.findViewById(R.id.linkContainer);
        // The visibility test is part of the loop condition, so a hidden strip yields an empty
        // list even if it still holds children.
        for (int i = 0; editor.findViewById(R.id.linkleiste).getVisibility() == View.VISIBLE && i < strip.getChildCount(); i++) {
            texts.add(((TextView) strip.getChildAt(i).findViewById(R.id.chipbutton)).getText().toString());
        }
        return texts;
    }

    private int thumbnails() {
        // A hidden thumbnail row counts as zero pictures.
        return editor.findViewById(R.id.thumbledeiste).getVisibility() == View.VISIBLE ? ((LinearLayout) editor.findViewById(R.id.thumbnailList)).getChildCount() : 0;
    }

    /** The app's message popup. */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString();
    }

    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = AppState.get().store.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return rows;
    }

    private static List<String> links() {
        // Ordering by rowid lists the links in insertion order.
        return rows("SELECT Ziel, Anzeige, Typ FROM TageLinks WHERE Datum=20240305 ORDER BY rowid");
    }

    private static List<String> pictures() {
        return rows("SELECT Bild FROM TageBilder WHERE Datum=20240305 ORDER BY Position");
    }

    /** Ticks the first picture of the picker's grid and takes it. */
    private void pick(ActivityBilderAuswahl picker, Activity caller) {
        View take = picker.findViewById(R.id.entnehmen);
        // Take stays disabled until a picture is ticked.
        assertFalse(take.isEnabled());
        row((AdapterView<?>) picker.findViewById(R.id.bildauswahl_grid), 0).findViewById(R.id.image).performClick();
        assertTrue(take.isEnabled());
        take.performClick();
        // Returns to the caller and checks that the picker has finished.
        TestSupport.back(caller, picker);
    }

    @Test
    public void attachPicturesAndVideosFromGallery() throws Exception {
        openEditor();
        String picture = file("DCIM/Camera/beach.jpg", "images");
        file("DCIM/Camera/dune.jpg", "images");
        String video = file("DCIM/Camera/waves.mp4", "video");
        ActivityBilderAuswahl picker = open(R.id.btnGallery, ActivityBilderAuswahl.class);
        // Only the two "images" files show in the first album; the video belongs to its own album.
        assertEquals(2, ((GridView) picker.findViewById(R.id.bildauswahl_grid)).getCount());
        pick(picker, editor);
        assertEquals(List.of(picture), pictures());
        assertEquals(1, thumbnails());

        picker = open(R.id.btnGallery, ActivityBilderAuswahl.class);
        picker.findViewById(R.id.titel).performClick();  // the folders; the second is the videos' album
        row((ListView) picker.findViewById(R.id.bildauswahl_folders), 1).findViewById(R.id.albumtitle).performClick();
        assertEquals(1, ((GridView) picker.findViewById(R.id.bildauswahl_grid)).getCount());
        pick(picker, editor);
        // The picture is stored in TageBilder, but the video becomes a link of type V captioned
        // with its name without extension; both appear as thumbnails.
        assertEquals(List.of(video + "|waves|V"), links());
        assertEquals(2, thumbnails());
    }

    /** The camera app writes its capture to EXTRA_OUTPUT and answers with {@code result}. */
    private String capture(int button, String action, int result) throws Exception {
        // A resolvable camera app is registered for the action, so the editor's capture intent
        // finds an activity to start.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.camera";
        app.activityInfo.name = "com.camera.Capture";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
        click(button);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // the FileProvider's roots Pictures/ and Movies/ carry their folder's name
        File file = new File(Environment.getExternalStorageDirectory(), ((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test plays the camera: it writes the file at the output URI and then returns the
        // result code.
        write(file);
        shadowOf(editor).receiveResult(started.intent, result, null);
        TestSupport.idle();
        // The path is returned even when a cancelled capture leads the app to delete the file.
        return file.getPath();
    }

    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
    }

    @Test
    public void takePhoto() throws Exception {
        openEditor();
        grantPermissions();
        // btnExport is the photo button; the capture lands under Pictures/LifeBook.
        String photo = capture(R.id.btnExport, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK);
        assertTrue(photo.contains("/Pictures/LifeBook/LifeBook-"));
        assertEquals(List.of(photo), pictures());
        assertEquals(1, thumbnails());
    }

    @Test
    public void recordVideo() throws Exception {
        openEditor();
        grantPermissions();
        String video = capture(R.id.btnVideo, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_OK);
        assertTrue(video.contains("/Movies/LifeBook/LifeBook-"));
        // A recorded video becomes a link whose target and caption are both the file path.
        assertEquals(List.of(video + "|" + video + "|V"), links());
        assertEquals(1, thumbnails());
    }

    @Test
    public void cameraNeedsPermissionsAndCancelLeavesNoFile() throws Exception {
        openEditor();
        click(R.id.btnExport);
        // Without granted permissions, the click starts the permission request and shows the
        // permission_missing popup; no camera is launched.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(editor).getNextStartedActivity().getAction());
        assertEquals(editor.getString(R.string.permission_missing), message());

        grantPermissions();
        String photo = capture(R.id.btnExport, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED);
        // A cancelled capture removes the file the camera wrote and adds no picture.
        assertFalse(new File(photo).exists());
        assertEquals(List.of(), pictures());
    }

    /** Ticks the first file of the file picker and confirms. */
    private void confirmFirst(ActivityDateiauswahl picker) {
        // Confirm is enabled only once an entry is ticked.
        assertFalse(picker.findViewById(R.id.btnConfirm).isEnabled());
        row((ListView) picker.findViewById(R.id.lvFileList), 0).findViewById(R.id.appsCheckBox).performClick();
        assertTrue(picker.findViewById(R.id.btnConfirm).isEnabled());
        picker.findViewById(R.id.btnConfirm).performClick();
        TestSupport.back(editor, picker);
    }

    @Test
    public void attachAudio() throws Exception {
        openEditor();
        String song = file("Music/song.mp3", "audio");
        file("Music/talk.wav", "audio");
        file("Music/solo.m4a", "audio");
        ActivityDateiauswahl picker = open(R.id.audioMachen, ActivityDateiauswahl.class);
        ListView list = picker.findViewById(R.id.lvFileList);
        // All three audio files are listed at first.
        assertEquals(3, list.getCount());
        ((Switch) picker.findViewById(R.id.switchFilter4)).setChecked(false);  // no m4a
        // Turning off filter 4 drops solo.m4a, leaving 2.
        assertEquals(2, list.getCount());
        ((EditText) picker.findViewById(R.id.etSearchText)).setText("so");
        // "so" matches song but not talk; solo is already filtered out, so 1 remains.
        assertEquals(1, list.getCount());
        confirmFirst(picker);
        // The stored caption is the name without extension, and the type is A.
        assertEquals(List.of(song + "|song|A"), links());
        assertEquals(List.of("song"), chips());
    }

    @Test
    public void attachDocument() throws Exception {
        openEditor();
        String book = file("Documents/book.pdf", "none");
        file("Documents/photo.png", "none");
        ActivityDateiauswahl picker = open(R.id.btnDateien, ActivityDateiauswahl.class);
        // These files are not in the media store, yet book.pdf is listed; photo.png is not, so the
        // document list reads the folder and excludes images.
        assertEquals(1, ((ListView) picker.findViewById(R.id.lvFileList)).getCount());
        ((EditText) picker.findViewById(R.id.etSearchText)).setText("novel");
        // A search with no matches shows the empty-list text; clearing the search brings book.pdf
        // back.
        assertTrue(picker.findViewById(R.id.noItemsTextView).getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.ivClearText).performClick();
        confirmFirst(picker);
        assertEquals(List.of(book + "|book|B"), links());
        assertEquals(List.of("book"), chips());
    }

    /** Types the title (the address follows it, minus "www.") and saves; Save needs both fields. */
    private void addAddress(int button, String title) {
        ActivityNeuerEintrag screen = open(button, ActivityNeuerEintrag.class);
        View save = screen.findViewById(R.id.link_speichern);
        // Save stays disabled while either the title or the address is empty.
        assertFalse(save.isEnabled());
        ((EditText) screen.findViewById(R.id.link_title)).setText(title);
        assertEquals(title.replace("www.", ""), ((EditText) screen.findViewById(R.id.link_link)).getText().toString());
        // Clearing the address disables Save again, which proves that Save needs both fields; the
        // address is then typed back in.
        screen.findViewById(R.id.delete_link_1).performClick();
        assertFalse(save.isEnabled());
        ((EditText) screen.findViewById(R.id.link_link)).setText(title.replace("www.", ""));
        save.performClick();
        TestSupport.back(editor, screen);
    }

    @Test
    public void addMapPlace() throws Exception {
        openEditor();
        addAddress(R.id.btnMap, "Eiffel Tower");
        // A map place stores the typed title as both target and caption, with type M.
        assertEquals(List.of("Eiffel Tower|Eiffel Tower|M"), links());
        assertEquals(List.of("Eiffel Tower"), chips());
    }

    @Test
    public void addWebAddress() throws Exception {
        openEditor();
        addAddress(R.id.btnWeb, "www.example.org");
        assertEquals(List.of("www.example.org|example.org|W"), links());
        assertEquals(1, chips().size());
    }

    @Test
    public void linkDate() throws Exception {
        openEditor();
        click(R.id.btnDate);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((DatePicker) sheet.findViewById(R.id.datePicker)).updateDate(2023, 11, 24);
        sheet.findViewById(R.id.btnDatePick).performClick();
        TestSupport.idle();
        assertEquals(List.of("20231224|2023-12-24|T"), links());
        assertEquals(1, chips().size());
    }

    @Test
    public void linkYear() throws Exception {
        openEditor();
        AppState.get().store.insertYear(1999, "", false, ViewMode.System, 0L);
        click(R.id.btnDatepicker);
        ListView years = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_list);
        // Only the year 1999 exists, so the sheet offers exactly one row.
        assertEquals(1, years.getCount());
        row(years, 0).findViewById(R.id.numberText).performClick();
        TestSupport.idle();
        assertEquals(List.of("1999|1999|J"), links());
        assertEquals(List.of("1999"), chips());
    }

    private void namedLinks() {
        for (String name : new String[]{"Paris", "Rome"})
            AppState.get().store.insertLink(main, name, name.replace("Rome", "Roma"), "", false, ViewMode.System, SelectionMode.System, 0L);
    }

    @Test
    public void linkNamedLinksFromList() throws Exception {
        openEditor();
        namedLinks();
        click(R.id.btnFilter);
        // The link panel needs a background so the editor does not show through it.
        assertNotNull("opaque over the editor", editor.findViewById(R.id.linkpanel).getBackground());
        ListView list = editor.findViewById(R.id.linklist);
        assertEquals(2, list.getCount());
        assertFalse(editor.findViewById(R.id.btnSaveLinks).isEnabled());
        // Row 1 is Rome; Save stays disabled until something is ticked.
        row(list, 1).findViewById(R.id.appsCheckBox).performClick();
        assertTrue(editor.findViewById(R.id.btnSaveLinks).isEnabled());
        click(R.id.btnSaveLinks);
        assertEquals(List.of("Rome|Roma|L"), links());
        // The chip shows the display name, Roma, while the target stays Rome.
        assertEquals(List.of("Roma"), chips());
    }

    @Test
    public void linksFoundInText() throws Exception {
        openEditor();
        namedLinks();
        EditText text = editor.findViewById(R.id.editor);
        text.setText("A day at home.");
        click(R.id.btnSearch);
        // Text naming no link shows the keine_treffer message, and the panel stays closed.
        assertEquals(editor.getString(R.string.keine_treffer), message());
        assertFalse(editor.findViewById(R.id.linkpanel).getVisibility() == View.VISIBLE);

        // "ROMA" matches the display name Roma despite the different case.
        text.setText("A day in ROMA.");
        click(R.id.btnSearch);
        assertEquals(1, ((ListView) editor.findViewById(R.id.linklist)).getCount());
        click(R.id.btnSaveLinks);  // found links come ticked
        assertEquals(List.of("Rome|Roma|L"), links());
    }

    @Test
    public void editCaptionsAndRemoveReference() throws Exception {
        openEditor();
        String book = file("Documents/book.pdf", "none");
        // The book's caption is its full path; the chip still shows "book".
        AppState.get().store.insertDayLink(20240305L, book, book, "B", 0);  // its caption the path, as a backup may hold it
        addAddress(R.id.btnMap, "Kölner Dom");
        addAddress(R.id.btnMap, "St. Peter");
        addAddress(R.id.btnWeb, "www.example.org");
        ((LinearLayout) editor.findViewById(R.id.linkContainer)).getChildAt(0).findViewById(R.id.chipbutton).performClick();
        // Tapping a chip opens the caption panel listing all four references.
        assertNotNull("opaque over the editor", editor.findViewById(R.id.addmediapanel).getBackground());
        ListView list = editor.findViewById(R.id.linksearch);
        List<View> rows = List.of(row(list, 0), row(list, 1), row(list, 2), row(list, 3));
        for (View r : rows) {
            // Rows are found through the Item tag's name, not by position.
            String name = ((Item) r.findViewById(R.id.itemText).getTag()).name;
            if (name.equals("Kölner Dom")) ((EditText) r.findViewById(R.id.itemText)).setText("Dom");
            if (name.startsWith("www.")) r.findViewById(R.id.itemImage).performClick();
        }
        // Removing the web row deletes it from the database at once; the caption edit waits for
        // Save.
        assertEquals(3, links().size());  // removed at once
        click(R.id.btnSaveMedia);
        // Compared as a set, since the order of the rows after saving is not asserted.
        assertEquals(Set.of(book + "|" + book + "|B", "Kölner Dom|Dom|M", "St. Peter|St. Peter|M"), new HashSet<>(links()));
        assertEquals(List.of("Dom", "St. Peter", "book"), chips());
    }

    /** Drags cell {@code from} of the picture grid onto cell {@code to}, as the framework delivers it. */
    private static void drag(AdapterView<?> grid, int from, int to) {
        View cell = grid.getChildAt(to);
        // In a real drag, the started event reaches the view before the drop.
        cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(ClipData.newPlainText("", String.valueOf(from))).build());
    }

    @Test
    public void managePictureList() throws Exception {
        openEditor();
        String a = file("DCIM/a.jpg", "none"), b = file("DCIM/b.jpg", "none"), c = file("DCIM/c.jpg", "none");
        // Only d is in the media store, so the picker's grid later offers just d.
        String d = file("DCIM/d.jpg", "images");
        for (String p : new String[]{a, b, c}) AppState.get().store.addImage(main, AppState.get().store.findDay(main, 20240305L, false), p);
        // The editor is reopened so that it shows the three pictures added directly to the
        // database.
        editor.finish();
        main.editEntry(AppState.get().store.findDay(main, 20240305L, false));
        editor = TestSupport.next(main, ActivityEditor.class);
        ((LinearLayout) editor.findViewById(R.id.thumbnailList)).getChildAt(0).findViewById(R.id.imgThumbnail).performClick();
        ActivityBilderListeUndEditor list = TestSupport.next(editor, ActivityBilderListeUndEditor.class);
        GridView grid = list.findViewById(R.id.the_grid);
        // Moving cell 2 to the front turns a, b, c into c, a, b.
        drag(grid, 2, 0);  // c, a, b
        View delete = list.findViewById(R.id.selection_tool);
        assertFalse(delete.isEnabled());
        // In the new order, row 1 is a; deleting needs a selection and then the dialog's
        // confirmation.
        row(grid, 1).performClick();  // a
        assertTrue(delete.isEnabled());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(List.of(c, b), pictures());

        // This button opens the picture picker, which adds d at the end.
        list.findViewById(R.id.cut).performClick();
        pick(TestSupport.next(list, ActivityBilderAuswahl.class), list);
        assertEquals(3, grid.getCount());
        // Closing the list returns to the editor, which then shows three thumbnails in the saved
        // order.
        list.findViewById(R.id.add_something).performClick();  // done
        TestSupport.back(editor, list);
        assertEquals(List.of(c, b, d), pictures());
        assertEquals(3, thumbnails());
    }
}
