/*
 * Shows entries of one kind (days, years or links) as swipeable ViewPager pages, with toolbar
 * actions for editing, backlinks, details, a random jump, picking an entry, copying, deleting and
 * favouriting. It starts from a copy of AppState.pendingEntry and keeps currentEntry, currentKind
 * and pageIndex in step with the pager. refreshPager rebuilds the ShelfPagerAdapter when it has
 * been cleared or the kind changes, then scrolls to the current entry. Pickers, dialogs and
 * attachment links change pages by setting currentEntry and calling refreshPager. Editors are
 * started for a result, and onActivityResult updates the shared lists, tells the main activity and
 * rebuilds the pager.
 */
package dalrarix.Tage;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import callbacks.CloseListener;
import callbacks.EntryActionListener;
import callbacks.RefreshListener;
import callbacks.ResultCallback;

public class ActivityPopup extends AppCompatActivity implements EntryActionListener, ResultCallback, RefreshListener, CloseListener{
    public ListGroup currentEntry;
    private ImageView editButton, backlinksButton, detailsButton, randomButton;
    private ImageView pickButton, copyButton, deleteButton, favoriteButton;
    private ShelfPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * The kind the current adapter was built for; refreshPager compares it with the entry's kind
     * to decide whether to rebuild.
     */
    private ScreenKind currentKind;
    /**
     * Set by onRefreshNeeded; it makes onActivityResult refresh the entry in the main activity.
     */
    private boolean changed = false;
    /**
     * originalCount is the size of getCombined() at creation, compared after non-editor results to
     * detect added or removed items. pageIndex is the last pager position, which editEntry saves
     * and reloadAfterEdit returns to.
     */
    private int originalCount, pageIndex;

    /**
     * The base URL points at the app's assets, so a relative image name such as "wait.gif" loads
     * from there. The pager is hidden and the web container is brought to the front in its place.
     */
    private void showInfo(String message, String imageName){
        WebView webView = (WebView)findViewById(R.id.webview);
        String contentText = "<html style='color:#5A7387'><center><img src=\"" + imageName + "\"></br></br><big><big>" + message + "</big></big></html>";
        webView.loadDataWithBaseURL("file:///android_asset/", contentText, "text/html", "utf-8", "");
        findViewById(R.id.ma_suchergebnisse).setVisibility(View.GONE);
        findViewById(R.id.webcontainer).setVisibility(View.VISIBLE);
        findViewById(R.id.webcontainer).bringToFront();
    }

    /**
     * The flag and star icon are updated locally first, then the entry is passed to
     * DiaryUtils.toggleFavorite.
     */
    private void toggleFavorite(){
        currentEntry.bookmarked = !currentEntry.bookmarked;
        favoriteButton.setImageResource(currentEntry.bookmarked ? R.drawable.ic_star_filled_svg : R.drawable.ic_star_svg);
        DiaryUtils.toggleFavorite(currentEntry);
    }

    @Override
    public void onSelectionChanged(){}

    /**
     * DatePicker months run from 0, so 1 is added. Picking March gives getMonth() 2 and loadDay
     * month 3.
     */
    private void onDatePicked(SheetHolder sheetHolder, DatePicker picker){
        sheetHolder.sheet.dismiss();
        loadDay(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
    }

    private void loadDay(int y, int m, int d){
        // If no entry has that key, currentEntry becomes null; refreshPager then rebuilds the
        // adapter for the old kind and leaves the position unchanged.
        currentEntry = AppState.getInstance().store.findEntryByKey(this, "T-" + DiaryUtils.resolveDateKey(y, m, d));
        refreshPager();
    }

    private void onDatePickerOk(SheetHolder sheetHolder, DatePicker picker, View view){
        onDatePicked(sheetHolder, picker);
    }

    private static void setDateToToday(DatePicker picker, Button okButton, View view){
        Calendar calendar = Calendar.getInstance();
        // Date.getYear counts from 1900, so 1900 is added. Its month is already 0-based, as
        // DatePicker expects. Clicking OK afterwards loads the date through the usual OK path.
        picker.updateDate(calendar.getTime().getYear() + 1900, calendar.getTime().getMonth(), calendar.getTime().getDate());
        okButton.performClick();
    }

    private void onEditClicked(View view){
        editEntry(currentEntry);
    }

    private void onBacklinksClicked(View view){
        showBacklinks(currentEntry);
    }

    private void onDetailsClicked(View view){
        DiaryUtils.showCardSettings(currentEntry.host, currentEntry);
    }

    private void onRandomClicked(View view){
        showRandomEntry();
    }

    private void onPickClicked(View view){
        openChooser();
    }

    private void onCopyClicked(View view){
        DiaryUtils.copyToClipboard(currentEntry);
    }

    private void onDeleteClicked(View view){
        confirmDelete(currentEntry);
    }

    private void onFavoriteClicked(View view){
        toggleFavorite();
    }

    /**
     * Hands the long press to the main activity, unregisters this popup and closes it.
     */
    @Override
    public void onTitleLongPress(ListGroup entry){
        AppState.getInstance().mainActivity.onTitleLongPress(entry);
        AppState.getInstance().popupActivity = null;
        finish();
    }

    /**
     * Marks the popup as changed for onActivityResult, rebuilds the pager and refreshes the same
     * entry in the main activity.
     */
    @Override
    public void onRefreshNeeded(){
        changed = true;
        resetAdapter();
        AppState.getInstance().mainActivity.refreshEntry(currentEntry.getLabel());
    }

    @Override
    public void showAllAttachments(ListGroup entry){
    }

    @Override
    public void showEntryMenu(ListGroup entry, CardView clickedCard){
        DiaryUtils.showActionSheet(entry, this, false);
    }

    /**
     * Moves the pager area back in front of the web container and shows the results in a list
     * popup.
     */
    @Override
    public void showResults(ArrayList results){
        findViewById(R.id.webcontainer).setVisibility(View.GONE);
        findViewById(R.id.ma_suchergebnisse).setVisibility(View.VISIBLE);
        DiaryUtils.showListPopup(results, this);
    }

    /**
     * Kind "L" finds a link by name, "T" a day by the name parsed as a long timestamp, and "J" a
     * year by the name parsed as an int; "A" and unknown kinds change nothing. A name that is not
     * numeric makes the parse throw NumberFormatException. Any open popup dialog is dismissed
     * first in every case.
     */
    @Override
    public void onAttachmentLongPress(Item link){
        if(AppState.getInstance().popupDialog != null){
            AppState.getInstance().popupDialog.dismiss();
        }
        if(link.kind.equals("A")) return;
        long ts;
        int nr;
        switch(link.kind) {
            case "L":
                currentEntry = AppState.getInstance().store.findLink(this, link.name, false);
                break;
            case "T":
                ts = Long.parseLong(link.name);
                currentEntry = AppState.getInstance().store.findDay(this, ts, false);
                break;
            case "J":
                nr = Integer.parseInt(link.name);
                currentEntry = AppState.getInstance().store.findYear(this, nr, false);
                break;
            default:
                return;
        }
        refreshPager();
    }

    public void setEntry(ListGroup entry){
        currentEntry = entry;
        refreshPager();
    }

    /**
     * The picker depends on the entry kind. Days get a bottom-sheet date picker preset to the
     * entry's date, with its month shifted to 0-based. Years get a year picker, and links get a
     * dialog of unlinked links with the current pager index preselected. Other kinds do nothing.
     */
    public void openChooser(){
        SheetHolder sheetHolder;
        DatePicker datePicker;
        Button okButton, todayButton;
        switch(currentEntry.groupType){
            case Tage:
                sheetHolder = DiaryUtils.createBottomSheet(this, R.layout.datepicker);
                datePicker = (DatePicker)sheetHolder.view.findViewById(R.id.date_picker);
                okButton = (Button)sheetHolder.view.findViewById(R.id.date_ok);
                todayButton = (Button)sheetHolder.view.findViewById(R.id.date_today);
                okButton.setOnClickListener((view) -> this.onDatePickerOk(sheetHolder, datePicker, view));
                todayButton.setOnClickListener((view) -> setDateToToday(datePicker, okButton, view));
                datePicker.updateDate(currentEntry.dateParts.year, currentEntry.dateParts.month - 1, currentEntry.dateParts.day);
                sheetHolder.sheet.show();
                break;
            case Jahre: DiaryUtils.showYearPicker(this, currentEntry.year); break;
            case Links:
                List links = AppState.getInstance().store.listUnlinkedLinks(new ArrayList(), AppState.getInstance().linkList.reversed);
                DiaryUtils.showListDialog(this, new SelectableItemAdapter(getApplicationContext(), links, true, false, this), pagerAdapter.indexOfShelf(currentEntry));
                break;
            default: break;
        }
    }

    /**
     * The entry travels through pendingEntry. Because the request code is not Editor's,
     * onActivityResult takes its refetch-and-count branch afterwards.
     */
    public void openListEditor(ListGroup entry){
        AppState.getInstance().pendingEntry = entry;
        Intent intent = new Intent(getApplicationContext(), ActivityBilderListeUndEditor.class);
        intent.putExtra("NurEditor", "0");
        startActivityForResult(intent, ScreenType.BildHinzufuegen.ordinal());
    }

    public void onEmptyHook(){}

    public void onFocusChanged(boolean hasFocus){
        if(!hasFocus) DiaryUtils.stopPlayback();
    }

    /**
     * With both cleared, refreshPager builds a new adapter for the unchanged currentKind and
     * returns before positioning. An empty adapter closes the popup; otherwise the entry now at
     * the saved pageIndex is shown. Example: after deleting page 4 of 10, page 4 shows the entry
     * that followed it.
     */
    public void reloadAfterEdit(){
        currentEntry = null;
        pagerAdapter = null;
        refreshPager();
        if(pagerAdapter.getCount() == 0){
            AppState.getInstance().popupActivity = null;
            finish();
            return;
        }
        currentEntry = pagerAdapter.getShelfAt(pageIndex, currentKind);
		pager.setCurrentItem(pageIndex);
        currentKind = currentEntry.groupType;
    }

    /**
     * A rebuild happens when there is no adapter, no entry, or the entry's kind differs from the
     * adapter's. A null entry keeps the previous kind. Only one page is kept alive on each side of
     * the visible one.
     */
    public void refreshPager(){
        if(pagerAdapter == null || currentEntry == null || currentKind != currentEntry.groupType){
            currentKind = currentEntry != null ? currentEntry.groupType : currentKind;
            pagerAdapter = new ShelfPagerAdapter(this, currentKind);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(1);
        }
        if(currentEntry == null) return;
        pager.setCurrentItem(pageIndex = pagerAdapter.indexOfShelf(currentEntry));
        currentKind = currentEntry.groupType;
    }

    /**
     * Forces refreshPager to build a new adapter, for example after the underlying data changed.
     */
    public void resetAdapter(){
        pagerAdapter = null;
        refreshPager();
    }

    /**
     * Dismisses the chooser dialog and moves the pager to the chosen entry.
     */
    public void selectEntry(ListGroup entry){
        AppState.getInstance().popupDialog.dismiss();
        currentEntry = entry;
        refreshPager();
    }

    /**
     * Only the size of the shared list for the current kind is used; the page comes from
     * pagerAdapter at that index. With fewer than two items, or an unknown kind (empty list),
     * nothing happens. Example: with 5 items on page 2, indices are drawn until one is not 2.
     */
    public void showRandomEntry(){
        int newindex, oldindex = pageIndex;
        ItemListAdapter adapter;
        List list = new ArrayList();
        switch(currentEntry.groupType){
            case Tage: adapter = AppState.getInstance().tageList; list = adapter.items; break;
            case Jahre: adapter = AppState.getInstance().jahreList; list = adapter.items; break;
            case Links: adapter = AppState.getInstance().linkList; list = adapter.items; break;
            default: break;
        }
        if(list.size() < 2) return;
        newindex = oldindex;
        // Pick a different page than the one currently shown.
        while(newindex == oldindex){
            newindex = new Random().nextInt(list.size());
        }
        currentEntry = pagerAdapter.getShelfAt(newindex, currentKind);
        if(currentEntry == null) return;
        refreshPager();
    }

    @Override
    public void viewEntry(ListGroup entry){
        DiaryUtils.openViewer(this, entry);
    }

    /**
     * A waiting page is shown while ListLoadTask runs; the task receives this activity, and the
     * entry goes through pendingEntry.
     */
    @Override
    public void showBacklinks(ListGroup entry){
        showInfo(getString(R.string.i1105), "wait.gif");
        AppState.getInstance().pendingEntry = entry;
        new ListLoadTask().execute(this);
    }

    @Override
    public void confirmDelete(ListGroup entry){
        DiaryUtils.showDeleteDialog(this, entry);
    }

    @Override
    public void editEntry(ListGroup entry){
        // The current page is saved so reloadAfterEdit can return to it if the entry is deleted.
        pageIndex = pager.getCurrentItem();
        currentEntry = entry;
        Intent openEditor = new Intent(AppState.getInstance().appContext, ActivityEditor.class);
        AppState.getInstance().pendingEntry = entry;
        startActivityForResult(openEditor, ScreenType.Editor.ordinal());
    }

    @Override
    public void onNumberPicked(int number){
        if(AppState.getInstance().popupDialog != null){
            AppState.getInstance().popupDialog.dismiss();
        }
        // Year entries use the key "J-" followed by the number.
        currentEntry = AppState.getInstance().store.findEntryByKey(this, "J-" + number);
        refreshPager();
    }

    /**
     * Day, year and link references open the viewer when the entry is found; if not, control falls
     * through to the error toast. Every other kind is opened as an attachment. Audio and video
     * first stop playback and create the shared MediaPlayer if there is none. Badges are shown
     * when audio is now playing.
     */
    @Override
    public void onAttachmentSelected(Item link){
        if(AppState.getInstance().popupDialog != null){
            AppState.getInstance().popupDialog.dismiss();
        }
        long ts;
        int nr;
        if(link.kind.equals("T")){
            ts = Long.parseLong(link.name);
            ListGroup entry = AppState.getInstance().store.findDay(this, ts, false);
            if(entry != null){
                viewEntry(entry);
                return;
            }
        }else if(link.kind.equals("J")){
            nr = Integer.parseInt(link.name);
            ListGroup entry = AppState.getInstance().store.findYear(this, nr, false);
            if(entry != null){
                viewEntry(entry);
                return;
            }
        }else if(link.kind.equals("L")){
            ListGroup entry = AppState.getInstance().store.findLink(this, link.name, false);
            if(entry != null){
                viewEntry(entry);
                return;
            }
        }else{
            if(link.kind.equals("A") || link.kind.equals("V")){
                DiaryUtils.stopPlayback();
                if(AppState.getInstance().mediaPlayer == null){
                    AppState.getInstance().mediaPlayer = new MediaPlayer();
                }
            }
            DiaryUtils.openAttachment(this, AppState.getInstance().appContext, link, AppState.getInstance().attachmentView);
            AppState.getInstance().mainActivity.onAttachmentOpened();
            if(AppState.getInstance().isPlaying() && link.kind.equals("A")) pagerAdapter.showBadges();
            return;
        }
        DiaryUtils.showErrorToast(getApplicationContext().getResources().getString(R.string.i1008), this);
    }

    /**
     * Every close, including back, slides out with the sinkdown animation.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, R.anim.sinkdown);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        boolean changes = false;
        // For the editor, a requested delete removes the entry, clears the request flags and
        // pendingEntry, and returns through reloadAfterEdit, skipping the rest. A loaded link is
        // replaced in linkList by label. Anything else refreshes the list cache and the day or
        // year list.
        if(requestCode == ScreenType.Editor.ordinal()){
            if(AppState.getInstance().deleteRequested){
                DiaryUtils.deleteEntry(currentEntry);
                AppState.getInstance().deleteRequested = false;
                AppState.getInstance().saveRequested = false;
                AppState.getInstance().pendingEntry = null;
                reloadAfterEdit();
                return;
            }else if(currentEntry.groupType == ScreenKind.Links && AppState.getInstance().pendingEntry.loaded){
                AppState.getInstance().linkList.removeLink(AppState.getInstance().pendingEntry.label);
                AppState.getInstance().linkList.addEntry(AppState.getInstance().pendingEntry, false);
                AppState.getInstance().linkList.refresh();
            }else{
                DiaryUtils.refreshListCache(currentEntry.host, currentEntry.groupType, currentEntry.getLabel(), true);
                switch(currentEntry.groupType){
                    case Tage: AppState.getInstance().tageList.refresh(); break;
                    case Jahre: AppState.getInstance().jahreList.refresh(); break;
                    default: break;
                }
            }
        }else{
            // Other requests refetch the entry and treat a changed combined count as a change.
            currentEntry = AppState.getInstance().store.refreshItem(this, currentEntry);
            changes = originalCount != currentEntry.getCombined().size();
        }
        // After the main activity refreshes, the entry is fetched again so the popup shows the
        // same state.
        if(changed || changes){
            AppState.getInstance().mainActivity.refreshEntry(currentEntry.getLabel());
            currentEntry = AppState.getInstance().store.refreshItem(this, currentEntry);
        }
        // The popup re-registers itself and builds a new adapter, because the child activity may
        // have changed the shared state.
        AppState.getInstance().pendingEntry = null;
        pagerAdapter = null;
        AppState.getInstance().currentActivity = this;
        AppState.getInstance().popupActivity = this;
        refreshPager();
    }

    @Override
    public void onBackPressed(){
        // While videos play, back only stops them; a second back closes the popup.
        if(AppState.getInstance().activeVideos.size() > 0){
            DiaryUtils.stopAllVideos();
            return;
        }
        super.onBackPressed();
        AppState.getInstance().popupActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        overridePendingTransition(R.anim.popupfadein, 0);
        AppState.getInstance().currentActivity = this;
        // pendingEntry must be set by the caller; the popup works on a copy of it.
        currentEntry = AppState.getInstance().pendingEntry.copyFor(this);
        currentKind = currentEntry.groupType;
        originalCount = currentEntry.getCombined().size();

        setContentView(R.layout.popup);
        findViewById(R.id.mediacontainer).setVisibility(View.GONE);
        pager = (ViewPager)findViewById(R.id.ma_suchergebnisse);
        // pager must be looked up before this first refreshPager, which builds the adapter and
        // shows the starting entry.
        refreshPager();
        editButton = (ImageView)findViewById(R.id.bearbeitenButton);
    	backlinksButton = (ImageView)findViewById(R.id.sendenButton);
    	detailsButton = (ImageView)findViewById(R.id.detailsButton);
    	randomButton = (ImageView)findViewById(R.id.shuffleButton);
    	pickButton = (ImageView)findViewById(R.id.pickDate);
    	copyButton = (ImageView)findViewById(R.id.datumKopierenButton);
    	deleteButton = (ImageView)findViewById(R.id.menuButton);
    	favoriteButton = (ImageView)findViewById(R.id.reverseButton);
        editButton.setOnClickListener((view) -> this.onEditClicked(view));
    	backlinksButton.setOnClickListener((view) -> this.onBacklinksClicked(view));
    	detailsButton.setOnClickListener((view) -> this.onDetailsClicked(view));
    	randomButton.setOnClickListener((view) -> this.onRandomClicked(view));
    	pickButton.setOnClickListener((view) -> this.onPickClicked(view));
    	copyButton.setOnClickListener((view) -> this.onCopyClicked(view));
    	deleteButton.setOnClickListener((view) -> this.onDeleteClicked(view));
    	favoriteButton.setOnClickListener((view) -> this.onFavoriteClicked(view));
    	pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
            }

            @Override
            public void onPageScrollStateChanged(int state){
            }

            @Override
            public void onPageSelected(int position){
                // Swipes keep currentEntry and pageIndex in step with the visible page and update
                // the star icon.
                currentEntry = pagerAdapter.getShelfAt(position, currentKind);
                pageIndex = position;
    		    favoriteButton.setImageResource(currentEntry.bookmarked ? R.drawable.ic_star_filled_svg : R.drawable.ic_star_svg);
            }
    	});
        // The popup is registered last, after its views and listeners are ready.
        AppState.getInstance().popupActivity = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Videos are stopped on each of stop, pause and restart.
        DiaryUtils.stopAllVideos();
    }

    @Override
    protected void onPause(){
        super.onPause();
        DiaryUtils.stopAllVideos();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        DiaryUtils.stopAllVideos();
    }
}
