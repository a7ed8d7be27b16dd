/*
 * Shows a progress dialog, writes each given backup item into one output folder under a numbered
 * .jpg name through ExtractHelper, then shows a completion alert. onPreExecute must create the
 * dialog before doInBackground sends progress text, and onPostExecute dismisses it.
 */
package com.obnenor.bkrestore.async.export;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.util.List;

public class ExportMMSImagesAsync extends AsyncTask<Void,String,Boolean>{
	private Context c;
	private ReadAppsProgressDialog prj;
	private List<BackupItem> data;
	private String output_path;
	
	public ExportMMSImagesAsync(Context c, List<BackupItem> data, String output_path){
		this.c = c;
		this.data = data;
		this.output_path = output_path;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		// Numbering starts at 1, so three items become image1.jpg, image2.jpg and image3.jpg, and
		// the first progress text reads "Exporting image 1 of 3".
		int cnt = 1;
		for(BackupItem itm : data){
			publishProgress("Exporting image "+cnt+" of "+data.size());
			ExtractHelper.extract(itm, output_path, "image"+cnt+".jpg");
			cnt++;
		}
		return true;
	}
	protected void onPostExecute(Boolean result) {
		// Errors from dismissing are swallowed so that the alert still shows.
		try{prj.dismiss();}catch(Exception e){}
		if (result){
			new AlertDialog.Builder(c)
			.setMessage("Exporting of images has completed!")
			.setTitle(R.string.success)
			.setPositiveButton(R.string.button_close, null)
			.show();
		}
	};  
	@Override
	protected void onPreExecute() {
		super.onPreExecute(); 
		prj = new ReadAppsProgressDialog(c);
		prj.setTitle(c.getString(R.string.export_mms_pictures));
		prj.show();
	} 
	@Override
	protected void onProgressUpdate(String... values) {
		// doInBackground only sends plain text, so only the last branch runs here; the other
		// keywords expect a number in values[1].
		if (values[0].equalsIgnoreCase("show progress")){
			prj.showProgress();
		}else if (values[0].equalsIgnoreCase("hide progress")){
			prj.hideProgress();
		}else if (values[0].equalsIgnoreCase("set progress")){
			prj.setProgress(Integer.parseInt(values[1]));
		}else if (values[0].equalsIgnoreCase("update progress")){
			prj.updateProgress(Integer.parseInt(values[1]));
		}else
			prj.updateText(values[0]);
	}
}
