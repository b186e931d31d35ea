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
  public String linkName;
  public String linkAlias;
  public EntryActionListener host;
  public String title;
  public String subtitle;
  public ScreenKind groupType;
  public String text;
  public String plainText;
  public ViewMode viewMode = ViewMode.System;
  public SelectionMode colorMode = SelectionMode.System;

  public DateParts dateParts;

  public Long timestamp;

  public Integer wordCount; public boolean selected ;

  public String dateText;

  public Long dayValue;

  public Integer yearValue;

  public boolean reverse;
  public boolean sorted;
  public boolean loaded;

  public boolean visible;
  public boolean truncated;

  public boolean collapsed;

  public Activity activity; public static String highlightStart="<span style='background-color:#5A7387; color:#FFFFFF;'>"; public static String highlightEnd="</span>";
  RecyclerView recyclerView;

  RelativeLayout container;
  List primaryItems = new ArrayList<>();

  List secondaryItems = new ArrayList<>();

  List items;


  ListGroup(EntryActionListener host) {


    this.host=host;

    bindActivity();

    this.items=new ArrayList<>();
    this.primaryItems=new ArrayList<>();
    this.secondaryItems=new ArrayList<>();

    viewMode=ViewMode.System;

    text=""; plainText=""; wordCount=0;

  }

  private void bindActivity() {


    activity = (host instanceof EntryCardController) ? ((EntryCardController) host).activity : (Activity) host;

  }


  private void truncateText(){

    text = text.replaceAll(highlightStart,"");

    text = text.replaceAll(highlightEnd,"");

    int length = AppState.getInstance().largeScreen ? 580 : 490;

    int lengthWithImage= AppState.getInstance().largeScreen ? 760 : 620;

    length = (getCombined().size() > 0) ? length : lengthWithImage;

    if (text.replace("\n", "").length() > length) { text = text.substring(0, length) + "<b><font color='#5A7387'>" + AppState.getInstance().context.getResources().getString(2131689819) + "</font></b>";

      truncated = true; }

    wordCount = plainText.split("\\s").length + plainText.split("\\n").length * 9; }

  private static String textOf(Item item){ return item.alias; }

  ListGroup copyFor(EntryActionListener host) {


    ListGroup src = this;

    ListGroup result = null;

    switch (src.groupType) {



      case Tage:
        result = new ListGroup(host, src.dayValue, src.plainText,

                src.primaryItems, src.items, src.secondaryItems, (boolean) src.reverse, src.viewMode, src.colorMode, src.timestamp); break;

      case Jahre:

        result = new ListGroup(host, src.yearValue, src.plainText, src.primaryItems, src.items, src.secondaryItems, src.reverse, src.viewMode, src.colorMode, src.timestamp); break;


      case Favoriten:

        result=this;

        break;

      case Links: result = new ListGroup(host, src.linkName, src.plainText, src.linkAlias, src.primaryItems, src.items, src.secondaryItems, (boolean) src.reverse, src.viewMode, src.colorMode, src.timestamp); break; } return result;

  }

  public void highlightTerms(ArrayList terms, boolean wholeWords) {


    clearHighlights(); String pattern; Matcher m; Pattern p;

    Iterator<String> iterator = terms.iterator();

    while (iterator.hasNext()) {

      String term = iterator.next();

      p = Pattern.compile("((?i)" + term + ")");

      m = p.matcher(plainText);

      while (m.find()){

        if (wholeWords) pattern = "\\b" + m.group(0) + "\\b";

        else pattern = m.group(0);

        if (plainText.indexOf(highlightStart) < 0){

          plainText = plainText.replaceAll(pattern, highlightStart + m.group(0) + highlightEnd); } } } }

  String buildPreview(){

    AppSettings settings = AppState.getInstance().settings;

    try { text = text.replaceAll(highlightStart,"");

      text = text.replaceAll(highlightEnd, "");

      double length = (AppState.getInstance().largeScreen)?18* settings.scale:9* settings.scale;
      double lengthWithImage = (AppState.getInstance().largeScreen)?40* settings.scale:19* settings.scale;

      length = (getCombined().size() > 0)?this.items.size()<=0? length:length *0.88:this.items.size()<=0? lengthWithImage:lengthWithImage*0.86;

      if (text.replace("\n", "").length() > (int) length) { text = text.substring(0, (int) length) + "<b><font color='#5A7387'>" + AppState.getInstance().context.getResources().getString(2131689819) + "</font></b>";

        truncated = true; }

      return text;

    } catch (Exception e) {

      DiaryUtils.showMessageDialog(AppState.getInstance().currentActivity,e.getMessage().toString()); return plainText;
    } }

  String getBreakText(){

    return plainText.replace("\n","&lt;/br&gt;").replace("\r","&lt;/br&gt;");

  }

  ArrayList sortedItems(){

    ArrayList items = new ArrayList(); Comparator comparator = Comparator.comparing(item->textOf((Item)item));

    List linkItems = new ArrayList(); List imageItems = new ArrayList(); List bookmarkItems = new ArrayList(); List mapItems = new ArrayList(); List chartItems = new ArrayList();

    List tagItems = new ArrayList(); List yearItems = new ArrayList();

    for (Item item : (List<Item>) this.items) {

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

  ArrayList itemsForFilter(){

    ArrayList items = new ArrayList();

    SyncOptions options = AppState.getInstance().syncOptions;

    for (Item item : (List<Item>) this.items) { if (options.showImages && item.kind.equals("A")) items.add(item); if (options.showBookmarks && item.kind.equals("B")) items.add(item); }

    return items;
  }

  public List getCombined(){

    List combined = new ArrayList();

    combined.addAll(primaryItems);

    combined.addAll(secondaryItems);

    combined.sort(AppState.getInstance().keyComparator);

    return combined; }

  String clearHighlights(){ plainText = plainText.replaceAll(highlightStart,""); return plainText=plainText.replaceAll(highlightEnd,""); }
  String getPrefix(){ switch (groupType){ case Tage: return "T-";

    case Jahre: return "J-";

    case Links: return "L-";} return ""; } String getTitle(){


    switch (groupType) {

      case Tage: return "T-" + dayValue;

      case Jahre: return "J-" + yearValue;

      case Links: return "L-" + linkName;

      case Favoriten: return AppState.getInstance().context.getString(2131689658);

    } return "ERRARE"; } String getLabel(){ switch (groupType) {

    case Tage: return dayValue.toString();

    case Jahre: return yearValue.toString();

    case Links: return linkName;

    case Favoriten: return AppState.getInstance().context.getString(2131689658); } return ""; } public String getSnippet() {


    int totalLength = plainText.length(); int tagsAt = plainText.indexOf("<span style="); int startAt = tagsAt - 220; startAt = (startAt < 0) ? 0 : startAt;

    int endAt = 440; String tailText = "...";

    if (startAt + 440 > totalLength)
    {

     endAt = totalLength - startAt - 1; tailText = "";

    }

    String snippetText, leaderText;

    try { leaderText = (startAt != 0) ? "..." : "";

     snippetText = leaderText + plainText.substring(startAt, startAt + endAt) + tailText;

    }

    catch (Exception e) { snippetText = e.getMessage(); }

    return snippetText; }

  ListGroup(EntryActionListener host, int yearValue, String text, List primaryItems, List items, List secondaryItems, boolean reverse, ViewMode viewMode, SelectionMode colorMode, Long timestamp) {

    this.host=host;

    bindActivity();

    title = String.format("%04d", yearValue); this.subtitle = title;

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.items = items;

    groupType=ScreenKind.Jahre;

    this.yearValue = yearValue;

    this.reverse = reverse;

    this.viewMode=viewMode;

    this.colorMode=colorMode;

    this.timestamp=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    this.text=text; plainText=text ; truncateText(); } ListGroup(EntryActionListener host, long dayValue, String text, List primaryItems, List items, List secondaryItems, boolean reverse, ViewMode viewMode, SelectionMode colorMode, Long timestamp) {

    this.host=host;

    bindActivity();

    this.dayValue = dayValue;

    this.reverse = reverse;

    dateParts = new DateParts(dayValue);

    this.title = DiaryUtils.formatLongDate(this.dayValue); this.subtitle = DiaryUtils.formatDateAlt(this.dateParts.year, this.dateParts.month, this.dateParts.day);

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.items = items;

    groupType= ScreenKind.Tage; this.viewMode=viewMode; this.colorMode=colorMode; this.timestamp=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    this.text=text; plainText=text; truncateText(); } ListGroup(EntryActionListener host, String linkName, String text, String linkAlias, List primaryItems, List items, List secondaryItems, boolean reverse, ViewMode viewMode, SelectionMode colorMode, Long timestamp) {

    this.host=host;

    bindActivity();

    displayName = (linkAlias != null && !linkName.equals(linkAlias))?linkName + " (" + linkAlias + ")":linkName;

    this.linkName=linkName; this.linkAlias=linkAlias;

    this.title=linkName; this.subtitle=linkName;

    this.primaryItems = primaryItems;

    this.secondaryItems = secondaryItems;

    this.items = items;

    groupType=ScreenKind.Links;

    this.reverse=reverse;

    this.viewMode=viewMode;

    this.colorMode=colorMode;

    this.timestamp=timestamp;

    dateText = DiaryUtils.formatDateTime(timestamp);

    this.text=text; plainText=text; truncateText(); }





}
