/*
 * Fetches the list of recovery files for this device from the file host's JSON search API on a
 * background thread and hands it to the listener. doInBackground builds the query from the device
 * name and reads the whole response. parseData turns each entry of search_result into a
 * DownloadItem added to data. onPostExecute passes data and any error text on unless the task was
 * cancelled; after a parse failure, data still holds the entries read before it.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnenor.bkrestore.data.DownloadItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecoveriesListAsync extends AsyncTask<Void, String, Boolean> {

    public interface DownloadListener {
        public void onDownload(List<DownloadItem> data, String error);
    }

    private String error;
    public boolean isRunning;
    private DownloadListener listener;
    private List<DownloadItem> data;

    public DownloadRecoveriesListAsync(DownloadListener l) {
        listener = l;
        data = new ArrayList<DownloadItem>();
    }

    /** The file host: goo.im, unless the setting bkrestore.goo.im (a system property) names another. */
    public static String host() {
        return System.getProperty("bkrestore.goo.im", "goo.im");
    }

    private String getDevice() {
        // Example: a Build.DEVICE of GT-I9300 gives i9300.
        String device_suffix = Build.DEVICE.toLowerCase().replace("gt-", "");
        return device_suffix;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        isRunning = true;
        StringBuilder sb = new StringBuilder();
        try {
            // The query is the word recovery, an encoded space and the device suffix.
            URL url = new URL("http://" + host() + "/json2&action=search&query=recovery%20" + getDevice());
            URLConnection connection = url.openConnection();
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "iso-8859-1"), 8);

            String line = null;
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            Log.d("zzz", sb.toString());
            return parseData(sb.toString());
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
            return false;
        }
    }

    private boolean parseData(String page) {
        try {
            JSONObject obj = new JSONObject(page);
            // A missing search_result key throws JSONException, which is reported as the error.
            JSONArray array = obj.getJSONArray("search_result");
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                String name = obj.getString("filename").toLowerCase();
                if (name.endsWith(".img") || name.endsWith(".blob")) {
                    if (name.contains("boot") || name.contains(getDevice())) {
                    }
                }
                // Every result is kept. Each one needs filename, md5, short_url and folder; if any
                // is missing, parsing ends with an error, and the items added before it stay in
                // data.
                DownloadItem itm = new DownloadItem();
                itm.name = obj.getString("filename");
                itm.md5 = obj.getString("md5");
                itm.url = obj.getString("short_url");
                itm.folder = obj.getString("folder");
                data.add(itm);

                Log.d("zzz", obj.getString("filename"));
            }
            return true;
        } catch (JSONException e) {
            error = e.getLocalizedMessage();
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        isRunning = false;
        if (!isCancelled()) {
            listener.onDownload(data, error);
        }
    }

}
