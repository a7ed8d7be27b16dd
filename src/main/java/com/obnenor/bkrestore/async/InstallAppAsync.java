/*
 * Installs a restored APK as root, either as a system app or through the package manager, with
 * install choosing the route from app.isSystem. System apps are copied into /system/app under a
 * name from getName and given root ownership and mode 755 while /system is mounted read-write.
 * Other apps go through pm install. The returned text reaches the InstallListener in
 * onPostExecute, and install can also be called directly.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.data.RestoreAppItem;
import com.obnenor.bkrestore.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class InstallAppAsync extends AsyncTask<Void, Void, String> {

	private String path;
	private InstallListener listener;
	private boolean exist;
	private Context c;
	private RestoreAppItem app;
	
	public InstallAppAsync(Context c, String path, boolean exist, RestoreAppItem app, InstallListener listener) {
		this.path = path;
		this.listener = listener;
		this.exist = exist;
		this.app = app;
		
		this.c = c;
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onInstall(result);
	}

	private static String getName(boolean exist, RestoreAppItem app, Context c){
		// For an existing app the name follows its current sourceDir. "/data/app/com.x-1/base.apk"
		// has parent directory "com.x-1", which starts with the package name, giving
		// "com.x-1.apk". "/system/app/Foo.apk" has parent "app", giving "Foo.apk".
		if(!exist){
			return app.pkg_name + ".apk";
		}else{
			try {
				String source = c.getPackageManager().getApplicationInfo(app.pkg_name, 0).sourceDir;
				String parent = source.substring(0, Math.max(source.lastIndexOf("/"), 0));
				String dirName = parent.substring(parent.lastIndexOf("/")+1);
				if (dirName.startsWith(app.pkg_name)) {
					return dirName + ".apk";
				}
				return source.substring(source.lastIndexOf("/")+1);
			} catch (PackageManager.NameNotFoundException e) {
				return app.pkg_name + ".apk";
			}
		}
	}
	
	private static void setAsSystem(boolean exist, RestoreAppItem app, Context c, String path_to_apk) {
		try {
			String name = getName(exist, app, c);
			
			if (!RootTools.copyFile(path_to_apk, "/system/app/"+name, true, true)) {
				throw new IllegalStateException("Copy to /system/app failed");
			}
			// /system goes read-write so that chown and chmod can change the copied file, and back
			// to read-only afterwards.
			RootTools.remount("/system", "rw");
			
			Command command = new Command(0, 
					"chown 0:0 "+shellQuote("/system/app/"+name), 
					"chmod 755 "+shellQuote("/system/app/"+name)) {
				@Override
				public void output(int id, String line) {
					Log.d("zzz", "Output: "+line);
				}
			};
			
			RootTools.getShell(true).add(command).waitForFinish();
			
			RootTools.remount("/system", "ro");
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping turns the cause into the message, e.g. "java.lang.IllegalStateException:
			// Copy to /system/app failed", which install returns as the result.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return install(path, c, exist, app);
	
	}

	public static String install(String path, Context c, boolean exist, RestoreAppItem app){
		if (app.isSystem) {
			try {
				setAsSystem(exist, app, c, path);
			} catch (RuntimeException e) {
				return e.getMessage();
			}

			// System installs report "Success" unless setAsSystem failed.
			return "Success";
		} else {
			try {
				final StringBuilder sb = new StringBuilder();
				String r = "";
				if (exist) {
					// -r lets pm replace a package that is already installed.
					r = "-r";
				}
				Command command = new Command(0, "pm install " + r + " " + shellQuote(path)) {
					@Override
					public void output(int id, String line) {
						Log.d("zzz", "line: "+line);
						// Lines are joined with no separator, so the result is pm's raw output
						// such as "Success", or empty if pm printed nothing.
						sb.append(line);
					}
				};

				RootTools.getShell(true).add(command).waitForFinish(1000000);

				String install_result = sb.toString();

				return install_result;

			} catch (Exception e) {
				AppLogger.log(c, e);
				e.printStackTrace();
				// getMessage can be null, and that null then reaches the listener.
				return e.getMessage();
			}
		}
	}
	
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	public interface InstallListener{
		public void onInstall(String result);
	}
}
