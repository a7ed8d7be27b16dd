/*
 * Reads the android_id value from the settings database inside a backup and offers to apply it to
 * the device. In the background, doInBackground collects backup entries from the data and sd-ext
 * images, whether dup, tar-like or img files. processData then picks a settings.db under the
 * settings provider path, and readID extracts it and queries its secure table. On success,
 * onPostExecute shows the current and backed-up ids and starts RestoreAndroidIdAsync only if the
 * user confirms. Any failure leaves its text in the error field, which the failure dialog shows.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ReadAndroidIdAsync extends AsyncTask<Void, String, Boolean>
{
	private Backup bk;
	private Context c;
	/**
	 * Created in onPreExecute, so onProgressUpdate and onPostExecute depend on the UI-thread order
	 * AsyncTask gives them.
	 */
	private ReadAppsProgressDialog prj;
	public ReadAndroidIdAsync(Backup b,Context _c)
	{
		bk= b;
		c=_c;
	}
	@Override
	protected void onPreExecute()
	{
		prj= new ReadAppsProgressDialog(c);
		prj.setTitle(c.getString(R.string.restore_and_id));
		
		prj.show();
		
	}
	
	@Override
	protected void onProgressUpdate(String... values)
	{
		// The first value acts as a command word, and "set progress" and "update progress" expect
		// an integer string as the second value. Any other first value is shown as text, which is
		// the only kind this class publishes.
		if(values[0].equalsIgnoreCase("show progress"))
		{
			prj.showProgress();
		}
		else if(values[0].equalsIgnoreCase("hide progress"))
		{
			prj.hideProgress();
		}
		else if(values[0].equalsIgnoreCase("set progress"))
		{
			prj.setProgress(Integer.parseInt(values[1]));
		}
		else if(values[0].equalsIgnoreCase("update progress"))
		{
			prj.updateProgress(Integer.parseInt(values[1]));
		}
		else
		prj.updateText(values[0]);
		
	}
	/**
	 * Passed to the dup and tar listers, and matched again in processData through index 0.
	 */
	private static final String [] filter = {"com.android.providers.settings/databases"};
	@Override
	protected Boolean doInBackground(Void... params)
	{
		File [] fls= bk.getFiles();
		
		List<BackupItem> data = new ArrayList<BackupItem>();
		if(fls!=null){
			for(FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls))
			{
				String file_name = f.getName().toLowerCase();
				
				// Checksum and log files are skipped; endsWith("log") matches any name ending in
				// those letters, not only ".log".
				if(file_name.endsWith(".md5") || file_name.endsWith("log"))
				{
					continue;
				}
				if(file_name.endsWith(".dup"))
				{
					// Only data and sd-ext images are read, because the settings database lives
					// under the data partition.
					if(file_name.startsWith("data") || file_name.startsWith("sd-ext"))
					{
					publishProgress("正在读取 " + f.getName());
					List<BackupItem> d = ReadDupAsync.list(f.getPath(),filter);
					if(d!=null)
						data.addAll(d);
					}
						
				}
				else if(file_name.endsWith(".tar") || (file_name.endsWith(".win") && file_name.contains("ext")) || file_name.endsWith("yaffs2.win") || file_name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath()))
				{
					// Reached for tar, ext .win, yaffs2.win and tar.a names, or for any file isTar
					// accepts. Because || short-circuits, isTar only runs after all name tests
					// fail.
					if(file_name.startsWith("data")||file_name.startsWith("sd-ext"))
					{
					publishProgress("正在读取 " + f.getName());
					List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getPath(),filter);
					if(d!=null)
						data.addAll(d);
					}
	
				}
				else if(file_name.endsWith(".img"))
				{
					if(file_name.startsWith("data")||file_name.startsWith("sd-ext"))
					{
					publishProgress("正在读取 " + f.getName());
					// Img files are listed without the filter, so every entry is collected, and
					// processData narrows them down afterwards.
					List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getPath());
					
					if(d!=null)
						data.addAll(d);
					}
				}
				
				
				
			}
		}
		
		if(data.size()==0){
			error = "备份中未发现 android_id 文件！";
			return false;
		}
		else
		{
			publishProgress("正在处理数据...");
			return processData(data);
		}
	}
	 
	private boolean processData(List<BackupItem> data)
	{
		// Returns on the first settings.db under the filter path. If readID fails for that one, no
		// later candidate is tried.
		for(BackupItem d : data)
		{
			if(d.path.contains(filter[0])){
				if(d.getName().equalsIgnoreCase("settings.db"))
				return readID(d);
			}
		}
		
		
		error = "备份中未发现 android_id 文件！";	
		return false;
		
	}
	@Override
	protected void onPostExecute(Boolean result)
	{
		try{
			// dismiss can throw if the dialog's window is already gone; the exception is ignored
			// so the result dialog still appears.
			prj.dismiss();
		}
		catch(Exception e)
		{
			
		}
		
		
		if(result)
		showSucessDialog();
		else
		showFailDialog();
		
	}
	private String error;
	private boolean readID(BackupItem i)
	{
		// extract gives a local file path, or null when extraction fails.
		String path = ExtractHelper.extract(i);
		if(path == null || !new File(path).exists()){
			error = "无法从备份中提取 settings.db！";
			return false;
		}
		else
		{
			String [] select = {"name","value"};
			Cursor c;
			SQLiteDatabase db;
			 try{
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			c = db.query("secure", select, null, null, null, null, null);
			
			
			
			// Scans every row of the secure table and stores the value of the first row whose name
			// equals android_id, ignoring case.
			while(c.moveToNext()){
				if(c.getString(c.getColumnIndex("name")).equalsIgnoreCase("android_id")){
					this.id=c.getString(c.getColumnIndex("value"));
					c.close();
					db.close();
					return true;
				}
				}
				// Reached only when no row matched.
				c.close();
				db.close();	
				error = "settings.db 中找不到 ANDROID_ID";
			 }
			 catch(Exception e)
			 {
				 // Any exception from opening, querying or reading columns becomes the full stack
				 // trace in error, which the failure dialog shows.
				 StringWriter sw = new StringWriter();
				 PrintWriter pw = new PrintWriter(sw);
				 e.printStackTrace(pw);
				 error = sw.toString();
			 }
			
			return false;
		}
	}
	private String id;
	private void showFailDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());
		b.setTitle(R.string.alert);
		b.setMessage(error + "\n未恢复。");
		b.setPositiveButton(R.string.button_close, null);
		b.show();
	}
	private void showSucessDialog()
	{
		// The current device id is read only to build the confirmation message, and both ids are
		// inserted as bold HTML.
		String mid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); 
		new AlertDialog.Builder(c).setMessage(Html.fromHtml("当前 ANDROID_ID <b>" + mid + "</b> 将被替换为 <b>" +id + "</b>。")).setTitle("恢复 ANDROID_ID").setPositiveButton("继续", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The restore runs only when the positive button is pressed, as a new task given
				// the id read from the backup.
				new RestoreAndroidIdAsync(c,id).execute();
			}
			
		}).setNegativeButton(R.string.button_cancel, null).show();
	}
	
	
}
