/*
 * Runs the search screen. Typing at least three characters and starting a search makes startSearch
 * reset paging and result state in the shared AppState singleton and launch a PageSearchTask,
 * whose results arrive in onSearchFinished. Scrolling to the end of a long list calls
 * loadNextPage, which advances the page counters and runs another task until an empty batch sets
 * endOfResults. A bottom-sheet filter dialog edits FilterState (entry types, word matching, date
 * and count ranges), and the pickers write back through dateView and isStartDate, which the label
 * click handlers set first. Search text, results and the matching options are saved to AppState
 * and settings when leaving, and onCreate restores them.
 */
package dalrarix.Tage;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import callbacks.RefreshListener;
import callbacks.EntryActionListener;
import callbacks.ResultCallback;
import callbacks.SearchListener;

public class ActivitySuchen
    extends AppCompatActivity
    implements EntryActionListener,
        RefreshListener,
        SearchListener,
        ResultCallback {
  /**
   * Holds a wait animation and loading text loaded from assets; it is shown together with
   * progressLayout by showLoading and hidden by the other view helpers.
   */
  private WebView loadingWebView;
  private LinearLayout progressLayout;
  private RelativeLayout emptyLayout;
  private EditText searchInput;
  private ListView resultList;
  /**
   * Hidden each time stopMediaPlayer runs; a click stops and releases the shared player.
   */
  private ImageView stopMediaButton;
  /**
   * Label that receives the next picker result; the four label click handlers in the filter dialog
   * set it before opening a picker, so onNumberPicked and the date OK button rely on one of those
   * clicks having happened.
   */
  private TextView dateView;
  /**
   * Decides whether a picked date or number goes to the start or the end fields of FilterState; it
   * is always set together with dateView.
   */
  private boolean isStartDate;
  /**
   * Set when a request made while loadingMore is true returns no items; only startSearch clears
   * it, and while it is set the scroll listener requests no further pages.
   */
  private boolean endOfResults;
  public Context appContext;
  /**
   * True from the launch of a PageSearchTask until onSearchFinished, so scrolling cannot start
   * another page request while one is running.
   */
  private boolean loadingMore = false;

  /**
   * Created during construction, so it posts to the thread that builds the activity.
   */
  private final Handler handler = new Handler();
  private final Runnable delayedSearch =
      new Runnable() {
        public void run() {
          runSearchTask();
        }
      };

  /**
   * Runs runSearchTask 1111 ms after the call on the handler's thread.
   */
  public void scheduleSearch() {
    handler.postDelayed(delayedSearch, 1111);
  }

  /**
   * Removes the element equal to the group's title from the shared adapter's items, then redraws
   * the list.
   */
  public void removeResult(final ListGroup g) {
    AppState.getInstance().resultAdapter.items.remove(g.getTitle());
    AppState.getInstance().resultAdapter.notifyDataSetChanged();
  }

  @Override
  public void onAttachmentSelected(final Item item) {
    // Items of kind "L" are looked up through the store; a null result means the target no longer
    // exists, so an error toast is shown instead of the viewer.
    if (item.kind.equals("L")) {
      ListGroup g = AppState.getInstance().store.findLink(this, item.name, false);
      if (g != null) {
        DiaryUtils.openViewer(this, g);
      } else {
        DiaryUtils.showErrorToast(
            getApplicationContext().getResources().getString(R.string.error_no_longer_exists),
            this);
      }
    } else {
      // For kinds "A" and "V" a running player is stopped first; stopMediaPlayer releases it and
      // sets the field to null, so the next check creates a fresh MediaPlayer before
      // openAttachment uses it.
      if (item.kind.equals("A") || item.kind.equals("V")) {
        if (AppState.getInstance().mediaPlayer != null) {
          stopMediaPlayer();
        }
        if (AppState.getInstance().mediaPlayer == null) {
          AppState.getInstance().mediaPlayer = new MediaPlayer();
        }
      }
      DiaryUtils.openAttachment(this, getApplicationContext(), item, AppState.getInstance().attachmentView);
      // The main activity is refreshed after every attachment that is not of kind "L".
      AppState.getInstance().mainActivity.refreshView();
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Coming back from another screen makes this the current activity again; only a result for the
    // editor request code with a pending entry refreshes that entry in the main activity, and
    // resultCode is not checked.
    super.onActivityResult(requestCode, resultCode, data);
    AppState.getInstance().currentActivity = this;
    if (requestCode == ScreenType.Editor.ordinal() && AppState.getInstance().pendingEntry != null)
      AppState.getInstance().mainActivity.refreshEntry(AppState.getInstance().pendingEntry.getLabel());
  }

  @Override
  public void onBackPressed() {
    // keepState and idle are cleared around saveSearchState, but the text and results are still
    // stored so the next onCreate can restore them.
    AppState.getInstance().keepState = false;
    saveSearchState();
    AppState.getInstance().idle = false;
    super.onBackPressed();
  }

  @Override
  public void showEntryMenu(final ListGroup g, final CardView v) {}

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_suchen);
    // These flags and references are read through AppState elsewhere; canRestore stays true until
    // startSearch runs.
    AppState.getInstance().idle = true;
    AppState.getInstance().currentActivity = this;
    AppState.getInstance().searchActivity = this;
    AppState.getInstance().canRestore = true;
    AppState.getInstance().keepState = true;
    loadingWebView = (WebView) findViewById(R.id.loading_web_view);
    // The asset folder is the base URL, so the relative wait.gif reference resolves to the bundled
    // file.
    loadingWebView.loadDataWithBaseURL(
        "file:///android_asset/",
        "<html><body style=\"background-color:#FFFFFF;\">\n"
            + "<center><img src=\"wait.gif\"></br></br><big><big>"
            + getString(R.string.info_loading)
            + "</big></big></body></html>",
        "text/html",
        "utf-8",
        "");
    progressLayout = findViewById(R.id.ph_layout);
    this.getWindow().setTitle("");
    appContext = getApplicationContext();
    // A new FilterState is created on each screen creation, so page counters, dates and type
    // choices start from its defaults; only the two matching options are copied back from
    // settings.
    AppState.getInstance().filterState = new FilterState();
    emptyLayout = findViewById(R.id.empty_layout);
    stopMediaButton = ((ImageView) findViewById(R.id.ak_stop));
    stopMediaButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            stopMediaPlayer();
          }
        });

    // Restore filter state
    AppState.getInstance().filterState.allWords = AppState.getInstance().settings.allWords == 1;
    // Settings keep these options as ints: 1 means on, any other value off.
    AppState.getInstance().filterState.wholeWords = AppState.getInstance().settings.wholeWords == 1;

    resultList = ((ListView) findViewById(R.id.ui_search_source));

    // Result list
    AppState.getInstance().resultAdapter =
        new ItemListAdapter(resultList, this, this, ScreenKind.ActivitySuchen);

    // Search input
    final EditText searchEntry = ((EditText) findViewById(R.id.q_search_entry));
    // Only the keyboard's search action starts a search; returning false leaves the editor's
    // default handling in place.
    searchEntry.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(
              final TextView textView, final int actionId, final KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
              startSearch();
            }
            return false;
          }
        });
    // A long press empties the field, which triggers the watcher's empty branch and resets the
    // list; returning false keeps normal long-press handling.
    searchEntry.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            searchEntry.setText("");
            return false;
          }
        });

    // Buttons
    final ImageView clearButton = (ImageView) findViewById(R.id.q_search_clear);
    // Clearing the text fires the watcher's empty branch first; startSearch then finds fewer than
    // three characters and only shows the empty state.
    clearButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            searchEntry.setText("");
            startSearch();
            showKeyboard();
          }
        });
    final ImageView archive_button = (ImageView) findViewById(R.id.q_search_archive);
    final ImageView filterButton = (ImageView) findViewById(R.id.q_search_filter);
    filterButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showFilterDialog();
          }
        });
    final ImageView startButton = (ImageView) findViewById(R.id.q_search_start);
    startButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startSearch();
          }
        });
    // All three buttons start in the nuss_braun colour; the watcher switches them to anthrazit
    // once the text qualifies.
    DiaryUtils.tintDrawable(clearButton,
        ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
    DiaryUtils.tintDrawable(filterButton,
        ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
    DiaryUtils.tintDrawable(startButton,
        ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));

    // Text watcher
    searchEntry.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void afterTextChanged(final Editable editable) {}

          @Override
          public void beforeTextChanged(
              final CharSequence charSequence, final int i, final int i2, final int i3) {}

          @Override
          public void onTextChanged(
              final CharSequence charSequence, final int i, final int i2, final int i3) {
            // Search and filter need at least three characters after trimming, clear needs one;
            // for example "ab " trims to length 2, so only the clear button is enabled and tinted
            // anthrazit.
            final boolean okay = charSequence.toString().trim().length() > 2;
            filterButton.setEnabled(okay);
            startButton.setEnabled(okay);
            clearButton.setEnabled(charSequence.toString().trim().length() > 0);
            DiaryUtils.tintDrawable(
                clearButton,
                charSequence.toString().trim().length() > 0
                        ? ContextCompat.getColor(
                            getApplicationContext(), R.color.anthrazit)
                        : ContextCompat.getColor(
                            getApplicationContext(), R.color.nuss_braun));
            DiaryUtils.tintDrawable(
                filterButton,
                okay
                    ? ContextCompat.getColor(getApplicationContext(), R.color.anthrazit)
                    : ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
            DiaryUtils.tintDrawable(
                startButton,
                okay
                    ? ContextCompat.getColor(getApplicationContext(), R.color.anthrazit)
                    : ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
            // An empty field drops the results by installing a new adapter, shows the empty layout
            // with the no-match label hidden and disables all three buttons again, overriding the
            // enabling done above.
            if (charSequence.toString().trim().length() == 0) {
              AppState.getInstance().resultAdapter =
                  new ItemListAdapter(resultList, ActivitySuchen.this, ActivitySuchen.this, ScreenKind.ActivitySuchen);
              AppState.getInstance().resultAdapter.refreshViews();
              showEmptyState();
              findViewById(R.id.empty_search_label).setVisibility(View.INVISIBLE);
              clearButton.setEnabled(false);
              filterButton.setEnabled(false);
              startButton.setEnabled(false);
              showKeyboard();
            }
          }
        });

    // Result list scroll listener: loads the next page when the end of the list is reached
    final AbsListView.OnScrollListener scrollListener =
        new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

          @Override
          public void onScroll(
              final AbsListView view,
              final int firstVisibleItem,
              final int visibleItemCount,
              final int totalItemCount) {
            // A page loads only when no end was seen, no request is running, the list is shown, it
            // holds at least 27488 rows and the last visible row is the last row; for example
            // first 27480 plus 8 visible equals a total of 27488, so loadNextPage runs.
            if (endOfResults) {
              return;
            }
            if (loadingMore) {
              return;
            }
            if (resultList.getVisibility() != View.VISIBLE) {
              return;
            }
            if (totalItemCount < 27488) {
              return;
            }
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
              loadNextPage();
            }
          }
        };
    resultList.setOnScrollListener(scrollListener);

    // Initialize screen (restore last state)
    searchInput = ((EditText) findViewById(R.id.q_search_entry));
    // Asks for the soft keyboard to be shown when the window opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    String searchText = "";
    // The saved text is split into terms and joined again with single spaces; the same terms
    // become the active searchTerms that viewEntry highlights.
    AppState.getInstance().filterState.searchTerms = DiaryUtils.splitWords(AppState.getInstance().searchText);
    for (int i = 0; i < AppState.getInstance().filterState.searchTerms.size(); i++) {
      searchText = searchText + AppState.getInstance().filterState.searchTerms.get(i);
      if (i < AppState.getInstance().filterState.searchTerms.size() - 1) {
        searchText = searchText + " ";
      }
    }
    // A first visit gets an empty list instead of null, because startSearch clears this list and
    // saveSearchState reads the adapter's items.
    if (AppState.getInstance().resultItems == null) {
      AppState.getInstance().resultItems = new ArrayList<>();
    }
    // The adapter shares the saved list object, so earlier results reappear without a new search.
    AppState.getInstance().resultAdapter.items = AppState.getInstance().resultItems;
    // setText fires the text watcher; when the saved text is empty, its empty branch replaces the
    // adapter and shows the empty state.
    searchInput.setText(searchText);
    searchInput.requestFocus();
    AppState.getInstance().resultAdapter.notifyDataSetChanged();
  }

  @Override
  public void onNumberPicked(final int number) {
    AppState.getInstance().popupDialog.dismiss();
    dateView.setText(Integer.toString(number));

    if (isStartDate) {
      AppState.getInstance().filterState.startCount = number;
    }
    if (!isStartDate) {
      AppState.getInstance().filterState.endCount = number;
    }
  }

  @Override
  public void onAttachmentLongPress(final Item item) {}

  @Override
  public void onTitleLongPress(final ListGroup listGroup) {
    saveSearchState();
    AppState.getInstance().pendingEntry = listGroup;
    AppState.getInstance().mainActivity.currentGroup = listGroup;
    AppState.getInstance().mainActivity.showGroup(listGroup);
    finish();
  }

  @Override
  public void showBacklinks(final ListGroup listGroup) {
    showLoading();
    AppState.getInstance().pendingEntry = listGroup;
    new ListLoadTask().execute(this);
  }

  @Override
  public void editEntry(final ListGroup listGroup) {
    Intent intent = new Intent(getApplicationContext(), ActivityEditor.class);
    AppState.getInstance().pendingEntry = listGroup;
    startActivityForResult(intent, ScreenType.Editor.ordinal());
  }

  @Override
  public void confirmDelete(final ListGroup listGroup) {
    DiaryUtils.showDeleteDialog(this, listGroup);
  }

  @Override
  public void viewEntry(final ListGroup listGroup) {
    listGroup.highlightTerms(AppState.getInstance().filterState.searchTerms, AppState.getInstance().filterState.wholeWords);
    AppState.getInstance().pendingEntry = listGroup;
    DiaryUtils.openViewer(this, listGroup);
  }

  @Override
  public void showAllAttachments(final ListGroup listGroup) {
    // Reloads the group from the store, then views it with the search terms highlighted.
    viewEntry(AppState.getInstance().store.refreshItem(this, listGroup));
  }

  @Override
  public void onSearchFinished(final ArrayList items) {
    // Re-enable controls
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    findViewById(R.id.q_search_clear).setEnabled(true);
    findViewById(R.id.q_search_filter).setEnabled(true);
    findViewById(R.id.q_search_start).setEnabled(true);
    findViewById(R.id.q_search_entry).setEnabled(true);
    DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_clear),
        ContextCompat.getColor(getApplicationContext(), R.color.anthrazit));
    DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_filter),
        ContextCompat.getColor(getApplicationContext(), R.color.anthrazit));
    DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_start),
        ContextCompat.getColor(getApplicationContext(), R.color.anthrazit));

    // Clean up
    if (items.size() == 0 && loadingMore) {
      endOfResults = true;
    }
    AppState.getInstance().resultAdapter.refreshViews();
    // Rebinds the adapter to the shared resultItems, so the size check below counts that list and
    // not the items argument.
    AppState.getInstance().resultAdapter.items = AppState.getInstance().resultItems;
    // A PageLoadTask for this screen starts after every finished search.
    final ActivityContext t = new ActivityContext(this, ScreenKind.ActivitySuchen);
    new PageLoadTask().execute(t);
    hideKeyboard();
    loadingWebView.setVisibility(View.INVISIBLE);
    progressLayout.setVisibility(View.INVISIBLE);
    if (AppState.getInstance().resultAdapter.items.size() == 0) {
      final View emptyLabel = findViewById(R.id.empty_list_label);
      emptyLabel.setVisibility(View.INVISIBLE);
      final View emptySearchLabel = findViewById(R.id.empty_search_label);
      emptySearchLabel.setVisibility(View.VISIBLE);
      showEmptyState();
    } else {
      emptyLayout.setVisibility(View.INVISIBLE);
      final View emptySearchLabel = findViewById(R.id.empty_search_label);
      emptySearchLabel.setVisibility(View.INVISIBLE);
      resultList.setVisibility(View.VISIBLE);
      AppState.getInstance().resultAdapter.refreshViews();
      this.resultList.requestLayout();
      findViewById(R.id.sources_list_layout).requestLayout();
    }
    // Cleared last, so the scroll listener can ask for the next page only after the views above
    // have been updated.
    loadingMore = false;
  }

  @Override
  public void showResults(final ArrayList listGroups) {
    AppState.getInstance().pendingEntry = null;
    showResultList();
    if (listGroups.size() == 0) {
      DiaryUtils.showMessageDialog(this, getString(R.string.info_no_match));
      return;
    }
    final SearchResultAdapter adapter = new SearchResultAdapter(AppState.getInstance().appContext, listGroups, this);
    DiaryUtils.showListDialog(this, adapter, 0);
  }

  /**
   * Each of the three view helpers sets all four panels, leaving exactly one state visible: list,
   * loading or empty.
   */
  private void showEmptyState() {
    resultList.setVisibility(View.INVISIBLE);
    progressLayout.setVisibility(View.INVISIBLE);
    loadingWebView.setVisibility(View.INVISIBLE);
    emptyLayout.setVisibility(View.VISIBLE);
  }

  private void loadNextPage() {
    // Each counter advances by one, for example from 0 to 1 after the first page; startSearch
    // resets them to 0.
    AppState.getInstance().filterState.dayPage = AppState.getInstance().filterState.dayPage + 1;
    AppState.getInstance().filterState.yearPage = AppState.getInstance().filterState.yearPage + 1;
    AppState.getInstance().filterState.linkPage = AppState.getInstance().filterState.linkPage + 1;
    // Set before the task starts, so the scroll listener ignores further scrolling until
    // onSearchFinished.
    loadingMore = true;
    showLoading();
    new PageSearchTask().execute(this);
  }

  private void runSearchTask() {
      // Run by delayedSearch; starts a PageLoadTask for this screen, as onSearchFinished does.
      final ActivityContext t = new ActivityContext(this, ScreenKind.ActivitySuchen);
      new PageLoadTask().execute(t);
  }

    public void startSearch() {
      // canRestore false records that a new search has replaced the restored state.
      AppState.getInstance().canRestore = false;
      endOfResults = false;
      AppState.getInstance().idle = true;
      // Clears the shared list in place, then replaces the adapter, its list and searchResultCache
      // with new, empty ones.
      AppState.getInstance().resultItems.clear();
      // Reset the list view
      AppState.getInstance().resultAdapter = new ItemListAdapter(resultList, this, this, ScreenKind.ActivitySuchen);
      AppState.getInstance().resultAdapter.items = new ArrayList<>();
      AppState.getInstance().searchResultCache = new HashMap<>();
      AppState.getInstance().resultAdapter.notifyDataSetChanged();
      // The check uses the untrimmed length; under three characters only the empty state is shown
      // and no task starts.
      if (searchInput.getText().toString().equals("")
          || searchInput.getText().toString().length() < 3) {
        showEmptyState();
        } else {
          hideKeyboard();
          // Run the search
          AppState.getInstance().filterState.dayPage = 0;
          AppState.getInstance().filterState.yearPage = 0;
          AppState.getInstance().filterState.linkPage = 0;
          AppState.getInstance().filterState.searchTerms = DiaryUtils.splitWords(searchInput.getText().toString());
          AppState.getInstance().filterState.query = searchInput.getText().toString().toLowerCase();
          showLoading();
          // Treated like a paging request, so an empty first result sets endOfResults in
          // onSearchFinished.
          loadingMore = true;
          AppState.getInstance().idle = false;
          // Keeps the screen on and locks input and buttons while the task runs; onSearchFinished
          // undoes both.
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          findViewById(R.id.q_search_clear).setEnabled(false);
          findViewById(R.id.q_search_filter).setEnabled(false);
          findViewById(R.id.q_search_start).setEnabled(false);
          findViewById(R.id.q_search_entry).setEnabled(false);
          DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_clear),
              ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
          DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_filter),
              ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
          DiaryUtils.tintDrawable((ImageView) findViewById(R.id.q_search_start),
              ContextCompat.getColor(getApplicationContext(), R.color.nuss_braun));
          new PageSearchTask().execute(this);
        }
    }

  private void saveSearchState() {
    // Save search text
    AppState.getInstance().searchText = searchInput.getText().toString();
    // The cast needs adapter.items to be an ArrayList at runtime; any other list type throws
    // ClassCastException.
    AppState.getInstance().resultItems = (ArrayList) AppState.getInstance().resultAdapter.items;
    // Save filter state
    AppState.getInstance().settings.allWords = AppState.getInstance().filterState.allWords ? 1 : 0;
    AppState.getInstance().settings.wholeWords = AppState.getInstance().filterState.wholeWords ? 1 : 0;
    AppState.getInstance().store.saveSettings(AppState.getInstance().settings);
  }

  private void showLoading() {
    resultList.setVisibility(View.INVISIBLE);
    emptyLayout.setVisibility(View.INVISIBLE);
    loadingWebView.setVisibility(View.VISIBLE);
    progressLayout.setVisibility(View.VISIBLE);
  }

  private void showResultList() {
    emptyLayout.setVisibility(View.INVISIBLE);
    progressLayout.setVisibility(View.INVISIBLE);
    loadingWebView.setVisibility(View.INVISIBLE);
    resultList.setVisibility(View.VISIBLE);
  }

  private void onThirdOptionChanged(final Button computeButton, final boolean isChecked) {
    AppState.getInstance().filterState.queryLinks = isChecked;
    // After each of the three type checkboxes changes, the OK button's enabled state follows
    // hasEntryTypeEnabled.
    computeButton.setEnabled(AppState.getInstance().filterState.hasEntryTypeEnabled());
  }

  private void hideKeyboard() {
    final InputMethodManager inputManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard for the window that holds the search field.
    inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
  }

  private void showKeyboard() {
    final InputMethodManager inputManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // An implicit show request, then focus, so typed text goes to the search field.
    inputManager.showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT);
    searchInput.requestFocus();
  }

  private void showDatePicker(final boolean isStartDate) {
    // The picker's months are zero-based while FilterState stores 1 to 12, hence +1 when reading
    // and -1 when presetting; for example stored month 3 is shown as index 2 and read back as 3.
    final SheetHolder holder = DiaryUtils.createBottomSheet(this, R.layout.date_sheet);
    final DatePicker picker = (DatePicker) holder.view.findViewById(R.id.date_picker);
    final Button button = (Button) holder.view.findViewById(R.id.date_ok);
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Uses the parameter, which the click handlers pass with the same value they give the
            // isStartDate field.
            if (isStartDate) {
              holder.sheet.dismiss();
              AppState.getInstance().filterState.startDay = picker.getDayOfMonth();
              AppState.getInstance().filterState.startYear = picker.getYear();
              AppState.getInstance().filterState.startMonth = picker.getMonth() + 1;
              dateView.setText(DiaryUtils.formatMonthDay(AppState.getInstance().filterState.startYear, AppState.getInstance().filterState.startMonth, AppState.getInstance().filterState.startDay));
            } else {
              holder.sheet.dismiss();
              AppState.getInstance().filterState.endDay = picker.getDayOfMonth();
              AppState.getInstance().filterState.endYear = picker.getYear();
              AppState.getInstance().filterState.endMonth = picker.getMonth() + 1;
              dateView.setText(DiaryUtils.formatMonthDay(AppState.getInstance().filterState.endYear, AppState.getInstance().filterState.endMonth, AppState.getInstance().filterState.endDay));
            }
          }
        });
    if (isStartDate) {
      picker.updateDate(AppState.getInstance().filterState.startYear, AppState.getInstance().filterState.startMonth - 1, AppState.getInstance().filterState.startDay);
    } else {
      picker.updateDate(AppState.getInstance().filterState.endYear, AppState.getInstance().filterState.endMonth - 1, AppState.getInstance().filterState.endDay);
    }
    holder.sheet.show();
  }

  private void showFilterDialog() {
    // Builds the filter sheet from the current FilterState; each control writes straight back into
    // FilterState, and only the OK button starts a new search.
    final SheetHolder holder = DiaryUtils.createBottomSheet(this, R.layout.type_sheet);
    final View view = holder.view;
    final Button button = (Button) view.findViewById(R.id.type_ok);
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onFilterDone(holder);
          }
        });
    final CheckBox firstOption = (CheckBox) view.findViewById(R.id.first_option);
    // The three type boxes get their saved state before their listeners are attached, so restoring
    // calls no change handler and does not recompute the OK button.
    firstOption.setChecked(AppState.getInstance().filterState.queryDays);
    firstOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onFirstOptionChanged(button, isChecked);
          }
        });

    final CheckBox secondOption = (CheckBox) view.findViewById(R.id.second_option);
    secondOption.setChecked(AppState.getInstance().filterState.queryYears);
    secondOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onSecondOptionChanged(button, isChecked);
          }
        });

    final CheckBox thirdOption = (CheckBox) view.findViewById(R.id.third_option);
    thirdOption.setChecked(AppState.getInstance().filterState.queryLinks);
    thirdOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onThirdOptionChanged(button, isChecked);
          }
        });

    final CheckBox lOption = (CheckBox) view.findViewById(R.id.l_criteria_option);
    // These three boxes get listeners first and setChecked afterwards, so a restored value that
    // differs from the layout default passes through the handlers.
    lOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onCheckLChanged(isChecked);
          }
        });
    lOption.setChecked(AppState.getInstance().filterState.allWords);

    final CheckBox kOption = (CheckBox) view.findViewById(R.id.k_criteria_option);
    kOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onCheckKChanged(isChecked);
          }
        });
    kOption.setChecked(AppState.getInstance().filterState.wholeWords);

    final CheckBox mOption = (CheckBox) view.findViewById(R.id.m_criteria_option);
    mOption.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            onCheckMChanged(lOption, kOption, isChecked);
          }
        });
    // With checkM true, this call checks and disables the other two boxes, whose listeners then
    // set allWords and wholeWords to true.
    mOption.setChecked(AppState.getInstance().filterState.checkM);

    final TextView fromDateLabel = (TextView) view.findViewById(R.id.from_date_label);
    final TextView toDateLabel = (TextView) view.findViewById(R.id.to_date_label);
    final TextView countALabel = (TextView) view.findViewById(R.id.count_a_label);
    final TextView countBLabel = (TextView) view.findViewById(R.id.count_b_label);

    // The labels show the stored dates and counts; tapping one makes it dateView and opens the
    // matching picker.
    fromDateLabel.setText(DiaryUtils.formatMonthDay(AppState.getInstance().filterState.startYear, AppState.getInstance().filterState.startMonth, AppState.getInstance().filterState.startDay));
    toDateLabel.setText(DiaryUtils.formatMonthDay(AppState.getInstance().filterState.endYear, AppState.getInstance().filterState.endMonth, AppState.getInstance().filterState.endDay));
    countALabel.setText("" + AppState.getInstance().filterState.startCount);
    countBLabel.setText("" + AppState.getInstance().filterState.endCount);

    fromDateLabel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            onStartDateClicked(fromDateLabel, view);
          }
        });
    toDateLabel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            onEndDateClicked(toDateLabel, view);
          }
        });
    countALabel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            onStartYearClicked(countALabel, ActivitySuchen.this, view);
          }
        });
    countBLabel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            onEndYearClicked(countBLabel, ActivitySuchen.this, view);
          }
        });
    holder.sheet.show();
  }
  private void onCheckLChanged(final boolean isChecked) {
    AppState.getInstance().filterState.allWords = isChecked;
  }

  private void onCheckKChanged(final boolean isChecked) {
    AppState.getInstance().filterState.wholeWords = isChecked;
  }

  private void onCheckMChanged(final CheckBox lOption, final CheckBox kOption, final boolean isChecked) {
    // Copies its state into both other boxes and locks them while checked; unchecking unchecks and
    // unlocks them, which also clears allWords and wholeWords through their listeners.
    AppState.getInstance().filterState.checkM = isChecked;
    lOption.setChecked(isChecked);
    kOption.setChecked(isChecked);
    lOption.setEnabled(!isChecked);
    kOption.setEnabled(!isChecked);
  }

  private void onStartDateClicked(final TextView fromDateLabel, final View view) {
    dateView = fromDateLabel;
    isStartDate = true;
    showDatePicker(true);
  }

  private void onEndDateClicked(final TextView toDateLabel, final View view) {
    dateView = toDateLabel;
    isStartDate = false;
    showDatePicker(false);
  }

  private void onStartYearClicked(final TextView countALabel, final RefreshListener source, final View view) {
    dateView = countALabel;
    isStartDate = true;
    // The picker gets this activity as listener and the current start count as its initial value.
    DiaryUtils.showYearPicker(source, AppState.getInstance().filterState.startCount);
  }

  private void onEndYearClicked(final TextView countBLabel, final RefreshListener source, final View view) {
    dateView = countBLabel;
    isStartDate = false;
    // Same as the start case, but the picker begins at endCount and the result goes to the end
    // field.
    DiaryUtils.showYearPicker(source, AppState.getInstance().filterState.endCount);
  }

  private void stopMediaPlayer() {
    // The button is hidden even when no player exists; an existing player is stopped and released,
    // and the field is set to null so later code sees none.
    stopMediaButton.setVisibility(View.INVISIBLE);
    if (AppState.getInstance().mediaPlayer != null) {
      AppState.getInstance().mediaPlayer.stop();
      AppState.getInstance().mediaPlayer.release();
      AppState.getInstance().mediaPlayer = null;
    }
  }

  private void onFilterDone(final SheetHolder holder) {
    // Closing the sheet and calling startSearch applies the choices; with fewer than three
    // characters in the field, startSearch only shows the empty state.
    holder.sheet.dismiss();
    startSearch();
  }

  private void onFirstOptionChanged(final Button computeButton, final boolean isChecked) {
    // Same pattern as onThirdOptionChanged, for queryDays.
    AppState.getInstance().filterState.queryDays = isChecked;
    computeButton.setEnabled(AppState.getInstance().filterState.hasEntryTypeEnabled());
  }
  private void onSecondOptionChanged(final Button computeButton, final boolean isChecked) {
    // Same pattern again, for queryYears.
    AppState.getInstance().filterState.queryYears = isChecked;
    computeButton.setEnabled(AppState.getInstance().filterState.hasEntryTypeEnabled());
  }
}
