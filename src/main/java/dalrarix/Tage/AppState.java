package dalrarix.Tage;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import callbacks.SyncOptions;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class AppState {
    private static AppState instance;
    static AppState get() { return getInstance(); }
    public static ScreenResolution screenResolution;
    public String rootPath;
    ItemListAdapter bookmarkAdapter;
    public String rootName;
    ItemListAdapter entryAdapter;
    public AppSettings settings;
    ItemListAdapter searchAdapter;
    ItemListAdapter favoriteAdapter;
    public String selectedPath;
    ListView dayList;
    public ArrayList selectedFiles;
    ListView yearList;
    public ArrayList selectedImages;
    ListView linkList;
    public MediaKind mediaKind;
    ListView bookmarkList;
    public File cacheFile;
    ListView searchList;
    ActivityPopup popupActivity;
    ListView favoriteList;
    ActivityMain mainActivity;
    ImageView previewImage;
    ActivityFehler errorActivity;
    GridView pictureGrid;
    Activity currentActivity;
    ListGroup selectedEntry;
    ActivitySuchen searchActivity;
    ListGroup lastEntry;
    MediaPlayer mediaPlayer;
    ListGroup currentEntry;
    Runnable pendingRunnable;
    ArrayList pendingItems;
    File tempFile;
    boolean pendingFlag;
    ScreenSize screenSize;
    MediaItem mediaItem;
    boolean active;
    SyncOptions syncOptions;
    public boolean autoScroll;
    String lastQuery;
    public boolean busy;
    public boolean compactMode;
    public boolean searchRunning;
    public boolean showDates;
    FilterState filterState;
    public boolean showCounts;
    public boolean highContrast;
    boolean keepOpen;
    boolean pendingSave;
    boolean sizeLoaded;
    public boolean started;
    boolean pendingSync;
    public String extraText;
    boolean pendingReload;
    boolean pendingDialog;
    File pendingFile;
    BottomSheetDialog bottomDialog;
    public List items;
    String pendingTitle;
    ArrayList pendingDays;
    ArrayList pendingYears;
    ArrayList pendingLinks;
    ArrayList pendingImages;
    public LinkAction linkAction;
    public boolean enabled;
    public EntryCardController entryCardController;
    public BottomSheetDialog dialog;
    public ListGroup activeEntry;
    public BottomSheetDialog menuDialog;
    public SettingsScreen settingsScreen;
    DiaryDatabase database;
    public Context context;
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
    Document document;
    NodeList yearNodes;
    NodeList linkNodes;
    NodeList dayNodes;
    NodeList imageNodes;
    NodeList bookmarkNodes;
    NodeList favoriteNodes;
    boolean xmlLoaded;
    HashMap yearMap;
    HashMap dayMap;
    HashMap linkMap;
    HashMap imageMap;
    HashMap bookmarkMap;
    HashMap favoriteMap;
    HashMap keyMap;
    boolean firstRun;
    Comparator fileComparator;
    Comparator descendingNameComparator;
    Comparator descendingIntComparator;
    Comparator nameComparator;
    Comparator keyComparator;
    Comparator titleComparator;
    Language language;
    String copiedMessage;
    String appName;
    public ScreenKind currentScreen;
    ArrayList pendingEntries;
    ArrayList pendingNotes;
    ArrayList linkNames;
    ArrayList tagList;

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

    public void deleteTempFile() {
        try {
            if (this.tempFile == null) {
                return;
            }
            this.tempFile.delete();
        } catch (Exception e) {
        }
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    private static int compareFileNames(File str, File str2) {
        try {
            return str.getName().toLowerCase().compareTo(str2.getName().toLowerCase());
        } catch (Exception e) {
            return 0;
        }
    }

    private static int compareNamesDescending(String str, String str2) {
        return str2.toLowerCase().compareTo(str.toLowerCase());
    }

    private static int compareIntsDescending(Integer num, Integer num2) {
        return num2.compareTo(num);
    }

    private static int compareNames(String str, String str2) {
        return str.toLowerCase().compareTo(str2.toLowerCase());
    }

    private static int compareByPosition(MediaItem ymlItem, MediaItem ymlItem2) {
        return ymlItem.position.compareTo(ymlItem2.position);
    }

    private static int compareByFileName(MediaItem ymlItem, MediaItem ymlItem2) {
        return DiaryUtils.stripPath(ymlItem.path).compareTo(DiaryUtils.stripPath(ymlItem2.path));
    }

    public boolean isPopupShowing() {
        return getInstance().dialog != null && getInstance().dialog.isShowing();
    }

    boolean isPlaying() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void dismissPopup() {
        getInstance().dialog.dismiss();
        getInstance().dialog = null;
        getInstance().entryCardController = null;
    }

    public void resetMaps() {
        this.yearMap = new HashMap();
        this.dayMap = new HashMap();
        this.linkMap = new HashMap();
        this.imageMap = new HashMap();
        this.keyMap = new HashMap();
    }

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
        this.document = null;
        this.yearNodes = null;
        this.linkNodes = null;
        this.dayNodes = null;
        this.imageNodes = null;
        this.bookmarkNodes = null;
        this.favoriteNodes = null;
        this.xmlLoaded = false;
        this.yearMap = new HashMap();
        this.dayMap = new HashMap();
        this.linkMap = new HashMap();
        this.imageMap = new HashMap();
        this.bookmarkMap = new HashMap();
        this.favoriteMap = new HashMap();
        this.keyMap = new HashMap();
        this.firstRun = true;
        this.fileComparator = (Comparator<File>) (file, file2) -> compareFileNames(file, file2);
        this.descendingNameComparator = (Comparator<String>) (str, str2) -> compareNamesDescending(str, str2);
        this.descendingIntComparator = (Comparator<Integer>) (num, num2) -> compareIntsDescending(num, num2);
        this.nameComparator = (Comparator<String>) (str, str2) -> compareNames(str, str2);
        this.keyComparator = (Comparator<MediaItem>) (item, item2) -> compareByPosition(item, item2);
        this.titleComparator = (Comparator<MediaItem>) (item, item2) -> compareByFileName(item, item2);
        this.language = Language.Englisch;
        this.copiedMessage = "The content has been copied to the clipboard!";
        this.appName = "LifeBook";
        this.currentScreen = ScreenKind.Tage;
        this.pendingEntries = new ArrayList();
        this.pendingNotes = new ArrayList();
        this.linkNames = new ArrayList();
        this.tagList = new ArrayList();
        if (Locale.getDefault().getDisplayLanguage().equals("Deutsch")) {
            this.language = Language.Deutsch;
            this.copiedMessage = "Der Inhalt wurde in die Zwischenablage kopiert!";
        } else if (Locale.getDefault().getDisplayCountry().equals("United States")) {
            this.language = Language.Amerikanisch;
            this.releaseDate = "04/27/1966";
        }
    }
}
