/*
 * Searches /mnt and /data/media on a background thread for TWRP, clockworkmod and cotrecovery
 * backup folders and passes their recovery folder paths to the listener. searchFiles recurses
 * through directories, falling back to a root-shell listing where a folder cannot be read, and
 * collects each recovery folder into possiblePaths. removeRepeats then copies these into paths,
 * dropping exact duplicates and any path that stat shows to be the same location as one already
 * kept. A progress dialog covers the search.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FindAllPathsAsync extends AsyncTask<Void, String, Void> {
	
	/**
	 * The roots are scanned in this order, so a folder reached through /mnt is kept ahead of its
	 * alias under /data/media.
	 */
	private final static String[] base_paths = new String[]{"/mnt", "/data/media"}; 
	private List<File> possiblePaths;
	private Context c;
	private ProgressDialog prj;
	private PathFindListener listener;
	private List<String> paths;
	
	public interface PathFindListener{
		public void onFind(List<String> paths);
	}

	public FindAllPathsAsync(Context c, PathFindListener l){
		this.c = c;
		this.possiblePaths = new ArrayList<File>();
		this.paths = new ArrayList<String>();
		this.listener = l;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// A failure to dismiss is swallowed, so onFind always runs.
			prj.dismiss();
		} catch (Exception e){}
		listener.onFind(paths);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		prj = new ProgressDialog(c);
		prj.setCancelable(false);
		prj.setMessage("正在查找 nandroid 备份路径...");
		prj.show();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		for (String s : base_paths){
			File f = new File(s);
			searchFiles(f);
		}
		removeRepeats();
		return null;
	}
	
	/**
	 * The first path found for a location wins and later aliases are dropped; each candidate costs
	 * one root stat call for every path already kept.
	 */
	private void removeRepeats(){
		for (File f : possiblePaths){
			if (!compare(paths, f.getAbsolutePath())){
				paths.add(f.getAbsolutePath());
				Log.d("zzz", "w " + f.canWrite() + " r " + f.canRead());
			}
		}
	}
	
	private boolean compare(List<String> d, String path){
		if (!d.contains(path)){
			for (String s : d){
				// Paths that differ as strings are compared by running stat as root, one shell
				// command per pair.
				if (stat(s, path))
					return true;
			}
			return false;
		} else {
			return true;
		}
	}

	// wraps a path in single quotes so the root shell treats it as one literal argument
	private static String quote(String s){
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	// two paths are the same location when device and inode fields of "stat -t" match
	private boolean stat(String path1, String path2){
		final StringBuilder sb = new StringBuilder();
		Command cmd = new Command(0, "stat -t " + quote(path1), "stat -t " + quote(path2)){
			@Override
			public void output(int id, String line) {
				sb.append(line + "\n");
			}
		};
		try {
			RootTools.getShell(true).add(cmd).waitForFinish();
			String[] ss = sb.toString().split("\n");
			String[] s1 = ss[0].split(" ");
			String[] s2 = ss[1].split(" ");
			String perm1 = s1[6]+s1[7];
			String perm2 = s2[6]+s2[7];
			return perm1.equalsIgnoreCase(perm2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void searchFiles(File fl){
		File[] fls = listFiles(fl);
		if (fls != null){
			for (File f : fls){
				// A match adds the recovery folder (the parent) and does not search inside it,
				// while any other entry is searched further; names are compared without regard to
				// case.
				if (f.getName().equalsIgnoreCase("backups") &&
						f.getParentFile().getName().equalsIgnoreCase("twrp") && f.canRead()){
					possiblePaths.add(f.getParentFile());
				} else if (f.getName().equalsIgnoreCase("backup") &&
						f.getParentFile().getName().equalsIgnoreCase("clockworkmod") && f.canRead()){
					possiblePaths.add(f.getParentFile());
				} else if (f.getName().equalsIgnoreCase("custom_backup") &&
						f.getParentFile().getName().equalsIgnoreCase("clockworkmod") && f.canRead()){
					possiblePaths.add(f.getParentFile());
				} else if (f.getName().equalsIgnoreCase("backup") &&
						f.getParentFile().getName().equalsIgnoreCase("cotrecovery") && f.canRead()){
					possiblePaths.add(f.getParentFile());
				} else
					searchFiles(f);
			}
		}
	}
	
	private File[] listFiles(File f){
		if (f.canRead()){
			return f.listFiles();
		} else {
			final List<File> fls = new ArrayList<File>();
			Command cmd = new Command(0, "busybox ls -1p " + quote(f.getAbsolutePath())){
				@Override
				public void output(int id, String line) {
					// ls -1p marks directories with a trailing slash, so only subfolders are
					// followed; File drops that slash, so "TWRP/" becomes the child named TWRP.
					if (line.endsWith("/"))
						fls.add(new File(f, line));
				}
			};
			try {
				RootTools.getShell(true).add(cmd).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the command fails, the array is empty and that branch is skipped.
			return fls.toArray(new File[fls.size()]);
		}
	}
	
}
