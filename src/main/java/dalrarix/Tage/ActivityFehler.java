/*
 * Lists diary entries with reference errors and lets the user view, edit, delete or repair them.
 * onCreate registers the activity in AppState and drops keys starting with "FA-" from AppState's
 * errorKeys. It counts the keys by their T-, J- and L- prefixes for the hint line and attaches an
 * ItemListAdapter for ScreenKind.Fehler. Actions that open another screen first store the entry in
 * AppState's pendingEntry, which onActivityResult reads back. onBackPressed clears the
 * errorActivity and errorScreenOpen state that onCreate set.
 */
package dalrarix.Tage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

import callbacks.EntryActionListener;
import callbacks.ResultCallback;

public class ActivityFehler extends AppCompatActivity implements EntryActionListener, ResultCallback {
    public Context appContext;
    private ListView errorList;

    public ActivityFehler() {
    }

    @Override
    public void onTitleLongPress(ListGroup entry) {
    }

    @Override
    public void viewEntry(ListGroup entry) {
    }

    /**
     * Opens the picture screen in editor-only mode ("NurEditor" = "1"), using the BildHinzufuegen
     * ordinal as request code.
     */
    public void openPictureChooser(ListGroup entry) {
        AppState.getInstance().pendingEntry = entry;
        Intent intent = new Intent(this.getApplicationContext(), ActivityBilderListeUndEditor.class);
        intent.putExtra("NurEditor", "1");
        this.startActivityForResult(intent, ScreenType.BildHinzufuegen.ordinal());
    }

    /**
     * Removes the entry by title from the error list, then drops it from the cache of its own
     * screen kind and reloads that list. For any other group type, only the error list changes.
     */
    public void removeReference(ListGroup entry) {
        AppState.getInstance().errorListAdapter.items.remove(entry.getTitle());
        AppState.getInstance().errorListAdapter.reload();
        switch (entry.groupType) {
            case Tage:
                DiaryUtils.removeFromCache(ScreenKind.Tage, entry.getLabel());
                AppState.getInstance().tageList.reload();
                break;
            case Jahre:
                DiaryUtils.removeFromCache(ScreenKind.Jahre, entry.getLabel());
                AppState.getInstance().jahreList.reload();
                break;
            case Links:
                DiaryUtils.removeFromCache(ScreenKind.Links, entry.getLabel());
                AppState.getInstance().linkList.reload();
                return;
        }

    }

    /**
     * Setting entry.activity ties the action sheet's choices to this screen.
     */
    @Override
    public void showEntryMenu(ListGroup entry, CardView cardView) {
        entry.activity = this;
        DiaryUtils.showActionSheet(entry, this, true);
    }

    @Override
    public void showResults(ArrayList result) {
        DiaryUtils.showListPopup(result, this);
    }

    @Override
    public void onAttachmentLongPress(Item item) {
        this.onAttachmentSelected(item);
    }

    @Override
    public void showAllAttachments(ListGroup entry) {
        DiaryUtils.openViewer(this, entry);
    }

    /**
     * Stores the entry in pendingEntry before starting ListLoadTask with this activity.
     * showResults below shows a list it receives in a popup.
     */
    @Override
    public void showBacklinks(ListGroup entry) {
        AppState.getInstance().pendingEntry = entry;
        (new ListLoadTask()).execute(this);
    }

    @Override
    public void confirmDelete(ListGroup entry) {
        DiaryUtils.showDeleteDialog(this, entry);
    }

    @Override
    public void editEntry(ListGroup entry) {
        // The entry is refreshed from the store before editing, and the refreshed copy becomes
        // pendingEntry.
        ListGroup refreshedEntry = AppState.getInstance().store.refreshItem(this, entry);
        Intent editorIntent = new Intent(AppState.getInstance().appContext, ActivityEditor.class);
        AppState.getInstance().pendingEntry = refreshedEntry;
        this.startActivityForResult(editorIntent, ScreenType.Editor.ordinal());
    }

    /**
     * Looks up the attachment's target by kind: "L" by link name, "J" by a year parsed as int, "T"
     * by a day timestamp parsed as long. A name that is not a number makes the parse throw
     * NumberFormatException. Any other kind keeps the new empty ListGroup, which is not null and
     * is opened as is.
     */
    @Override
    public void onAttachmentSelected(Item item) {
        ListGroup entry = new ListGroup(this);
        switch (item.kind) {
            case "L":
                entry = AppState.getInstance().store.findLink(this, item.name, false);
                break;
            case "J":
                int year = Integer.parseInt(item.name);
                entry =  AppState.getInstance().store.findYear(this,  year, false);
                break;
            case "T":
                long timestamp = Long.parseLong(item.name);
                entry = AppState.getInstance().store.findDay(this,  timestamp, false);
                break;
        }
        if (entry == null) {
            DiaryUtils.showErrorToast(this.getApplicationContext().getResources().getString(R.string.EintragFehlt), this);
        } else {
            DiaryUtils.openViewer(this, entry);
        }

    }

    /**
     * Runs for every request code and reads pendingEntry's label first, so pendingEntry must not
     * be null when any started screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        String label = AppState.getInstance().pendingEntry.getLabel();
        // On a delete request, the entry is added to the error list with false, deleted, and both
        // the flag and pendingEntry are cleared.
        if (AppState.getInstance().deleteRequested) {
            AppState.getInstance().errorListAdapter.addEntry(AppState.getInstance().pendingEntry, false);
            DiaryUtils.deleteEntry(AppState.getInstance().pendingEntry);
            AppState.getInstance().deleteRequested = false;
            AppState.getInstance().pendingEntry = null;
        } else {
            // If a dialog is still open, the entry is looked up again by prefix plus label and
            // shown through the card controller. The main list and the error list are refreshed in
            // either case.
            if (AppState.getInstance().activeDialog != null && AppState.getInstance().activeDialog.isShowing()) {
                ListGroup owner = AppState.getInstance().store.findEntryByKey(this, AppState.getInstance().pendingEntry.getPrefix() + label);
                AppState.getInstance().cardController.viewEntry(owner);
            }

            AppState.getInstance().mainActivity.refreshEntry(label);
            AppState.getInstance().errorListAdapter.reload();
        }

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppState.getInstance().errorActivity = null;
        AppState.getInstance().errorScreenOpen = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.getInstance().currentActivity = this;
        this.setContentView(R.layout.activity_fehler);
        this.getWindow().setTitle("");
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBackDeDa));
        this.getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorBackDeDa));
        AppState.getInstance().errorScreenOpen = true;
        AppState.getInstance().errorActivity = this;
        this.appContext = this.getApplicationContext();
        this.errorList = (ListView)this.findViewById(R.id.lvErrorList);
        ArrayList<String> keptKeys = new ArrayList<String>();
        int tRefCount = 0;
        int jRefCount = 0;
        int lRefCount = 0;
        // Keeps every key except "FA-" ones and counts the T-, J- and L- keys. For "T-1", "J-2",
        // "FA-3" it keeps two keys and counts 1, 1 and 0.
        Iterator keyIterator = AppState.getInstance().errorKeys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            if (!key.startsWith("FA-")) {
                keptKeys.add(key);
            }
            if (key.startsWith("T-")) tRefCount++;
            if (key.startsWith("J-")) jRefCount++;
            if (key.startsWith("L-")) lRefCount++;
        }
        AppState.getInstance().errorKeys = new ArrayList<String>();
        AppState.getInstance().errorKeys.addAll(keptKeys);
        AppState.getInstance().errorListView = this.errorList;
        AppState.getInstance().errorListAdapter = new ItemListAdapter(this.errorList, this, this, ScreenKind.Fehler);
        TextView fehlerMsg = (TextView)this.findViewById(R.id.tvHintText);
        // The German text is set first and replaced with English whenever the language is not
        // Deutsch.
        fehlerMsg.setText("Verweisfehler in " + tRefCount + " Tagen, " + jRefCount + " Jahren und " + lRefCount + " Links");
        if (AppState.getInstance().language != AppState.Language.Deutsch) {
            fehlerMsg.setText("Reference errors in " + tRefCount + " days, " + jRefCount + " years and " + lRefCount + " links");
        }

    }
}
