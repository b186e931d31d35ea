/*
 * Parses AppState's xmlFile into AppState.xmlDocument on a background thread, then calls
 * loadXmlSettings on the UI thread whether parsing succeeded or not.
 */
package dalrarix.Tage;

import android.os.AsyncTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

class XmlLoadTask extends AsyncTask<ActivityMain, Integer, Integer> {

    ActivityMain activity;

    protected Integer parseXml(ActivityMain... params) {

        activity = params[0];

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;

        // keep the parser from loading external entities where it supports that
        try {
            // A parser that rejects these features throws, and the exception is ignored so parsing
            // still goes ahead.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            activity.showXmlError();
        }

        // If builder creation failed, db is null and this call throws. That error and any parse
        // error are reported through showXmlError, leaving xmlDocument unchanged.
        try {
            AppState.getInstance().xmlDocument = db.parse(AppState.getInstance().xmlFile);
        } catch (Exception e) {
            activity.showXmlError();
        }

        // The result is 1 in every case.
        return 1;
    }

    protected void finishParse(Integer response) {
        super.onPostExecute(response);
        activity.loadXmlSettings();
    }

    @Override
    protected Integer doInBackground(ActivityMain... params) {
        return parseXml(params);
    }

    @Override
    protected void onPostExecute(Integer response) {
        finishParse(response);
    }
}
