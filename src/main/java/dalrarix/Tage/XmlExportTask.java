/*
 * In the background it builds an XML document with a LifeBook root, Quelle and Version elements
 * and the sections selected in backupOptions, always including favorites. It then writes the
 * document to the public Downloads folder as LifeBook- followed by a timestamp and .xml. Back on
 * the main thread it shows either the stored error as a toast or the counts from
 * backupOptions.summary with the folder and file name. A failure while building or while writing
 * is kept in error, and a write failure replaces an earlier build failure. doInBackground always
 * returns null, so the result message reads the counts from backupOptions.summary.
 */
package dalrarix.Tage;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

class XmlExportTask extends AsyncTask<ActivityMain, Void, Summary> {

    ActivityMain activity;
    private Exception error; // a failure of the export, shown instead of its summary

    protected Summary exportXml(ActivityMain... activities) {


        activity = activities[0];

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        DocumentBuilder db = null;

        try { db = dbf.newDocumentBuilder(); } catch (ParserConfigurationException e1) { e1.printStackTrace(); }

        Document doc = db.newDocument();

        Element eRoot = doc.createElement("LifeBook"); doc.appendChild(eRoot);

        // Starts a new, empty exportedItems list before any section is written.
        AppState.getInstance().exportedItems = new ArrayList<String>();

        try {

            Element anode = doc.createElement("Quelle");
            eRoot.appendChild(anode);
            Text atext = doc.createTextNode("Android"); anode.appendChild(atext);


            anode = doc.createElement("Version");
            eRoot.appendChild(anode);
            atext = doc.createTextNode(String.valueOf(AppState.getInstance().versionCode)); anode.appendChild(atext);


            if (activity.backupOptions.exportDays) { AppState.getInstance().store.writeDays(doc, eRoot, activity.backupOptions); }

            if (activity.backupOptions.exportYears) { AppState.getInstance().store.writeYears(doc, eRoot,activity.backupOptions); }

            if (activity.backupOptions.exportLinks) { AppState.getInstance().store.writeLinks(doc, eRoot,activity.backupOptions); }

            if (activity.backupOptions.exportBookmarks) { AppState.getInstance().store.writeBookmarks(doc, eRoot,activity.backupOptions); }


            AppState.getInstance().store.writeFavorites(doc, eRoot,activity.backupOptions); // wird immer exportiert

            if (activity.backupOptions.exportSettings) AppState.getInstance().store.writeSettings(doc, eRoot);
        } catch (Exception e) {
            error = e;
        }


        // The pattern gives a two-digit year, month, day, a dash and a 24-hour time to the second.
        // Exports started in the same second get the same name.
        try { String timestamp = new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());

            String pathName = Environment.DIRECTORY_DOWNLOADS;
            File path = Environment.getExternalStoragePublicDirectory(pathName);

            File baseDirectory = new File(path, "");

            // baseDirectory names the same folder as path, and the file name is appended to its
            // path string.
            AppState.getInstance().exportFile = new File(baseDirectory + "/LifeBook-" + timestamp + ".xml");

            // A Transformer with default settings writes the whole DOM into the export file.
            Transformer t = TransformerFactory.newInstance().newTransformer(); t.transform(new DOMSource(doc), new StreamResult(AppState.getInstance().exportFile));
        } catch (Exception e) { error = e; } return null;

    }

    protected void showResult(Summary result) {

        super.onPostExecute(result);
        // On failure it returns before reading exportFile, which may not have been set.
        if (error != null) { DiaryUtils.showErrorToast(error.toString(), activity); return; }

        // The folder is shown with rootPath removed from the parent path.
        String exportFolder = AppState.getInstance().exportFile.getParent().replace(AppState.getInstance().rootPath, "");

        String message = activity.backupOptions.summary.dayCount + " " + activity.getString(2131689569) + ",</br>"

        + activity.backupOptions.summary.yearCount + " " + activity.getString(2131689527) + ",</br>" + activity.backupOptions.summary.linkCount + " " + activity.getString(2131689536) + ",</br>" + activity.backupOptions.summary.favoriteCount + " " + activity.getString(2131689513) + "</br></br>" + activity.getString(2131689511) + "</br></br>" + '/' + exportFolder + '/' + "</br>" + AppState.getInstance().exportFile.getName();

        activity.showExportResult(message);

    }

    @Override
    protected Summary doInBackground(ActivityMain... activities) {

        return exportXml(activities); }

    @Override
    protected void onPostExecute(Summary result) {

        showResult(result); }

}
