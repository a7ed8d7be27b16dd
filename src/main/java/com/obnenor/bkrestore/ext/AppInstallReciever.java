/*
 * Forwards the package name from each received intent's data URI to the InstallListener supplied
 * at construction; hasPackage checks names against stored fields.
 */
package com.obnenor.bkrestore.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class AppInstallReciever extends BroadcastReceiver {
	
	public interface InstallListener {
		public void onInstall(String packageName);
	}

	private List<String> data;
	private String current;
	private InstallListener listener;
	
	public AppInstallReciever(InstallListener l){
		listener = l; 
	}
	
	public List<String> getData(){
		return data;
	}
	
	/**
	 * Case-insensitive match against current, then each entry of data, skipping whichever is null.
	 */
	public boolean hasPackage(String pkg){
		if (current != null && pkg.equalsIgnoreCase(current)) return true;
		if (data != null) for (String s : data){
			Log.d("zzz", "read: "+s);
			if (pkg.equalsIgnoreCase(s)) return true;
		}
		return false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Uri uri = intent.getData();
		// For a URI like package:com.example.app this yields com.example.app.
		String packageName = uri.getSchemeSpecificPart();
		listener.onInstall(packageName);
		
	}

}
