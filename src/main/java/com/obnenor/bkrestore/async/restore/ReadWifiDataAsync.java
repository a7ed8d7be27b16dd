/*
 * Reads saved WiFi networks from the wpa_supplicant.conf in a backup. ListDataHelper lists the
 * matching entries, and the first one is extracted and split into one WifiAccessPoint per network
 * block. The result or error text reaches the listener from onPostExecute on the UI thread.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.type.WifiAccessPoint;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;
import com.obnenor.bkrestore.ext.helper.ListDataHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadWifiDataAsync extends AsyncTask<Void, String, Boolean> {

	private Backup bk;
	private Context c;
	private ProgressDialog prj;
	private WifiDataReadListener listener;

	public ReadWifiDataAsync(Backup bk, Context _c, WifiDataReadListener l) {
		this.bk = bk;
		c = _c;
		listener = l;
	}

	private static final String[] filter = { "misc/wifi/wpa_supplicant.conf" };

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			prj.dismiss();
		} catch (Exception e) {

		}
		if (result)
			listener.onRead(data);
		else
			listener.onError(error);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Each progress text replaces the dialog's whole message.
		prj.setMessage(values[0]);
	}

	@Override
	protected void onPreExecute() {
		prj = new ProgressDialog(c);
		prj.setMessage("Checking for WiFi data...");
		prj.setCancelable(false);
		prj.show();
	}

	private static final String wifi_file = "misc/wifi/wpa_supplicant.conf";

	@Override
	protected Boolean doInBackground(Void... params) {
		List<BackupItem> data = ListDataHelper.listData(bk, filter);

		if (data.size() == 0) {
			error = "No WiFi data found in backup!";
			return false;
		} else
			return processData(data);

	}

	public interface WifiDataReadListener {
		public void onRead(List<WifiAccessPoint> data);

		public void onError(String error);
	}

	private List<WifiAccessPoint> data;

	private String error;

	private boolean processData(List<BackupItem> d) {
		// Only the first matching entry is used, even if several images contain the file.
		BackupItem itm = d.get(0);

		String path = ExtractHelper.extract(itm);
		data = new ArrayList<WifiAccessPoint>();
		if (path == null) {
			error = "Unable to extract wifi data from backup.";
			return false;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			String line;

			while ((line = br.readLine()) != null) {
				// A block starts at a line that begins exactly with "network={", so an indented
				// one is skipped. Lines are collected until a line equal to "}" or end of file,
				// and a closing brace is always appended, so a block cut short still ends with
				// "}".
				if (line.startsWith("network={")) {
					StringBuilder sb = new StringBuilder(line + "\n");
					while ((line = br.readLine()) != null && !line.equalsIgnoreCase("}")) {
						sb.append(line + "\n");
					}

					sb.append("}\n");
					data.add(new WifiAccessPoint(sb.toString()));
				}
			}
			br.close();
			// The extracted temporary file is removed only after a complete read.
			new File(path).delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error = "Unable to extract wifi data from backup.";
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
