/*
 * Finds backup folders under the storage roots from PathsDialog.listPossible that are neither
 * already configured nor on the saved ignore list, and hands their parent folders to the listener.
 * The constructor turns each configured path into its backup subfolder, the same form
 * doInBackground builds, so that PathsDialog.compare compares like with like.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.dialog.PathsDialog;
import com.obnenor.bkrestore.ext.ObjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FindNewPathAsync extends AsyncTask<Void, Void, Void> {

	private List<String> cpaths;
	private List<String> npaths;
	private List<String> ignore;
	private FindPathListener listener;
	
	public interface FindPathListener{
		public void onFinish(List<String> npaths);
	}
	
	public FindNewPathAsync(Context c, List<String> cp, FindPathListener listener){
		this.listener = listener;
		this.cpaths = new ArrayList<String>();
		for (String s : cp){
			// Example: a configured path ending in TWRP becomes .../TWRP/BACKUPS. The clockworkmod
			// and twrp tests ignore case but the cotrecovery test does not, and paths matching
			// none of them are left out of cpaths.
			if (s.toLowerCase().endsWith("clockworkmod") ||
					s.endsWith("cotrecovery")){
				cpaths.add(s + "/backup");
			} else if (s.toLowerCase().endsWith("twrp")){
				cpaths.add(s + "/BACKUPS");
			}
		}
		npaths = new ArrayList<String>();
		// A null list, meaning nothing was loaded, ignores nothing, as isIgnored checks.
		this.ignore = (List<String>)ObjectFile.loadFile(c, ObjectFile.IGNORE_LIST_NAME);
	}
	
	private boolean isIgnored(String path){
		if (ignore != null){
			for (String s : ignore){
				if (s.equalsIgnoreCase(path))
					return true;
			}
		}
		return false;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		List<String> paths = PathsDialog.listPossible();
		List<String> dd = new ArrayList<String>();
		for (String s : paths){
			// s is joined with no separator, so a root needs a trailing slash for these paths to
			// resolve.
			File f = new File(s + "clockworkmod/backup");
			File f2 = new File(s + "clockworkmod/custom_backup");
			if (f.exists() || f2.exists()){
				// Each backup folder is added to dd once, with duplicates judged by
				// PathsDialog.compare.
				if (!PathsDialog.compare(dd, f.getPath()))
					dd.add(f.getPath());
			}
			f = new File(s + "cotrecovery/backup");
			if (f.exists()){
				if (!PathsDialog.compare(dd, f.getPath()))
					dd.add(f.getPath());
			}
			f = new File(s + "TWRP/BACKUPS");
			if (f.exists()){
				if (!PathsDialog.compare(dd, f.getPath()))
					dd.add(f.getPath());
			}
		}
		for (String s : dd){
			File f = new File(s);
			// Ignore entries are matched, without regard to case, against the parent recovery
			// folder rather than the backup folder itself.
			if (f.exists() && !PathsDialog.compare(cpaths, f.getPath())
					&& !isIgnored(f.getParent()))
				npaths.add(f.getParent());
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		listener.onFinish(npaths);
	}
	
}
