/*
 * Runs an app-and-data restore as a foreground service on a background thread and reports progress
 * to a client Messenger. The first start command builds a RestoreRunner from the named selection
 * file and database, starts its thread and takes a partial wake lock. Later start commands only
 * swap in a new Messenger, which is then sent the item list and the current status. The runner
 * walks the selection, installs APK or ASEC apps, extracts data files into each package's data
 * directory, and records per-item status, counts and errors. When done it stops the service,
 * releases the wake lock and opens the results screen with the totals.
 */
package com.obnenor.bkrestore.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenor.bkrestore.AppRestoreResultsActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.RestoreAppsActivity;
import com.obnenor.bkrestore.data.RestoreAppEntry;
import com.obnenor.bkrestore.data.StringPair;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.ext.AppInstallReciever;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.ext.helper.ApkHelper;
import com.obnenor.bkrestore.ext.helper.AsecApkHelper;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestoreAppsService extends Service{
	
	/**
	 * Message.what codes sent to the client: INIT_LIST carries the item list in obj,
	 * UPDATE_MESSAGE a status string, UPDATE_STATUS tells the client to re-read item statuses, and
	 * FINISH marks the end of the run.
	 */
	public static final int INIT_LIST = 0;
	public static final int UPDATE_STATUS = 1;
	public static final int FINISH = 2;
	public static final int UPDATE_MESSAGE = 3;
	public static final int UPDATE_PERCENT = 4;
	
	private PowerManager.WakeLock wakeLock;
	/**
	 * A non-null t means a restore is already running, so a repeated start command does not launch
	 * a second one.
	 */
	private Thread t;
	private RestoreRunner rr;
	
	/** Unique ID Constant for this service */
	private static final int id = 6549811;
	
	/**
	 * Start time of the run in milliseconds, set by the runner and used to report the elapsed
	 * time.
	 */
	private long start;
	private AppInstallReciever installReciever;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Going foreground first keeps the service running during a long restore; the receiver
		// registered below is removed in onDestroy.
		startForeground(id, getNotification());
		// Each package Android reports installed while the restore runs is shown as the status.
		installReciever = new AppInstallReciever(new AppInstallReciever.InstallListener() {
			@Override
			public void onInstall(String packageName) {
				if (rr != null)
					rr.updateStatusMessage("Installed " + packageName);
			}
		});
		// ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs the package
		// scheme to match them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(installReciever, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(installReciever);
		if(wakeLock !=null && wakeLock.isHeld()){
			wakeLock.release();
		}
	}



	private android.app.Notification getNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher)
	    .setContentText("Apps+data being restored from backup...")
	    .setContentTitle("Restoring Apps+Data")
	    .setOngoing(true);
		
		Intent intent = new Intent(this, RestoreAppsActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		return builder.build();
	}

	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent!=null){
    		Messenger msg = null;
    		try {
    			// A missing extra or wrong type is caught and leaves msg null; send() then drops
    			// every message silently.
    			msg = (Messenger) intent.getExtras().get("msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
    		if(t==null){
		    	// The static package manager on ApkHelper is set before the runner's installs use
		    	// that helper.
		    	ApkHelper.pm = getPackageManager();
				rr = new RestoreRunner(intent.getStringExtra("name"),intent.getStringExtra("database"), intent.getBooleanExtra("user", true), intent.getBooleanExtra("system", true));
				rr.updateMessanger(msg);
				t = new Thread(rr);
		    	t.setPriority(Thread.MAX_PRIORITY);
		    	t.start();
		    	PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        // The partial wake lock keeps the CPU running with the screen off; it is released
		        // in finish() or onDestroy().
		        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Nandroid Manager");
		        wakeLock.acquire();
    		}else{
				rr.updateMessanger(msg);
    		}
	    }
    	// START_STICKY lets the system recreate the service after it is killed, possibly with a
    	// null intent, which the check above ignores.
    	return START_STICKY;
    }
    
    private class RestoreRunner implements Runnable{
    	
    	private Messenger msg;
    	private String key = null;
    	private NandroidAppsDatabase database;
    	private PackageManager pm;
    	/**
    	 * Maps a cursor row position to a restore type (0 app and data, 2 data only, other values
    	 * app only), loaded from the named object file.
    	 */
    	private HashMap<Integer, Integer> data;
    	/**
    	 * One UI item per entry of data, in the map's iteration order; run() walks the same order
    	 * so its index i matches these items.
    	 */
    	private List<RestoreAppsActivity.RestoreAppItem> ui;
    	private String statusMessage;
    	private int total;
    	private int success;
    	private boolean reboot;
    	private List<StringPair> errors;
    	/**
    	 * Cursor over the apps chosen for restore; the keys of data are row positions in it.
    	 */
    	private Cursor c;
    			
    	public RestoreRunner(String name, String db, boolean user, boolean system){
    		pm = getPackageManager();
    		database = new NandroidAppsDatabase(db);
    		key = database.getAppsInfo().asec_key;
    		c = database.getAppsListForRestore(user, system);
    		data = (HashMap<Integer, Integer>) ObjectFile.loadFile(RestoreAppsService.this, name);
    		initData();
    		statusMessage = "Starting Restore...";
    		total = 0;
        	success = 0;
        	reboot = false;
        	errors = new ArrayList<StringPair>();
    	}
    	
    	private void initData(){
    		ui = new ArrayList<RestoreAppsActivity.RestoreAppItem>();
    		Set<Map.Entry<Integer, Integer>> set = data.entrySet();
    		Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
    		Map.Entry<Integer, Integer> me;
    		int key;
    		while(iterator.hasNext()) {
    			  me = iterator.next();
    			  key = me.getKey();
    			  // Each key is a row position in c, so moveToPosition selects that app's row to
    			  // read its name.
    			  c.moveToPosition(key);
    			  ui.add(new RestoreAppsActivity.RestoreAppItem(c.getString(c.getColumnIndex("appname"))));
    		}	
    	}
    	
    	
		@Override
		public void run() {
			start = System.currentTimeMillis();
			int restore_type;
			RestoreAppEntry nfo;
			Set<Map.Entry<Integer, Integer>> set = data.entrySet();
    		Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
    		Map.Entry<Integer, Integer> me;
    		int key;
        	// The loop counts to data.size() while pulling from an iterator over the unchanged
        	// map, so entries come in the same order as in initData and i indexes this entry's ui
        	// item.
        	for(int i=0; i<data.size(); i++){
        		me = iterator.next();
        		key = me.getKey();
        		restore_type = me.getValue();
        		c.moveToPosition(key);
        		total++;
        		nfo = new RestoreAppEntry(c, pm);
        		// Item status 1 marks in progress, 2 success and 3 failure.
        		updateItemStatus(i,1);
        		try{
        		// 2 = data only, 0 = app and data
        		if(restore_type == 2){
        			restoreData(nfo);
        			updateItemStatus(i,2);
        			success++;
        			continue;
        		}
		        	// Any type other than 2 installs the app, and only type 0 restores data
		        	// afterwards; a restored system app sets reboot for the results screen.
		        	if(nfo.isASEC){
		        		if(restoreAsecApp(nfo)){
			        		if(nfo.isSystem){
			        			reboot = true;
			        		}
			        		if(restore_type == 0){
			        			restoreData(nfo);
			            	}
			        		updateItemStatus(i,2);
			        		success++;
			        	}else{
			        		// On failure the helper's static last_error supplies the message
			        		// recorded for this app.
			        		errors.add(new StringPair(nfo.name, AsecApkHelper.last_error));
			        		updateItemStatus(i, 3);
			        	}
		        	}else{
				        if(restoreApp(nfo)){
				        	if(nfo.isSystem){
				        		reboot = true;
				        	}
				        	if(restore_type == 0){
			        			restoreData(nfo);
				        	}
			        		updateItemStatus(i,2);
				        	success++;
				        }else{
				        	errors.add(new StringPair(nfo.name, ApkHelper.last_error));
				        	updateItemStatus(i,3);
				        }
		        	}
        		}catch(Exception es){
        			// An exception for one app is recorded and the loop goes on with the next
        			// entry.
        			errors.add(new StringPair(nfo.name, es.getLocalizedMessage()));
        			updateItemStatus(i,3);
        		}
	        }
        	finish();
		}
		    	
		private boolean restoreApp(RestoreAppEntry rae){
    		updateStatusMessage("Restoring " + rae.name);
    		// The APK is extracted to a fixed cache file name, installed and then deleted, so each
    		// install reuses the same temporary file.
    		String apk_path = ExtractHelper.extractToCache(rae.archive_path, rae.parent_file, "cache_app.apk");
    		boolean result= ApkHelper.installApkFromFile(apk_path, rae.isSystem, rae.isInstalled(), rae.pkg_name, rae.isAppOld());
    		new File(apk_path).delete();
    		return result;
    	}
		
		private void runFixPermission(RestoreAppEntry rae){
			String file=rae.pkg_name;
			try {
				// If the package is installed its APK path is passed to fix_permissions; otherwise
				// the bare package name is used.
				ApplicationInfo info = pm.getApplicationInfo(rae.pkg_name, 0);
				file = info.sourceDir;
			} catch (Exception e) {
			}
			Command command = new Command(0, "/data/data/com.obnenor.bkrestore/files/fix_permissions -f " + shellQuote(file)) {
				@Override
				public void output(int id, String line) {
				}
			};
			try {
				// Blocks until the root command completes, so permissions are fixed before the
				// next app starts.
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
			}
		}
		
		private void restoreData(RestoreAppEntry rae){
			updateStatusMessage(RestoreAppsService.this.getString(R.string.restoring_data_for) + " " +rae.name);
			String base_path = getDataBasePath(rae);
			// The target is mounted read-write while files are written.
			RootTools.remount(base_path, "RW");
			RestoreAppDataItem rui = new RestoreAppDataItem();
			// Data entries come from the primary listing; when it has no rows for this package the
			// duplicate listing is tried.
			Cursor c = database.getAppsDataCursor(rae.pkg_name);
			if(c.getCount() == 0){
				c = database.getAppsDataDupCursor(rae.pkg_name);
			}
			if(c.moveToFirst()){
				do{
					rui.init(c);
					String restore_path = null;
					String relative_path;
					if(rui.path!=null){
						// The relative path is everything after the first occurrence of the
						// package name, e.g. /data/data/com.x/files/a.txt with pkg com.x gives
						// /files/a.txt, which is appended to base_path below.
						relative_path = rui.path.substring(rui.path.indexOf(rui.pkg)+rui.pkg.length());
					}else{
						relative_path = rui.archive_path.substring(rui.archive_path.indexOf(rui.pkg)+rui.pkg.length());
					}
					// Entries with any '..' path segment are skipped instead of being written.
					if(!isWithinBase(relative_path)){
						continue;
					}
					restore_path = base_path + relative_path;
					if(rui.isDir){
						mkdir(restore_path);
						continue;
					}
					ExtractHelper.extractToLocation(rui.archive_path, rui.parent_file,rui.getName(), restore_path);
				}while(c.moveToNext());
			}
			c.close();
			// Ownership and permissions are reset once all of the app's files are written.
			runFixPermission(rae);
		}
		
		private void mkdir(String path){
			// Creates the directory and opens it to all users; errors are only printed.
			CommandCapture command = new CommandCapture(0, "mkdir " + shellQuote(path), "chmod 0777 " + shellQuote(path));
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private String shellQuote(String value){
			// Wraps the value in single quotes and turns each ' into '\'' so the shell reads it as
			// one literal word, e.g. it's becomes 'it'\''s'.
			return "'" + value.replace("'", "'\\''") + "'";
		}
		
		private boolean isWithinBase(String relative){
			// Empty segments from a leading or doubled slash are allowed; only a segment exactly
			// equal to '..' rejects the path.
			for(String part : relative.split("/")){
				if(part.equals("..")){
					return false;
				}
			}
			return true;
		}
		
		private String getDataBasePath(RestoreAppEntry rae){
			String base_path;
			try {
				// Uses the installed package's data directory, falling back to
				// /data/data/<package> when the package manager does not know it.
				ApplicationInfo info = pm.getApplicationInfo(rae.pkg_name, 0);
				base_path = info.dataDir;
			} catch (Exception e) {
				base_path = "/data/data/" + rae.pkg_name;
			}
			return base_path; 
		}
		
		private boolean restoreAsecApp(RestoreAppEntry rae){
			updateStatusMessage("Restoring " + rae.name);
			// The ASEC helper gets the key read from the apps database info in the constructor.
			boolean result = AsecApkHelper.installAsecApp(rae, key);
			return result;
		}
		
		private void updateStatusMessage(String message){
			Message msg = Message.obtain();
			msg.what = UPDATE_MESSAGE;
			msg.obj = message;
			// The latest status is kept so a client that attaches later can be sent it by
			// updateMessanger.
			statusMessage = message;
			send(msg);
		}
		
		private void updateItemStatus(int index, int status){
			ui.get(index).status = status;
			Message msg = Message.obtain();
			msg.what = UPDATE_STATUS;
			send(msg);
		}
		
		/**
		 * Replaces the target Messenger, then sends the full item list and the current status so a
		 * newly attached client catches up.
		 */
		public void updateMessanger(Messenger m){
			msg = m;
			Message mg = Message.obtain();
			mg.what = INIT_LIST;
			mg.obj = ui;
			send(mg);
			mg = Message.obtain();
			mg.what = RestoreAppsService.UPDATE_MESSAGE;
			mg.obj=statusMessage;
			send(mg);
		}
		
		private void finish(){
			// Closes the database, leaves the foreground and stops the service, tells the client
			// FINISH, then opens the results screen.
			database.close();
			stopForeground(true);
			stopSelf();
			Message mg = Message.obtain();
			mg.what = FINISH;
			send(mg);
			Intent intent = new Intent(RestoreAppsService.this, AppRestoreResultsActivity.class);
    		intent.putExtra("time", System.currentTimeMillis() - start);
    		intent.putExtra("total", total);
    		intent.putExtra("success", success);
    		intent.putExtra("reboot", reboot);
    		intent.putExtra("errors", (Serializable) errors);
    		// NEW_TASK is required to start an activity from a service context.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RestoreAppsService.this.startActivity(intent);
			if(wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
			}
		}
		
		/**
		 * Every send failure, including a null Messenger, is swallowed so progress reporting never
		 * stops the restore.
		 */
		private void send(Message m){
			try {
				msg.send(m);
			} catch (Exception e) {
			}
		}
    }
    
    /**
     * One row of an app's data listing; restoreData reuses a single instance, and init overwrites
     * its fields for each row.
     */
    private class RestoreAppDataItem{
    	public boolean isDir;
    	public String pkg;
    	public String archive_path;
    	public String path;
    	public String parent_file;
    	
    	
    	public void init(Cursor c){
    		isDir = Boolean.parseBoolean(c.getString(c.getColumnIndex("isdir")));
    		pkg = c.getString(c.getColumnIndex("pkgname"));
    		archive_path = c.getString(c.getColumnIndex("archivepath"));
    		parent_file = c.getString(c.getColumnIndex("parentfile"));
    		// path is read only when the cursor has that column; otherwise it stays null and
    		// archive_path is used instead.
    		if(c.getColumnIndex("path")!=-1){
    			path = c.getString(c.getColumnIndex("path"));
    		}
    	}
    	
    	public String getName(){
			// Returns the text after the last '/', from path if set, else from archive_path; with
			// no slash the whole string is returned.
			return path != null ? path.substring(path.lastIndexOf('/')+1) : archive_path.substring(archive_path.lastIndexOf('/')+1);
    	}
    }


}
