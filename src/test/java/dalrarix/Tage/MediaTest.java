/*
 * Robolectric tests of the media actions started from the single day card in main's day list.
 * setUp starts main and inserts one day. Helpers then write small dummy files under external
 * storage and attach them to that day as pictures or typed links. Each test rebuilds the card
 * through card(), which reloads main and asks the day-list adapter for row 0. It then clicks,
 * long-presses or drags the card's pages and reference rows. Results are checked in the started
 * intents, in the pager and player activities, in the favourites rows of the database, and in the
 * Robolectric media shadows.
 */
package dalrarix.Tage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The media jobs (J35-J43, J46), each started from the day's card in main's day list. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Key of the one day every test uses. Pictures and links are attached to it.
     */
    private static final long DAY = 20240105L;
    /**
     * Main activity started in setUp. It is the starting point for every intent and activity
     * checked here.
     */
    private ActivityMain main;
    /**
     * The app's database, kept from AppState after main starts. Tests insert media through it and
     * read favourites back from it.
     */
    private DiaryDatabase db;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startMain();
        db = AppState.get().store;
        db.insertDay(DAY, "Hallo", false, ViewMode.System, 0L);
    }

    /**
     * Writes three bytes to the named file under external storage, creating the folder if needed.
     * The content only has to exist, so missing-file checks can be triggered by deleting it.
     */
    private File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/LifeBook/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Creates the file and stores it as a picture of the day. Position sets its order among the
     * day's pictures.
     */
    private void picture(String name, int position) throws Exception {
        db.insertDayImage(new MediaItem(DAY, file(name).getPath(), position));
    }

    /** The day's card in main's day list, reloaded as the app does. */
    private View card() {
        main.reloadData();
        TestSupport.idle();
        return AppState.get().tageList.getView(0, null, AppState.get().tageListView);
    }

    private View page(View card, int index) {
        // index counts the ViewPager's current child views, not adapter positions. It therefore
        // matches the picture number only while no pages have been dropped.
        return ((ViewGroup) ((ViewPager) card.findViewById(R.id.card_pager)).getChildAt(index)).findViewById(R.id.imagePreview);
    }

    /**
     * Reloads the card and clicks the attachment row whose name equals the caption. The test fails
     * if no row matches.
     */
    private void tapReference(String caption) {
        ViewGroup rows = card().findViewById(R.id.card_attachments);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.attachment_name)).getText().toString().equals(caption)) {
                rows.getChildAt(i).performClick();
                TestSupport.idle();
                return;
            }
        }
        fail("no reference " + caption);
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String title(ActivityBilderPager pager) {
        return ((TextView) pager.findViewById(R.id.the_title)).getText().toString();
    }

    private ActivityBilderPager openPager(int index) throws Exception {
        page(card(), index).performClick();
        return TestSupport.next(main, ActivityBilderPager.class);
    }

    private List<String> favourites() {
        List<String> names = new ArrayList<>();
        // The false argument is passed as it stands. The names come back in the order the database
        // returns, which is how the reorder test reads the new order.
        for (MediaItem item : db.listFavorites(false)) {
            names.add(new File(item.path).getName());
        }
        return names;
    }

    private GridView favouritesGrid() {
        // The favourites grid lives in the cards view held by AppState, not in main's own layout.
        return AppState.get().cardsView.findViewById(R.id.the_grid);
    }

    // J35
    @Test
    public void picturesFullScreen() throws Exception {
        picture("a.jpg", 1);
        picture("b.jpg", 2);
        picture("c.jpg", 3);
        picture("d.jpg", 4);
        // swiped through in the card: the pages left behind go
        ViewPager strip = card().findViewById(R.id.card_pager);
        strip.setCurrentItem(3, false);
        assertEquals(2, strip.getChildCount());
        // card() reloads here, so index 1 is again the second picture. The pager's title ends with
        // that picture's path.
        ActivityBilderPager pager = openPager(1);
        assertTrue(title(pager).endsWith("LifeBook/b.jpg"));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
        assertTrue(title(pager).endsWith("LifeBook/a.jpg"));
        // taps hide the bars and show them again
        View bar = pager.findViewById(R.id.bar_top);
        // The top bar is visible after the first and third taps and invisible after the second.
        for (int tap = 1; tap <= 3; tap++) {
            pager.findViewById(R.id.pager).performClick();
            assertEquals("tap " + tap, tap == 2 ? View.INVISIBLE : View.VISIBLE, bar.getVisibility());
        }
        // a picture deleted from the device: its page says so
        new File(Environment.getExternalStorageDirectory(), "Pictures/LifeBook/b.jpg").delete();
        // After the file is deleted, the rebuilt card's page notes it with the image_missing text
        // followed by a blank line.
        TextView note = ((View) page(card(), 1).getParent()).findViewById(R.id.imageFileName);
        assertTrue(note.getText().toString(), note.getText().toString().startsWith(main.getString(R.string.image_missing) + "\n\n"));
    }

    // J36: the star in the pager; the favourites page follows when the pager is left
    @Test
    public void favouritePicture() throws Exception {
        picture("a.jpg", 1);
        ActivityBilderPager pager = openPager(0);
        // The star marks the shown picture as a favourite in the database immediately. The grid
        // only updates after the pager is left.
        pager.findViewById(R.id.the_favorite).performClick();
        assertEquals(List.of("a.jpg"), favourites());
        pager.finish();
        TestSupport.back(main, pager);
        GridView grid = favouritesGrid();
        assertEquals(1, grid.getAdapter().getCount());

        // unmarked again in the pager opened from the favourites page
        main.findViewById(R.id.main_tab_favorites).performClick();
        TestSupport.idle();
        // Tapping the grid cell opens the pager on that picture. Unmarking it there empties both
        // the favourites table and the grid after returning.
        grid.getChildAt(0).performClick();
        pager = TestSupport.next(main, ActivityBilderPager.class);
        assertTrue(title(pager).endsWith("LifeBook/a.jpg"));
        pager.findViewById(R.id.the_favorite).performClick();
        assertEquals(List.of(), favourites());
        pager.finish();
        TestSupport.back(main, pager);
        assertEquals(0, grid.getAdapter().getCount());
    }

    // J46: on the favourites page: select mode, drag a picture to the front, delete another, done
    @Test
    public void removeAndReorderFavourites() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            // The position is the current count plus one, so the three pictures get positions 1, 2
            // and 3.
            db.insertFavorite(file(name).getPath(), favourites().size() + 1);
        }
        main.reloadData();
        main.findViewById(R.id.main_tab_favorites).performClick();
        View page = AppState.get().cardsView;
        // On this page, add_image turns on select mode. The delete tool stays disabled until
        // something is selected.
        page.findViewById(R.id.add_image).performClick();
        TestSupport.idle();
        GridView grid = favouritesGrid();
        View delete = page.findViewById(R.id.selection_tool);
        assertFalse(delete.isEnabled());

        // drag the second picture onto the first: long-press, then the drag events Android delivers to the grid
        grid.getChildAt(1).performLongClick();
        // The clip carries the text "1", the same index as the long-pressed cell. The drop point
        // is one pixel inside the first cell, so the drop lands on position 0.
        ClipData dragged = ClipData.newPlainText("", "1");
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(dragged.getDescription()).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(dragged)
                .setX(grid.getChildAt(0).getLeft() + 1).setY(grid.getChildAt(0).getTop() + 1).build());
        // The second picture moves to the front and the others shift back one place.
        assertEquals(List.of("b.jpg", "a.jpg", "c.jpg"), favourites());

        // then delete the picture now second (a.jpg), after the confirmation
        TestSupport.idle();
        grid.getChildAt(1).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        // button1 is the positive button of the confirmation dialog. The delete happens only after
        // it is pressed, and add_something then leaves select mode.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.idle();
        page.findViewById(R.id.add_something).performClick();
        assertEquals(List.of("b.jpg", "c.jpg"), favourites());

        // the favourites tab held down lists them; a tapped one is removed
        main.findViewById(R.id.main_tab_favorites).performLongClick();
        // A long press on the favourites tab opens a dialog that lists the favourites.
        ListView list = ShadowDialog.getLatestDialog().findViewById(2131230768);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.numberText);
        row.performClick();
        // Whichever of the two the first row shows is removed. If it reads "b", only c.jpg
        // remains; otherwise only b.jpg remains.
        assertEquals(List.of("b".contentEquals(row.getText()) ? "c.jpg" : "b.jpg"), favourites());
    }

    // J37
    @Test
    public void sharePicture() throws Exception {
        picture("a.jpg", 1);
        ActivityBilderPager pager = openPager(0);
        pager.findViewById(R.id.the_share).performClick();
        // The started activity is a chooser, and its EXTRA_INTENT holds the actual ACTION_SEND.
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a content URI whose path is the file's location relative to external
        // storage.
        assertEquals(Uri.parse("content://Tage/Pictures/LifeBook/a.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // J38: long-press on a video in the card opens the in-app player (default settings)
    @Test
    public void playVideo() throws Exception {
        File video = file("v.mp4");
        // A link of kind "V" with an empty caption makes the day's first card page a video.
        db.insertDayLink(DAY, video.getPath(), "", "V", 1);
        page(card(), 0).performLongClick();
        ActivityController<ActivityVideo> screen = TestSupport.nextController(main, ActivityVideo.class);
        ActivityVideo player = screen.get();
        VideoView view = player.findViewById(R.id.videoView);
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
        // The player opens on the stored path and is already started. Stop finishes the activity.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        player.findViewById(R.id.stop).performClick();
        assertTrue(player.isFinishing());
        screen.destroy();
        // After the activity is destroyed and three seconds pass, the main looper must have no
        // task left. getNextScheduledTaskTime then reports Duration.ZERO.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("nothing keeps running for the closed player", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // J38: a missing file gives its message; a video starts at its beginning even after an earlier one was
    // turned mid-way; with "external apps" set the video goes to another app
    @Test
    public void videoRules() throws Exception {
        File video = file("v.mp4");
        db.insertDayLink(DAY, video.getPath(), "", "V", 1);
        View card = card();
        // The file is deleted after the card is built, so the page still exists when the long
        // press looks for the file. The result is a file_not_found dialog and no started activity.
        video.delete();
        page(card, 0).performLongClick();
        assertTrue(dialogText().contains(main.getString(R.string.file_not_found)));
        assertNull(shadowOf(main).getNextStartedActivity());

        file("v.mp4");
        page(card, 0).performLongClick();
        ActivityVideo player = TestSupport.next(main, ActivityVideo.class);
        ((VideoView) player.findViewById(R.id.videoView)).seekTo(5000);
        player.findViewById(R.id.orientation).performClick();
        player.findViewById(R.id.stop).performClick();
        TestSupport.back(main, player);
        page(card, 0).performLongClick();
        player = TestSupport.next(main, ActivityVideo.class);
        assertEquals(0, ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
        TestSupport.back(main, player);

        AppState.get().settings.useTypes = true;
        db.saveSettings(AppState.get().settings);
        page(card(), 0).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals(Uri.parse("content://Tage/Pictures/LifeBook/v.mp4"), intent.getData());
    }

    // J39: tap on a video in the card plays it inside the card; a tap on it stops it
    @Test
    public void playVideoInCard() throws Exception {
        File video = file("v.mp4");
        db.insertDayLink(DAY, video.getPath(), "", "V", 1);
        View card = card();
        // A tap plays the video in the card's overlay and registers one active video. Tapping the
        // overlay stops it, hides the overlay and empties that list.
        page(card, 0).performClick();
        assertEquals(1, AppState.get().activeVideos.size());
        View overlay = card.findViewById(R.id.main_video);
        VideoView view = (VideoView) ((ViewGroup) overlay).getChildAt(0);
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
        overlay.performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue(AppState.get().activeVideos.isEmpty());
    }

    // J40: tap the audio reference: it plays and main's stop button shows; the stop button ends it
    @Test
    public void playAndStopAudio() throws Exception {
        File song = file("song.mp3");
        db.insertDayLink(DAY, song.getPath(), "Song", "A", 1);
        // The song is registered with the shadow media player as 60000 ms long with no preparation
        // delay. Without this, the shadow player has no media to play for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This second link is deleted before the tap, so it shows the file_not_found dialog
        // instead of playing.
        File gone = file("gone.mp3");
        db.insertDayLink(DAY, gone.getPath(), "Gone", "A", 2);
        gone.delete();
        tapReference("Gone");
        assertTrue(dialogText().contains(main.getString(R.string.file_not_found)));
        tapReference("Song");
        MediaPlayer player = AppState.get().mediaPlayer;
        assertTrue(player.isPlaying());
        View stop = main.findViewById(R.id.main_stop);
        assertEquals(View.VISIBLE, stop.getVisibility());
        // The stop button hides itself, clears AppState's player and leaves the old player in the
        // END state.
        stop.performClick();
        assertEquals(View.GONE, stop.getVisibility());
        assertNull(AppState.get().mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    // J41
    @Test
    public void openWebAddress() throws Exception {
        db.insertDayLink(DAY, "example.org/tage", "Web", "W", 1);
        tapReference("Web");
        assertEquals(Uri.parse("http://example.org/tage"), shadowOf(main).getNextStartedActivity().getData());
    }

    // J42
    @Test
    public void openMapPlace() throws Exception {
        db.insertDayLink(DAY, "https://www.google.de/maps?q=Kaffee & Kuchen Eck", "Map", "M", 1);
        tapReference("Map");
        // A map link is turned into a geo: URI carrying its q parameter. Spaces are encoded as +
        // and & as %26.
        assertEquals(Uri.parse("geo:0,0?q=Kaffee+%26+Kuchen+Eck"), shadowOf(main).getNextStartedActivity().getData());
    }

    // J43: the document goes to an app for its own type
    @Test
    public void openDocument() throws Exception {
        db.insertDayLink(DAY, file("book.pdf").getPath(), "Book", "B", 1);
        tapReference("Book");
        Intent doc = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        // The document is offered as a content URI built from its storage path, with
        // application/pdf as its type.
        assertEquals(Uri.parse("content://Tage/Pictures/LifeBook/book.pdf"), doc.getData());
        assertEquals("application/pdf", doc.getType());
    }
}
