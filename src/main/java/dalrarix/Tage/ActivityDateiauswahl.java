/*
 * Lets the user pick one or more media files from a list loaded in the background, narrowed by a
 * search text and four extension switches. onCreate wires the views, shows a waiting page and
 * starts a FileLoadTask with this activity. onItemsLoaded then takes the "xxAllexx" list from the
 * result map, sorts it, builds the adapter and runs the first filter. Every search action, clear,
 * text edit or switch change calls filterItems, which clears all selections, so checkedCount and
 * the confirm button restart each time. Chosen items are handed back through
 * AppState.getInstance().pickedMedia before the activity finishes with RESULT_OK.
 */
package dalrarix.Tage;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import callbacks.EntryActionListener;

public class ActivityDateiauswahl extends AppCompatActivity implements EntryActionListener {
    Button confirmButton;
    ListView fileList;
    /**
     * Full, unfiltered list; stays null until onItemsLoaded assigns it. The adapter is given
     * filtered sublists of these same objects, so the selected flags set through the list live on
     * the items here.
     */
    ArrayList<MediaItem> items;
    FileListAdapter adapter;
    private WebView infoWebView;
    private EditText searchField;
    /**
     * Comma-separated list of allowed extensions, rebuilt from the four switches by
     * DiaryUtils.buildExtensionFilter whenever a switch changes and once the items have loaded.
     */
    private String typeFilter;
    /**
     * Count of checked rows, kept by adding or subtracting one in onItemCheckChanged rather than
     * by counting flags; filterItems and onBackPressed set it back to zero at the same time as
     * they clear every flag.
     */
    private int checkedCount;

    public ActivityDateiauswahl() {
        typeFilter = "";
        checkedCount = 0;
    }

    /**
     * Walks the full items list, not the adapter's filtered list, and copies every item whose flag
     * is set into a fresh pickedMedia list.
     */
    private void confirmSelection() {
        AppState.getInstance().pickedMedia = new ArrayList<MediaItem>();
        Iterator itemIterator = this.items.iterator();

        while(itemIterator.hasNext()) {
            MediaItem selectedItem = (MediaItem)itemIterator.next();
            if (selectedItem.selected) {
                AppState.getInstance().pickedMedia.add(selectedItem);
            }
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Keeps the current search text, so toggling a switch changes only the type filter, not the
     * name filter.
     */
    private void updateTypeFilter(Switch extensionSwitch1, Switch extensionSwitch2, Switch extensionSwitch3, Switch extensionSwitch4) {
        this.typeFilter = DiaryUtils.buildExtensionFilter(extensionSwitch1, extensionSwitch2, extensionSwitch3, extensionSwitch4);
        this.filterItems(this.searchField.getText().toString(), this.typeFilter);
    }

    /**
     * Rebuilds the adapter's list from items. It first clears every selection flag and disables
     * the confirm button so that the zeroed checkedCount matches the flags. Then it keeps each
     * item whose extension is in the allowed list and whose name contains the search text.
     */
    private void filterItems(String searchText, String extensions) {
        ArrayList<MediaItem> filteredItems = new ArrayList<MediaItem>();
        Iterator resetIterator = this.items.iterator();

        while(resetIterator.hasNext()) {
            MediaItem item = (MediaItem)resetIterator.next();
            item.selected = false;
        }

        this.checkedCount = 0;
        this.confirmButton.setEnabled(false);
        this.confirmButton.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorButtonDeDa));
        // Lower-casing both sides makes the match case-insensitive. Splitting "mp3, wav" gives
        // "mp3" and " wav", and the trim below lets " wav" still match "wav".
        String searchTextLower = searchText.toLowerCase();
        String[] extensionArray = extensions.toLowerCase().split(",");
        Iterator itemIterator = this.items.iterator();

        // keep only items whose extension is enabled and whose name contains the search text
        while(true) {
            MediaItem item;
            String fileName;
            boolean matchesType;
            String itemExtension;
            String[] allowedExtensions;
            int extensionCount;
            int extensionIndex;
            // This inner loop runs once per item: the break after the extension check hands
            // control to the name test below. It ends the method from inside once the iterator is
            // exhausted.
            while(true) {
                if (!itemIterator.hasNext()) {
                    // With no match, the list is hidden and the no-items text shown, and the
                    // method returns before the adapter's list is replaced.
                    if (filteredItems.size() == 0) {
                        this.fileList.setVisibility(View.INVISIBLE);
                        this.findViewById(R.id.noItemsTextView).setVisibility(View.VISIBLE);
                        return;
                    }

                    this.findViewById(R.id.noItemsTextView).setVisibility(View.INVISIBLE);
                    this.fileList.setVisibility(View.VISIBLE);
                    // Swap in the new list, redraw it, and scroll back to the first row.
                    this.adapter.files = filteredItems;
                    this.adapter.notifyDataSetChanged();
                    this.fileList.setSelection(0);
                    return;
                }

                item = (MediaItem)itemIterator.next();
                String itemPath = item.path;
                // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole path.
                // "/music/Song.mp3" gives "Song.mp3".
                int lastSlashIndex = itemPath.lastIndexOf("/");
                fileName = itemPath.substring(lastSlashIndex + 1);
                itemExtension = DiaryUtils.getExtensionLower(item.path).toLowerCase();
                matchesType = false;
                allowedExtensions = extensionArray;
                extensionCount = extensionArray.length;

                // Stops at the first allowed extension equal to the item's; matchesType stays
                // false if none is equal.
                for(extensionIndex = 0; extensionIndex < extensionCount; ++extensionIndex) {
                    String allowedExtension = allowedExtensions[extensionIndex];
                    if (allowedExtension.trim().equals(itemExtension)) {
                        matchesType = true;
                        break;
                    }
                }
                break;
            }

            // The name test runs on the file name without its extension, so searching "mp3" does
            // not match every mp3 file. An empty search text matches every name, because
            // contains("") is always true.
            if (DiaryUtils.stripPathAndExt(fileName).toLowerCase().contains(searchTextLower) && matchesType) {
                filteredItems.add(item);
            }
        }
    }

    private void onConfirmClicked(View view){
        this.confirmSelection();
    }
    /**
     * Filters again on the keyboard's search action. It returns true for every action, so all
     * editor actions count as handled.
     */
    private boolean onSearchAction(TextView view, int what, KeyEvent keyEvent)
    {
        if (what == EditorInfo.IME_ACTION_SEARCH) {
            this.filterItems(this.searchField.getText().toString(), this.typeFilter);
        }
        return true;
    }
    /**
     * Clears the field and filters with an empty search text straight away.
     */
    private void onClearClicked(View view) {
         this.searchField.setText("");
         this.filterItems("", this.typeFilter);
    }
    /**
     * The four switch handlers are the same: they ignore which switch fired and its new state and
     * rebuild the filter from all four.
     */
    private void onSwitch1Changed(final Switch switch1, final Switch switch2, final Switch switch3, final Switch switch4, CompoundButton button, boolean isChecked) {
        this.updateTypeFilter(switch1, switch2, switch3, switch4);
    }
    private void onSwitch2Changed(final Switch switch1, final Switch switch2, final Switch switch3, final Switch switch4, CompoundButton button, boolean isChecked) {
        this.updateTypeFilter(switch1, switch2, switch3, switch4);
    }
    private void onSwitch3Changed(final Switch switch1, final Switch switch2, final Switch switch3, final Switch switch4, CompoundButton button, boolean isChecked) {
        this.updateTypeFilter(switch1, switch2, switch3, switch4);
    }
    private void onSwitch4Changed(final Switch switch1, final Switch switch2, final Switch switch3, final Switch switch4, CompoundButton button, boolean isChecked) {
        this.updateTypeFilter(switch1, switch2, switch3, switch4);
    }

    @Override
    public void onTitleLongPress(ListGroup entry) {
    }

    @Override
    public void viewEntry(ListGroup entry) {
    }


    @Override
    public void showEntryMenu(ListGroup entry, CardView view) {
    }

    @Override
    public void onAttachmentLongPress(Item item) {
    }

    /**
     * Returns exactly the given item, whatever the checked flags are, replacing any earlier
     * pickedMedia.
     */
    void selectSingleAndFinish(MediaItem selectedItem) {
        AppState.getInstance().pickedMedia = new ArrayList<MediaItem>();
        AppState.getInstance().pickedMedia.add(selectedItem);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Receives the loaded result map. A toast is shown first if AppState flags load errors. The
     * "xxAllexx" list is sorted with fileNameComparator and given to a new adapter, and the
     * waiting message is swapped for the search list.
     */
    public void onItemsLoaded(HashMap result) {
        if (AppState.getInstance().hasLoadErrors) {
            DiaryUtils.showErrorToast(this.getString(R.string.ListenFehlerAnzeigen), this);
        }

        this.items  = (ArrayList)result.get("xxAllexx");
        this.items.sort(AppState.getInstance().fileNameComparator);
        this.adapter = new FileListAdapter(this, this.items);
        this.fileList.setAdapter(this.adapter);
        this.findViewById(R.id.tvMessage).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.svSearchList).setVisibility(View.VISIBLE);
        this.findViewById(R.id.noItemsTextView).setVisibility(this.items.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        Switch filterSwitch1 = (Switch)this.findViewById(R.id.switchFilter1);
        Switch filterSwitch2 = (Switch)this.findViewById(R.id.switchFilter2);
        Switch filterSwitch3 = (Switch)this.findViewById(R.id.switchFilter3);
        Switch filterSwitch4 = (Switch)this.findViewById(R.id.switchFilter4);
        // Reads the switches' current state, because none of their listeners fired before load.
        // The first filter uses an empty search text.
        this.typeFilter = DiaryUtils.buildExtensionFilter(filterSwitch1, filterSwitch2, filterSwitch3, filterSwitch4);
        this.filterItems("", this.typeFilter);
    }

    /**
     * Hides the keyboard on every check change. The confirm button is enabled only while the count
     * is above zero: checking two rows and unchecking one leaves 1, so it stays enabled.
     */
    public void onItemCheckChanged(boolean checked) {
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        if (checked) {
            this.checkedCount++;
        } else {
            this.checkedCount--;
        }

        this.confirmButton.setEnabled(this.checkedCount > 0);
        int colorId = this.checkedCount > 0 ? R.color.colorButtonEnDa : R.color.colorButtonDeDa;
        this.confirmButton.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), colorId));
    }


    @Override
    public void showBacklinks(ListGroup entry) {
    }

    @Override
    public void showAllAttachments(ListGroup entry) {
    }

    @Override
    public void confirmDelete(ListGroup entry) {
    }

    @Override
    public void editEntry(ListGroup entry) {
    }

    @Override
    public void onAttachmentSelected(Item item) {
    }

    /**
     * A first back press with rows checked only clears every selection and redraws the list. Only
     * a back press with nothing checked leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.checkedCount > 0) {
            this.checkedCount = 0;
            Iterator itemIterator = this.items.iterator();

            while(itemIterator.hasNext()) {
                MediaItem item = (MediaItem)itemIterator.next();
                item.selected = false;
            }

            this.adapter.notifyDataSetChanged();
            this.confirmButton.setEnabled(false);
            this.confirmButton.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorButtonDeDa));
        } else {
            super.onBackPressed();
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dateiauswahl);
        this.getWindow().setTitle("");
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Registers this as the current activity in the shared AppState.
        AppState.getInstance().currentActivity = this;
        this.confirmButton = (Button)this.findViewById(R.id.btnConfirm);
        this.confirmButton.setOnClickListener((view) -> {
                this.onConfirmClicked(view);
        });
        this.confirmButton.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorButtonDeDa));
        this.fileList = (ListView)this.findViewById(R.id.lvFileList);
        this.searchField = (EditText)this.findViewById(R.id.etSearchText);
        this.searchField.setOnEditorActionListener((view, action, keyEvent) -> {
                return this.onSearchAction(view, action, keyEvent);
        });
        ((ImageView)this.findViewById(R.id.ivClearText)).setOnClickListener((view) -> {
                this.onClearClicked(view);
        });
        Switch extensionSwitch1 = (Switch)this.findViewById(R.id.switchFilter1);
        Switch extensionSwitch2 = (Switch)this.findViewById(R.id.switchFilter2);
        Switch extensionSwitch3 = (Switch)this.findViewById(R.id.switchFilter3);
        Switch extensionSwitch4 = (Switch)this.findViewById(R.id.switchFilter4);
        // In the Dateien mode the switches are labelled with document types; in any other mode
        // they are labelled with audio types.
        if (AppState.getInstance().mediaKind == AppState.MediaKind.Dateien) {
            extensionSwitch1.setText("epub");
            extensionSwitch2.setText("pdf");
            extensionSwitch3.setText("doc");
            extensionSwitch4.setText("docx");
        } else {
            extensionSwitch1.setText("mp3");
            extensionSwitch2.setText("aac");
            extensionSwitch3.setText("wav");
            extensionSwitch4.setText("m4a");
        }

        extensionSwitch1.setOnCheckedChangeListener((button, isChecked) -> {
                this.onSwitch1Changed(extensionSwitch1, extensionSwitch2, extensionSwitch3, extensionSwitch4, button, isChecked);
        });
        extensionSwitch2.setOnCheckedChangeListener((button, isChecked) -> {
                this.onSwitch2Changed(extensionSwitch1, extensionSwitch2, extensionSwitch3, extensionSwitch4, button, isChecked);
        });
        extensionSwitch3.setOnCheckedChangeListener((button, isChecked) -> {
                this.onSwitch3Changed(extensionSwitch1, extensionSwitch2, extensionSwitch3, extensionSwitch4, button, isChecked);
        });
        extensionSwitch4.setOnCheckedChangeListener((button, isChecked) -> {
                this.onSwitch4Changed(extensionSwitch1, extensionSwitch2, extensionSwitch3, extensionSwitch4, button, isChecked);
        });
        // Filters again after every edit. Text that is only whitespace counts as empty, but other
        // text is passed untrimmed, so "song " must match with its trailing space.
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 0) {
                    ActivityDateiauswahl.this.filterItems("", ActivityDateiauswahl.this.typeFilter);
                } else {
                    ActivityDateiauswahl.this.filterItems(editable.toString(), ActivityDateiauswahl.this.typeFilter);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        };
        this.searchField.addTextChangedListener(searchWatcher);
        // The search list stays hidden and the message shown until onItemsLoaded swaps them.
        this.findViewById(R.id.svSearchList).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);
        this.infoWebView = (WebView)this.findViewById(R.id.webView);
        // The asset base URL lets the relative "wait.gif" load from the app's assets while the
        // files are read.
        this.infoWebView.loadDataWithBaseURL(
                "file:///android_asset/",
                "<html style='color:#5A7387'><center><img src=\"wait.gif\"></br></br><big><big>" + this.getString(R.string.BitteWarten) + "</big></big></html>",
                "text/html",
                "utf-8",
                ""
        );
        // Starts the background load; items and adapter stay null until onItemsLoaded runs.
        new FileLoadTask().execute(new ActivityDateiauswahl[]{this});
    }
}
