/*
 * Lets the user enter a title and a second text value, either to create or rename a link entry or
 * to supply a title and address for the Map and Web actions. The mode comes from the shared
 * AppState.linkAction. The result goes back through AppState.selection, and in the new-link case
 * also through the store and pendingEntry, before the screen finishes. While the user types a
 * title, the second field copies it until that field is edited by hand; titleEdited and syncing
 * track this so that the code's own writes do not count as edits. In the link modes, a list shows
 * existing link titles that start with the typed text, and updateButtons allows saving only for a
 * non-empty, unused title.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

import callbacks.EntryActionListener;

public class ActivityNeuerEintrag extends AppCompatActivity implements EntryActionListener{
    /**
     * All link titles from the store, loaded once in onCreate and sorted with nameComparator;
     * filterEntries casts each element to String and keeps this order.
     */
    ArrayList entries;
    /**
     * Once true, title edits no longer overwrite the link field. The link watcher sets it on a
     * manual edit, and edit mode sets it when link and alias differ. Clearing the title resets it
     * to false.
     */
    boolean titleEdited;
    /**
     * True only while the title watcher writes into the link field, so the link watcher can tell
     * those writes apart from typing.
     */
    boolean syncing;
    /**
     * Stays "" for a new entry and holds the edited entry's name in edit mode; onBackPressed and
     * isOriginalOrNumbered depend on that difference.
     */
    String originalName = "";

    @Override
    public void onBackPressed(){
        // Only in edit mode is pendingEntry cleared when the user backs out; for a new entry it is
        // left untouched.
        if(!originalName.equals("")){
            AppState.getInstance().pendingEntry = null;
        }
        super.onBackPressed();
        finish();
    }

    // True for the edited entry's own name and for numbered copies such as "Name (2)".
    private boolean isOriginalOrNumbered(String name){
        // Example with originalName "Trip": "Trip" and "Trip (2)" match, and so does "Trip (x)",
        // since the text inside the brackets is not checked; "Trips" and "Trip 2" do not. The
        // check is case-sensitive.
        if(name.equals(originalName)){
           return true;
        }else if(name.startsWith(originalName + " (") && name.endsWith(")")){
           return true;
        }
        return false;
     }

    /**
     * Both text watchers call this after every change, so the save button and the two clear
     * buttons always reflect the current field contents.
     */
    private void updateButtons(){
        Button saveButton = (Button)findViewById(R.id.link_speichern);
        EditText linkField = (EditText)findViewById(R.id.link_link);
        EditText titleField = (EditText)findViewById(R.id.link_title);
        String title = titleField.getText().toString();
        String link = linkField.getText().toString();

        boolean okay = title.length() > 0 && link.length() > 0;
        // A new link needs a title for which the store finds no link when looked up in lower case.
        if(AppState.getInstance().linkAction == AppState.LinkAction.Link){
            okay = okay && AppState.getInstance().store.findLink(this, title.toLowerCase(), true) == null;
        }else if(AppState.getInstance().linkAction == AppState.LinkAction.LinkBearbeiten){
            // Because && binds tighter than ||, an edit passes in three cases: the title equals
            // the original name ignoring case, no link has the new title, or the title matches the
            // entry's own alias and findLinkEntry finds nothing for it. So renaming "Trip" to
            // "trip" is allowed even though the store finds the entry itself.
            okay = okay && (originalName.toLowerCase().equals(title.toLowerCase()) || AppState.getInstance().store.findLink(this, title.toLowerCase(), true) == null
                    || title.equalsIgnoreCase(AppState.getInstance().pendingEntry.linkAlias) && AppState.getInstance().store.findLinkEntry(this, title) == null);
        }

        saveButton.setEnabled(okay);
        saveButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), okay ? R.color.hintergrund : R.color.hintergrundRot));

        // Each clear button is active only while its field has text, and its tint switches between
        // two colours to match.
        findViewById(R.id.delete_link_0).setEnabled(!title.equals(""));
        findViewById(R.id.delete_link_1).setEnabled(!link.equals(""));

        DiaryUtils.tintDrawable(((ImageView)findViewById(R.id.delete_link_0)), ContextCompat.getColor(getApplicationContext(), title.equals("") ? 2131034161 : R.color.hintergrund));
        DiaryUtils.tintDrawable(((ImageView)findViewById(R.id.delete_link_1)), ContextCompat.getColor(getApplicationContext(), link.equals("") ? 2131034161 : R.color.hintergrund));
    }

    /**
     * Case-insensitive prefix filter over entries that skips the edited name and its numbered
     * copies. Example: originalName "Berlin", entries ["Berlin", "Berlin (2)", "Bern", "Paris"],
     * and name "ber" give ["Bern"]. An empty name keeps every title not skipped.
     */
    private ArrayList filterEntries(String name){
        ArrayList result = new ArrayList();
        for(Object obj : entries){
            String link = (String)obj;
            if(isOriginalOrNumbered(link)) continue;
            if(link.toLowerCase().startsWith(name.toLowerCase())){
                result.add(link);
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.getInstance().currentActivity = this;
        setContentView(R.layout.newentry);

        getWindow().setTitle("");
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Sorting once here means every filtered list comes out in nameComparator order.
        entries = AppState.getInstance().store.loadLinkTitles();
        Collections.sort(entries, AppState.getInstance().nameComparator);

        Button saveButton = ((Button)findViewById(R.id.link_speichern));
        ListView listView = (ListView)findViewById(R.id.filteredList);
        EditText linkField = ((EditText)findViewById(R.id.link_link));
        EditText titleField = ((EditText)findViewById(R.id.link_title));
        TextView label = (TextView)findViewById(R.id.link_bezeichnung);

        findViewById(R.id.link_abbrechen).setOnClickListener((view) -> this.onCancelClicked(view));
        linkField.setHint(R.string.i1005);

        // Only the label and title hint depend on the mode; the link field hint was set just above
        // for all modes.
        switch(AppState.getInstance().linkAction){
            case Map:
                label.setText(R.string.i1050);
                titleField.setHint(R.string.i1048);
                break;
            case Web:
                label.setText(R.string.i1046);
                titleField.setHint(R.string.i1049);
                break;
            case Link:
                label.setText(getString(R.string.i1020));
                titleField.setHint(R.string.i1001);
                break;
            case LinkBearbeiten:
                label.setText(getString(R.string.i1019));
                titleField.setHint(R.string.i1001);
                break;
        }

        // The button starts disabled because both fields are empty; edit mode enables it again
        // below after filling them.
        saveButton.setEnabled(false);
        saveButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.hintergrundRot));

        // Map and Web offer no suggestions. Hiding the list also makes every later fillList call
        // return at once, because fillList checks visibility.
        if(AppState.getInstance().linkAction == AppState.LinkAction.Map ||
                AppState.getInstance().linkAction == AppState.LinkAction.Web){
            findViewById(R.id.filteredList).setVisibility(View.GONE);
            findViewById(R.id.l770).setVisibility(View.GONE);
        }

        // This runs before the watchers are attached, so it triggers no mirroring.
        titleField.setText("");

        findViewById(R.id.delete_link_0).setOnClickListener((view) -> clearTitle(titleField, view));
        findViewById(R.id.delete_link_1).setOnClickListener((view) -> clearLink(linkField, view));

        // The prefill also runs before the watchers exist, so these setText calls neither copy the
        // title nor set titleEdited.
        if(AppState.getInstance().linkAction == AppState.LinkAction.LinkBearbeiten){
            originalName = AppState.getInstance().pendingEntry.link;
            titleField.setText(AppState.getInstance().pendingEntry.link);
            linkField.setText(AppState.getInstance().pendingEntry.linkAlias);

            saveButton.setText(R.string.i1006);
            saveButton.setEnabled(true);
            saveButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.hintergrund));
            // If the stored alias differs from the name, the alias counts as hand-edited and title
            // changes leave it alone; if they are equal, the alias keeps following the title.
            titleEdited = !AppState.getInstance().pendingEntry.link.equals(AppState.getInstance().pendingEntry.linkAlias);
            // The starting list is filtered by the original name; the entry itself is left out by
            // isOriginalOrNumbered.
            fillList(listView, filterEntries(AppState.getInstance().pendingEntry.link));
        }

        linkField.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){


            }

            @Override
            public void afterTextChanged(Editable editable){
                updateButtons();
                // The syncing check keeps the title watcher's own setText on this field from
                // turning mirroring off.
                if(!syncing) titleEdited = true;
            }
        });

        // While the second field has not been edited by hand, it mirrors the title.
        titleField.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            @Override
            public void afterTextChanged(Editable editable){
                // An empty title turns mirroring back on, so the next title typed is copied again
                // even after the link field was edited.
                String title = titleField.getText().toString();
                if(title.equals("")){
                    titleEdited = false;
                }
                if(!titleEdited){
                    syncing = true;
                    if(AppState.getInstance().linkAction == AppState.LinkAction.Web ||
                            AppState.getInstance().linkAction == AppState.LinkAction.Map){
                        linkField.setText(title.replace("www.", ""));
                    }else{
                        linkField.setText(title);
                    }
                    syncing = false;
                }
                // This runs after the mirror write, so the check sees the updated link field.
                updateButtons();
                if(AppState.getInstance().linkAction != AppState.LinkAction.Web &&
                        AppState.getInstance().linkAction != AppState.LinkAction.Map){
                    if(!titleEdited){
                        syncing = true;
                        linkField.setText(title);
                        syncing = false;
                    }
                    // The suggestion list is rebuilt from scratch on every title change.
                    fillList(listView, filterEntries(title));
                }
            }
        });

        (findViewById(R.id.link_speichern)).setOnClickListener((view) -> this.onSaveClicked(titleField, linkField, view));

        // The remaining modes, such as Link, start with the full, unfiltered title list.
        if(AppState.getInstance().linkAction != AppState.LinkAction.Web &&
            AppState.getInstance().linkAction != AppState.LinkAction.Map &&
            AppState.getInstance().linkAction != AppState.LinkAction.LinkBearbeiten){
            fillList(listView, entries);
        }
    }

    /**
     * Asks the input method to show the keyboard for the title field and gives that field focus.
     */
    private void showKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
              Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(findViewById(R.id.link_title), InputMethodManager.SHOW_IMPLICIT);
        findViewById(R.id.link_title).requestFocus();
    }

    private void showKeyboardDelayed(){
        showKeyboard();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // The keyboard is requested right away, and again 177 ms later through a Handler on the
        // main thread's looper.
        new Handler().postDelayed(() -> ActivityNeuerEintrag.this.showKeyboardDelayed(), 177);
        showKeyboard();
    }

    /**
     * The entry-action callbacks below have empty bodies, so this screen ignores them.
     */
    @Override
    public void showEntryMenu(ListGroup entry, androidx.cardview.widget.CardView clickedCard){
    }

    @Override
    public void showAllAttachments(ListGroup entry)
    {
    }

    @Override
    public void onTitleLongPress(ListGroup entry)
    {
    }

    @Override
    public void viewEntry(ListGroup entry)
    {
    }

    @Override
    public void showBacklinks(ListGroup entry)
    {
    }

    @Override
    public void confirmDelete(ListGroup entry)
    {
    }

    @Override
    public void editEntry(ListGroup entry)
    {
    }

    @Override
    public void onAttachmentLongPress(Item item){
    }

    @Override
    public void onAttachmentSelected(Item item){
    }

    /**
     * Each call installs a new StringListAdapter; a hidden list, as in Map and Web mode, is never
     * filled.
     */
    private void fillList(ListView listView, ArrayList listItems){
        if(listView.getVisibility() != View.VISIBLE) return;
        BaseAdapter adapter = new StringListAdapter(listItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    private void onCancelClicked(View v){
        finish();
    }

    private static void clearTitle(EditText titleText, View v){
        titleText.setText("");
    }

    private static void clearLink(EditText linkText, View v){
        linkText.setText("");
    }

    /**
     * The values are handed back through AppState.selection. Web, Map and edit mode report
     * RESULT_OK for the caller to read them. A new link is inserted with fixed defaults and then
     * looked up by title into pendingEntry; in that case no result code is set, so the caller gets
     * the default.
     */
    private void onSaveClicked(EditText titleText, EditText linkText, View v){
        String title = titleText.getText().toString();
        String link = linkText.getText().toString();

        AppState.getInstance().selection.title = title;
        AppState.getInstance().selection.url = link;

        if(AppState.getInstance().linkAction == AppState.LinkAction.Web ||
           AppState.getInstance().linkAction == AppState.LinkAction.Map ||
           AppState.getInstance().linkAction == AppState.LinkAction.LinkBearbeiten){
            setResult(RESULT_OK);
        }else{
            AppState.getInstance().store.insertLink(this, title, link, "", false, ViewMode.System, SelectionMode.System, 0L);
            AppState.getInstance().pendingEntry = AppState.getInstance().store.findLink(AppState.getInstance().mainActivity, title, false);
        }
        finish();
    }
}
