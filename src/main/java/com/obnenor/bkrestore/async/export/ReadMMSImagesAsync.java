/*
 * Scans a backup's archive files for entries under the telephony provider's MMS parts folder and
 * caches a small JPEG thumbnail for each one that starts with a JPEG or PNG signature.
 * doInBackground picks a lister by file name (.dup, tar-like or .img) and reads only archives
 * whose names start with data or sd-ext. processData keeps matching entries in the shared list d
 * and calls cacheImage, and onPostExecute hands d to the listener.
 */
package com.obnenor.bkrestore.async.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadMMSImagesAsync extends AsyncTask<Void,String,Boolean>{
	private static final String loc = "com.android.providers.telephony/app_parts/";
	private Backup bk;
	private Context c;
	private String error;
	private ReadAppsProgressDialog prj;
	private List<BackupItem> d;
	/**
	 * Passed to the .dup and tar listers; the yaffs lister takes no filter, so processData checks
	 * the path again.
	 */
	private String filter[] = new String[]{loc};
	private MMSImageReadListener listener;
	
	public interface MMSImageReadListener{
		public void onFinishRead(List<BackupItem> data);
		public void onError(String result);
	}
	
	public ReadMMSImagesAsync(Backup bk, Context c, MMSImageReadListener listener){
		this.bk = bk;
		this.c = c;
		this.listener = listener;
		d = new ArrayList<BackupItem>();
	}
	
	protected void onPostExecute(Boolean result) {
		try{prj.dismiss();}catch(Exception e){}
		if (result)
			listener.onFinishRead(d);
		else
			listener.onError(error);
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
    
	protected Boolean doInBackground(Void... params) {
		// Creates the img folder in the cache that cacheImage writes thumbnails into.
		new File(Main.cache_dir,"img").mkdir();
		File fls[] = bk.getFiles();
		List<BackupItem> data = new ArrayList<BackupItem>();
		if (fls!=null){
			for(FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)){
				String name = f.getName().toLowerCase();
				// Checksum files and names ending in log are skipped before any type test.
				if (!(name.endsWith(".md5") || name.endsWith("log"))){
					if (name.endsWith(".dup")){
						if (name.startsWith("data") || name.startsWith("sd-ext")){
							publishProgress("正在读取 "+f.getName());
							// This local d is one archive's listing and hides the result field d
							// of the same name.
							List<BackupItem> d = ReadDupAsync.list(f.getPath(),filter);
							if (d!=null)
								data.addAll(d);
						}
					}else if (name.endsWith(".tar") || (name.endsWith(".win") && name.contains("ext")) || name.endsWith("yaffs2.win") || name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())){
						if (name.startsWith("data") || name.startsWith("sd-ext")){
							publishProgress("正在读取 "+f.getName());
							List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getPath(),filter);
							if (d!=null)
								data.addAll(d);
						}
					}else if (name.endsWith(".img")){
						if (name.startsWith("data") || name.startsWith("sd-ext")){
							publishProgress("正在读取 "+f.getName());
							List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getPath());
							if (d!=null)
								data.addAll(d);
						}
					}
				}
			}
		}
		// With nothing found the task still succeeds, and the listener receives the empty list.
		if (data.size()==0)
			return true;
		return processData(data);
	}
	
	private boolean processData(List<BackupItem> data){
		publishProgress("正在处理数据...");
		for(BackupItem dd : data){
			// Only entries whose path contains loc reach d, so nothing from another folder is
			// listed or cached.
			if (dd.path.contains(loc)){
				Log.d("zzz", dd.getName()+" "+dd.path);
				d.add(dd);
				cacheImage(dd);
			}
		}
		return true;
	}
	
	// checks the first four bytes for a JPEG (JFIF) or PNG signature
	private Boolean isImage(String filename) throws Exception {
        DataInputStream ins = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
        try{
           // readInt reads the first four bytes big-endian; a file shorter than four bytes throws,
           // and cacheImage catches that.
           int n = ins.readInt();
           if (n == 0xffd8ffe0 || n == 0x89504e47)
               return true;
           return false;
        } finally {
            ins.close();
        }
    }
	
	// true when a relative name never climbs above the folder it is appended to
	private static boolean staysInside(String name){
		int depth = 0;
		// Example: img/x/../y.jpg goes 1, 2, 1, 2 and passes, while img/../../y.jpg drops below
		// zero at the second .. and fails.
		for (String part : name.split("/")){
			if (part.equals("..")){
				if (--depth < 0)
					return false;
			}else if (part.length() > 0 && !part.equals("."))
				depth++;
		}
		return true;
	}
	
	private void cacheImage(BackupItem itm){
		String path = ExtractHelper.extract(itm);
		try {
			// A file that is not an image, or whose name would leave the img folder, is dropped
			// without a thumbnail.
			if (!isImage(path) || !staysInside("img/"+itm.getName()+".jpg")){
				new File(path).delete();
				return;
			}
			File f = new File(Main.cache_dir,"img/"+itm.getName()+".jpg");
			int size = (int) c.getResources().getDimension(R.dimen.image_size_128);
			FileInputStream in = new FileInputStream(path);
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			// The thumbnail is a square of the image_size_128 dimension in pixels, whatever the
			// source aspect ratio.
			bm = Bitmap.createScaledBitmap(bm, size, size, true);
			f.createNewFile();
			FileOutputStream out = new FileOutputStream(f);
			// Saved as JPEG at quality 50 under the item's name plus .jpg.
			bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The extracted copy is removed after success or an exception alike; only the thumbnail
		// stays.
		new File(path).delete();
	}
}
