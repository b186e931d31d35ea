/*
 * Holds the application's shared state as one lazily created instance: adapters, list and grid
 * views, open activities and dialogs, XML node lists, lookup caches, comparators, display flags
 * and locale-dependent texts. Other classes read and write these fields directly through get() or
 * getInstance(). For example, the background tasks take store, filterState and pendingEntry from
 * here. The private constructor fills in defaults and picks the language from the device locale.
 * reset() later replaces some of the caches, and the popup helpers keep activeDialog and
 * cardController in step.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import callbacks.CloseListener;
import callbacks.EntryActionListener;
import callbacks.SyncOptions;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class AppState {
    /**
     * Created on the first get() or getInstance() call and reused after that.
     */
    private static AppState instance;
    static AppState get() { return getInstance(); }
    /**
     * Static, so the constructor does not set it; it stays null until other code assigns it.
     */
    public static ScreenResolution screenResolution;
    public String rootPath;
    ItemListAdapter errorListAdapter;
    public String rootName;
    ItemListAdapter entryAdapter;
    public AppSettings settings;
    ItemListAdapter resultAdapter;
    ItemListAdapter favoriteAdapter;
    public String selectedPath;
    ItemListAdapter tageList;
    public ArrayList pickedMedia;
    ItemListAdapter jahreList;
    public ArrayList selectedImages;
    ItemListAdapter linkList;
    public MediaKind mediaKind;
    ItemListAdapter bookmarkList;
    ItemListAdapter searchList;
    ActivityPopup popupActivity;
    ListView errorListView;
    ActivityMain mainActivity;
    ImageView attachmentView;
    ActivityFehler errorActivity;
    GridView pictureGrid;
    Activity currentActivity;
    ListGroup pendingEntry;
    ListGroup savedEntry;
    ActivitySuchen searchActivity;
    ListGroup favoritesEntry;
    MediaPlayer mediaPlayer;
    ListGroup favoritesGroup;
    Runnable dismissRunnable;
    File tempFile;
    boolean pendingFlag;
    ScreenSize screenSize;
    MediaItem currentImage;
    boolean idle;
    SyncOptions syncOptions;
    public boolean autoScroll;
    String lastQuery;
    public boolean refreshing;
    public boolean compactCards;
    public boolean searchRunning;
    public boolean showDates;
    FilterState filterState;
    public boolean showCounts;
    public boolean highContrast;
    boolean keepState;
    boolean pendingSave;
    boolean sizeLoaded;
    public boolean started;
    boolean canRestore;
    public String extraText;
    boolean pendingReload;
    boolean pendingDialog;
    BottomSheetDialog bottomDialog;
    public List items;
    String pendingTitle;
    ArrayList tageKeys;
    ArrayList jahreKeys;
    ArrayList linkKeys;
    ArrayList bookmarkKeys;
    public LinkAction linkAction;
    public boolean enabled;
    /**
     * While this is non-null, isSplitScreen() reports true; dismissPopup() clears it together with
     * activeDialog.
     */
    public EntryCardController cardController;
    /**
     * Dialog that isPopupShowing() checks and that dismissPopup() and closePopup() close.
     */
    public BottomSheetDialog activeDialog;
    public ListGroup activeEntry;
    public BottomSheetDialog popupDialog;
    public SettingsScreen settingsScreen;
    /**
     * Database used by the background tasks and by FilterState's constructor, so it must be
     * assigned before any of them run.
     */
    DiaryDatabase store;
    public Context appContext;
    public boolean dirty;
    ItemListAdapter dayAdapter;
    public String selectedLabel;
    ItemListAdapter yearAdapter;
    ItemListAdapter linkAdapter;
    public int versionCode;
    public String versionName;
    public String releaseDate;
    public boolean useCache;
    public int pageOffset;
    public boolean debugMode;
    public float aspectRatio;
    public boolean showLabels;
    public boolean showTitles;
    public boolean showSummary;
    public boolean showLinks;
    public int selectedIndex;
    public NamePair selection;
    int sortIndex;
    Document xmlDocument;
    NodeList yearNodes;
    NodeList linkNodes;
    NodeList dayNodes;
    NodeList imageListNodes;
    NodeList settingsNodes;
    NodeList favoriteNodes;
    boolean xmlLoaded;
    /**
     * Lookup caches, each created empty in the constructor.
     */
    HashMap jahreCache;
    HashMap tageCache;
    HashMap bookmarkCache;
    HashMap linkCache;
    HashMap errorCache;
    HashMap searchResultCache;
    HashMap searchCache;
    boolean firstRun;
    /**
     * Assigned in the constructor as raw types backed by the static compare helpers below.
     */
    Comparator fileComparator;
    Comparator descendingNameComparator;
    Comparator descendingIntComparator;
    Comparator nameComparator;
    Comparator positionComparator;
    Comparator fileNameComparator;
    Language language;
    String copiedMessage;
    String appName;
    public ScreenKind currentScreen;
    ArrayList pendingEntries;
    ArrayList searchKeys;
    ArrayList linkNames;
    ArrayList errorKeys;
    /**
     * pendingKeys, pendingChanges and activeVideos are allocated here rather than in the
     * constructor, so they already exist once the instance is created.
     */
    ArrayList<String> pendingKeys = new ArrayList<>();
    /**
     * Not allocated in this class; PageSearchTask adds titles to it, so it must be set before a
     * search runs.
     */
    ArrayList resultItems;
    ArrayList<PendingChange> pendingChanges = new ArrayList<>();
    ArrayList<PlaybackHolder> activeVideos = new ArrayList<>();
    ArrayList exportedItems;
    ArrayList extensions;
    String extensionFilter = "";
    String externalRoot;
    String pendingFilePath;
    String videoPath;
    String searchText;
    File exportFile;
    File xmlFile;
    int seekPosition;
    int mode;
    float density;
    ListView tageListView;
    ListView jahreListView;
    ListView linkListView;
    ListView bookmarkListView;
    ItemListAdapter extraList;
    View cardsView;
    GridMode gridMode;
    AlertDialog settingsDialog;
    ActivityVideo videoActivity;
    EntryActionListener pendingPicker;
    CloseListener parentListener;
    boolean tablet;
    boolean largeLayout;
    boolean mainHasFooter;
    boolean favoritesReversed;
    boolean favoritesChanged;
    boolean selectionActive;
    boolean pageLoading;
    boolean loading;

    boolean legacyFormat;
    boolean takePhotoRequested;
    boolean captureVideoPending;
    boolean deleteRequested;
    boolean saveRequested;

    boolean errorScreenOpen;
    boolean portrait;
    boolean skipClipboardPrefix;
    boolean hideCardTitle;
    boolean highlightActive;
    boolean alternateDates;
    boolean fileShortcut;
    boolean hasLoadErrors;
    boolean selectedFromDefaults;

    public enum GridMode {
        SquareGrid,
        LargeGrid,
        SquareImageGrid,
        LargeImageGrid
    }

    public enum ArticleMode {
        Standard,
        ArtikelEinzeln,
        ArtikelViele
    }

    public enum Language {
        Amerikanisch,
        Englisch,
        Deutsch
    }

    public enum LinkAction {
        Link,
        Map,
        Web,
        LinkBearbeiten,
        Nix
    }

    public enum MediaKind {
        Fotos,
        Videos,
        Audios,
        Dateien
    }

    public enum ScreenResolution {
        a1080,
        a1344,
        a1440,
        a1600
    }

    /**
     * A null tempFile is a no-op and any failure of delete() is swallowed; the field still refers
     * to the file afterwards.
     */
    public void deleteTempFile() {
        try {
            if (this.tempFile == null) {
                return;
            }
            this.tempFile.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the single instance on first use; get() forwards here.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Sorts file names in ascending order, ignoring case. Any exception, such as one from a null
     * argument, makes the pair compare as equal.
     */
    private static int compareFileNames(File file, File file2) {
        try {
            return file.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The arguments are swapped, so "b" sorts before "A" when case is ignored.
     */
    private static int compareNamesDescending(String str, String str2) {
        return str2.toLowerCase().compareTo(str.toLowerCase());
    }

    /**
     * The compareTo is swapped: comparing 3 with 5 returns 5.compareTo(3) > 0, so 5 is placed
     * first.
     */
    private static int compareIntsDescending(Integer num, Integer num2) {
        return num2.compareTo(num);
    }

    private static int compareNames(String str, String str2) {
        return str.toLowerCase().compareTo(str2.toLowerCase());
    }

    /**
     * Order follows position's own compareTo; a null position on the first item throws.
     */
    private static int compareByPosition(MediaItem item, MediaItem item2) {
        return item.position.compareTo(item2.position);
    }

    /**
     * Compares only the stripped paths, and with case, unlike the name comparators above.
     */
    private static int compareByFileName(MediaItem item, MediaItem item2) {
        return DiaryUtils.stripPath(item.path).compareTo(DiaryUtils.stripPath(item2.path));
    }

    /**
     * Reads through getInstance(), which is this same object; returns false when no dialog is set.
     */
    public boolean isPopupShowing() {
        return getInstance().activeDialog != null && getInstance().activeDialog.isShowing();
    }

    boolean isPlaying() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Expects activeDialog to be non-null, which closePopup() checks first. Clearing
     * cardController here also makes isSplitScreen() return false.
     */
    public void dismissPopup() {
        getInstance().activeDialog.dismiss();
        getInstance().activeDialog = null;
        getInstance().cardController = null;
    }

    public void closePopup() {
        if (isPopupShowing()) {
            dismissPopup();
        }
    }

    /**
     * Split mode depends only on whether a card controller is attached.
     */
    boolean isSplitScreen() {
        return cardController != null;
    }

    /**
     * Only five caches are replaced; errorCache and searchResultCache keep their entries.
     */
    public void reset() {
        this.jahreCache = new HashMap();
        this.tageCache = new HashMap();
        this.bookmarkCache = new HashMap();
        this.linkCache = new HashMap();
        this.searchCache = new HashMap();
    }

    /**
     * Sets the defaults first, then adjusts the language and texts from the default locale.
     */
    private AppState() {
        this.versionCode = 202439;
        this.versionName = "Version 2024.39";
        this.releaseDate = "27.4.1966";
        this.useCache = true;
        this.pageOffset = 0;
        this.debugMode = false;
        this.aspectRatio = 1.7777778f;
        this.showLabels = false;
        this.showTitles = true;
        this.showSummary = true;
        this.showLinks = true;
        this.selectedIndex = 0;
        this.selection = new NamePair();
        this.sortIndex = 0;
        this.xmlDocument = null;
        this.yearNodes = null;
        this.linkNodes = null;
        this.dayNodes = null;
        this.imageListNodes = null;
        this.settingsNodes = null;
        this.favoriteNodes = null;
        this.xmlLoaded = false;
        this.jahreCache = new HashMap();
        this.tageCache = new HashMap();
        this.bookmarkCache = new HashMap();
        this.linkCache = new HashMap();
        this.errorCache = new HashMap();
        this.searchResultCache = new HashMap();
        this.searchCache = new HashMap();
        this.firstRun = true;
        this.fileComparator = (Comparator<File>) (file, file2) -> compareFileNames(file, file2);
        this.descendingNameComparator = (Comparator<String>) (str, str2) -> compareNamesDescending(str, str2);
        this.descendingIntComparator = (Comparator<Integer>) (num, num2) -> compareIntsDescending(num, num2);
        this.nameComparator = (Comparator<String>) (str, str2) -> compareNames(str, str2);
        this.positionComparator = (Comparator<MediaItem>) (item, item2) -> compareByPosition(item, item2);
        this.fileNameComparator = (Comparator<MediaItem>) (item, item2) -> compareByFileName(item, item2);
        this.language = Language.Englisch;
        this.copiedMessage = "The content has been copied to the clipboard!";
        this.appName = "LifeBook";
        this.currentScreen = ScreenKind.Tage;
        this.pendingEntries = new ArrayList();
        this.searchKeys = new ArrayList();
        this.linkNames = new ArrayList();
        this.errorKeys = new ArrayList();
        // getDisplayLanguage() names the language in the default locale itself, so a German locale
        // yields "Deutsch". That check wins over the US country check, and any other locale keeps
        // Englisch.
        if (Locale.getDefault().getDisplayLanguage().equals("Deutsch")) {
            this.language = Language.Deutsch;
            this.copiedMessage = "Der Inhalt wurde in die Zwischenablage kopiert!";
        } else if (Locale.getDefault().getDisplayCountry().equals("United States")) {
            this.language = Language.Amerikanisch;
            this.releaseDate = "04/27/1966";
        }
    }
}
