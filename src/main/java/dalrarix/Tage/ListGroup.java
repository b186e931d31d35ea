/*
 * Holds one card's data for a day (Tage), a year (Jahre), a named link (Links) or favorites: the
 * text, the linked Items and two MediaItem lists. Each full constructor stores the fields,
 * resolves the owning Activity from the host and shortens shortText for the preview; the
 * one-argument constructor makes an empty group. copyFor rebuilds a group for another host
 * according to groupType. Search highlighting wraps matches in the static span markers inside
 * text, and clearHighlights and the preview methods strip them again. getPrefix, getTitle and
 * getLabel derive keys and labels from groupType.
 */
package dalrarix.Tage;

import android.app.Activity;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callbacks.EntryActionListener;
import callbacks.SyncOptions;

public class ListGroup {

  public String label;
  public String displayName;
  public String link;
  public String linkAlias;
  public EntryActionListener host;
  public String title;
  public String subtitle;
  public ScreenKind groupType;
  public String shortText;
  public String text;
  public ViewMode viewMode = ViewMode.System;
  public SelectionMode selectionMode = SelectionMode.System;

  public DateParts dateParts;

  public Long modified;

  public Integer wordCount; public boolean selected ;

  public String dateText;

  public Long date;

  public Integer year;

  public boolean bookmarked;
  public boolean sorted;
  public boolean loaded;

  public boolean isFirst;
  public boolean truncated;

  public boolean collapsed;
  public boolean deleted;

  /**
   * The markers are used as literal text and as replaceAll patterns. They contain no regex
   * metacharacters, so the patterns match them literally.
   */
  public Activity activity; public static String highlightStart="<span style='background-color:#5A7387; color:#FFFFFF;'>"; public static String highlightEnd="</span>";
  RecyclerView galleryView;

  RelativeLayout pagerContainer;
  /**
   * The full constructors replace these lists with the caller's list references, so a group and
   * its copy share the same lists.
   */
  List<MediaItem> primaryItems = new ArrayList<>();

  List<MediaItem> secondaryItems = new ArrayList<>();

  List<Item> links;


  ListGroup(EntryActionListener host) {


    this.host=host;

    bindActivity();

    this.links=new ArrayList<>();
    this.primaryItems=new ArrayList<>();
    this.secondaryItems=new ArrayList<>();

    viewMode=ViewMode.System;

    shortText=""; text=""; wordCount=0;

  }

  private void bindActivity() {


    // Any host that is not an EntryCardController must itself be an Activity, or the cast throws
    // ClassCastException.
    activity = (host instanceof EntryCardController) ? ((EntryCardController) host).activity : (Activity) host;

  }


  private void truncateText(){

    shortText = shortText.replaceAll(highlightStart,"");

    shortText = shortText.replaceAll(highlightEnd,"");

    int length = AppState.getInstance().largeLayout ? 580 : 490;

    int lengthWithoutMedia= AppState.getInstance().largeLayout ? 760 : 620;

    // Cards with media get the shorter limit: 580 or 490 characters, against 760 or 620 without
    // media, depending on largeLayout.
    length = (getCombined().size() > 0) ? length : lengthWithoutMedia;

    // The check ignores newlines but the cut counts them, so text with many line breaks keeps
    // fewer visible characters.
    if (shortText.replace("\n", "").length() > length) { shortText = shortText.substring(0, length) + "<b><font color='#5A7387'>" + AppState.getInstance().appContext.getResources().getString(2131689819) + "</font></b>";

      truncated = true; }

    // Gives a rough count that adds 9 for each line. For "a b\nc" that is 3 tokens plus 2 lines
    // times 9, which makes 21.
    wordCount = text.split("\\s").length + text.split("\\n").length * 9; }

  /**
   * The caption is the sort key used by sortedItems.
   */
  private static String textOf(Item item){ return item.caption; }

  ListGroup copyFor(EntryActionListener host) {


    ListGroup src = this;

    ListGroup result = null;

    // Favoriten returns this same object with its old host. Any groupType not listed here, such as
    // Lesezeichen, yields null. The other cases run truncateText again on the full text.
    switch (src.groupType) {



      case Tage:
        result = new ListGroup(host, src.date, src.text,

                src.primaryItems, src.links, src.secondaryItems, src.bookmarked, src.viewMode, src.selectionMode, src.modified); break;

      case Jahre:

        result = new ListGroup(host, src.year, src.text, src.primaryItems, src.links, src.secondaryItems, src.bookmarked, src.viewMode, src.selectionMode, src.modified); break;


      case Favoriten:

        result=this;

        break;

      case Links: result = new ListGroup(host, src.link, src.text, src.linkAlias, src.primaryItems, src.links, src.secondaryItems, src.bookmarked, src.viewMode, src.selectionMode, src.modified); break; } return result;

  }

  /**
   * Clears earlier highlights, then finds each term case-insensitively and wraps every occurrence
   * of each spelling found. For the term "tag" in "Tag and tag", both "Tag" and "tag" are wrapped.
   * The elements of terms are read as Strings.
   */
  public void highlightTerms(ArrayList terms, boolean wholeWords) {


    clearHighlights(); String pattern; Matcher m; Pattern p;

    Iterator<String> iterator = terms.iterator();

    while (iterator.hasNext()) {

      String term = iterator.next();

      p = Pattern.compile("((?i)" + Pattern.quote(term) + ")");

      m = p.matcher(text);

      while (m.find()){

        if (wholeWords) pattern = "\\b" + Pattern.quote(m.group(0)) + "\\b";

        else pattern = Pattern.quote(m.group(0));

        // After the first replacement, every occurrence of that spelling is already wrapped, so
        // later matches of the same spelling are skipped rather than wrapped twice.
        if (text.indexOf(highlightStart + m.group(0) + highlightEnd) < 0){

          text = text.replaceAll(pattern, Matcher.quoteReplacement(highlightStart + m.group(0) + highlightEnd)); } } } }

  String cardText(){

    AppSettings settings = AppState.getInstance().settings;

    try { shortText = shortText.replaceAll(highlightStart,"");

      shortText = shortText.replaceAll(highlightEnd, "");

      // The limit scales with settings.scale and shrinks when links exist. For example,
      // largeLayout with scale 10, media and links gives 18 × 10 × 0.88 = 158 characters.
      double length = (AppState.getInstance().largeLayout)?18* settings.scale:9* settings.scale;
      double lengthWithoutMedia = (AppState.getInstance().largeLayout)?40* settings.scale:19* settings.scale;

      length = (getCombined().size() > 0)?this.links.size()<=0? length:length *0.88:this.links.size()<=0? lengthWithoutMedia:lengthWithoutMedia*0.86;

      if (shortText.replace("\n", "").length() > (int) length) { shortText = shortText.substring(0, (int) length) + "<b><font color='#5A7387'>" + AppState.getInstance().appContext.getResources().getString(2131689819) + "</font></b>";

        truncated = true; }

      return shortText;

    } catch (Exception e) {

      // On any failure the full text is returned and a dialog shows the exception message.
      DiaryUtils.showMessageDialog(AppState.getInstance().currentActivity,e.getMessage().toString()); return text;
    } }

  String getBreakText(){

    // Each \n and each \r is replaced separately, so a \r\n pair becomes two escaped breaks.
    return text.replace("\n","&lt;/br&gt;").replace("\r","&lt;/br&gt;");

  }

  /**
   * Groups the links by kind, sorts each group by caption and joins them in the order L, T, J, M,
   * W, A, B. Items of any other kind are left out.
   */
  ArrayList sortedItems(){

    ArrayList items = new ArrayList(); Comparator comparator = Comparator.comparing(item->textOf((Item)item));

    List linkItems = new ArrayList(); List imageItems = new ArrayList(); List bookmarkItems = new ArrayList(); List mapItems = new ArrayList(); List chartItems = new ArrayList();

    List tagItems = new ArrayList(); List yearItems = new ArrayList();

    for (Item item : this.links) {

      if (item.kind.equals("T")) tagItems.add(item);

      if (item.kind.equals("J")) yearItems.add(item);

      if (item.kind.equals("L")) linkItems.add(item);

      if (item.kind.equals("A")) imageItems.add(item);

      if (item.kind.equals("B")) bookmarkItems.add(item);

      if (item.kind.equals("M")) mapItems.add(item);

      if (item.kind.equals("W")) chartItems.add(item); }

    linkItems.sort(comparator); imageItems.sort(comparator); bookmarkItems.sort(comparator); mapItems.sort(comparator); chartItems.sort(comparator);

    tagItems.sort(comparator); yearItems.sort(comparator);

    items.addAll(linkItems); items.addAll(tagItems); items.addAll(yearItems); items.addAll(mapItems); items.addAll(chartItems); items.addAll(imageItems); items.addAll(bookmarkItems); return items;
  }

  ArrayList<Item> itemsForFilter(){

    ArrayList items = new ArrayList();

    SyncOptions options = AppState.getInstance().syncOptions;

    // Keeps A items when checkAudio is set and B items when checkFiles is set. No other kinds are
    // kept.
    for (Item item : this.links) { if (options.checkAudio && item.kind.equals("A")) items.add(item); if (options.checkFiles && item.kind.equals("B")) items.add(item); }

    return items;
  }

  public List<MediaItem> getCombined(){

    List combined = new ArrayList();

    combined.addAll(primaryItems);

    combined.addAll(secondaryItems);

    // Sorting the new list leaves the order of primaryItems and secondaryItems unchanged.
    combined.sort(AppState.getInstance().positionComparator);

    return combined; }

  public List mediaItems(){ return getCombined(); }

  String clearHighlights(){ text = text.replaceAll(highlightStart,""); return text=text.replaceAll(highlightEnd,""); }
  /**
   * Favoriten and any kind not listed get the empty prefix.
   */
  String getPrefix(){ switch (groupType){ case Tage: return "T-";

    case Jahre: return "J-";

    case Links: return "L-";} return ""; } String getTitle(){


    switch (groupType) {

      case Tage: return "T-" + date;

      case Jahre: return "J-" + year;

      case Links: return "L-" + link;

      case Favoriten: return AppState.getInstance().appContext.getString(2131689658);

    } return "ERRARE"; } String getLabel(){ switch (groupType) {

    case Tage: return date.toString();

    case Jahre: return year.toString();

    case Links: return link;

    case Favoriten: return AppState.getInstance().appContext.getString(2131689658); } return ""; } public String highlightedText() {


    // Takes a window of up to 440 characters that starts 220 before the first highlight. With no
    // highlight, indexOf gives -1 and the window starts at 0. For a text of 1000 characters with
    // its first span at 500, the window is 280 to 720, with "..." added on both sides.
    int totalLength = text.length(); int tagsAt = text.indexOf("<span style="); int startAt = tagsAt - 220; startAt = (startAt < 0) ? 0 : startAt;

    int endAt = 440; String tailText = "...";

    if (startAt + 440 > totalLength)
    {

     // When the window would pass the end, it is cut at the end and no trailing "..." is added.
     endAt = totalLength - startAt; tailText = "";

    }

    String snippetText, leaderText;

    try { leaderText = (startAt != 0) ? "..." : "";

     snippetText = leaderText + text.substring(startAt, startAt + endAt) + tailText;

    }

    catch (Exception e) { snippetText = e.getMessage(); }

    return snippetText; }

  ListGroup(EntryActionListener host, int yearValue, String text, List primaryItems, List items, List secondaryItems, boolean bookmarked, ViewMode viewMode, SelectionMode selectionMode, Long timestamp) {

    this.host=host;

    bindActivity();

    // Pads the year to four digits, so 987 becomes "0987".
    title = String.format("%04d", yearValue); this.subtitle = title;

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.links = items;

    groupType=ScreenKind.Jahre;

    this.year = yearValue;

    this.bookmarked = bookmarked;

    this.viewMode=viewMode;

    this.selectionMode=selectionMode;

    this.modified=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    // shortText and text both start as the full text, and then only shortText is cut. truncateText
    // reads getCombined, so the media lists must be assigned before this call.
    this.shortText=text; this.text=text ; truncateText(); } ListGroup(EntryActionListener host, long dayValue, String text, List primaryItems, List items, List secondaryItems, boolean bookmarked, ViewMode viewMode, SelectionMode selectionMode, Long timestamp) {

    this.host=host;

    bindActivity();

    this.date = dayValue;

    this.bookmarked = bookmarked;

    // DateParts splits the day value into the year, month and day used by the subtitle.
    dateParts = new DateParts(dayValue);

    this.title = DiaryUtils.formatLongDate(this.date); this.subtitle = DiaryUtils.formatDateAlt(this.dateParts.year, this.dateParts.month, this.dateParts.day);

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.links = items;

    groupType= ScreenKind.Tage; this.viewMode=viewMode; this.selectionMode=selectionMode; this.modified=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    this.shortText=text; this.text=text; truncateText(); } ListGroup(EntryActionListener host, String linkName, String text, String linkAlias, List primaryItems, List items, List secondaryItems, boolean bookmarked, ViewMode viewMode, SelectionMode selectionMode, Long timestamp) {

    this.host=host;

    bindActivity();

    // The alias is shown only when it is non-null and differs from the name, as in "Rome (Roma)".
    displayName = (linkAlias != null && !linkName.equals(linkAlias))?linkName + " (" + linkAlias + ")":linkName;

    this.link=linkName; this.linkAlias=linkAlias;

    this.title=linkName; this.subtitle=linkName;

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.links = items;

    groupType=ScreenKind.Links;

    this.bookmarked=bookmarked;

    this.viewMode=viewMode;

    this.selectionMode=selectionMode;

    this.modified=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    this.shortText=text; this.text=text; truncateText(); }





}
