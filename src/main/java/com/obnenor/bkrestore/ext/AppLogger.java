package com.obnenor.bkrestore.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnenor.bkrestore.Main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppLogger {
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd";
	public static String log_name; // could be out of date so use initLogName to make sure it is initialized at application start up
	
	private static FileOutputStream fos;
	public static boolean cachedDebug;
	
	public static final String log_path = Main.cache_dir + "/logs/";
	public static final String log = "debug.log";
	
	public static boolean debugEnabled(Context c){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The value is also cached in cachedDebug so it can be read without a Context.
		cachedDebug = prefs.getBoolean(Keys.KEY_ENABLE_LOGGING, false);
		return cachedDebug;
	}
	
	/*** Create files, and delete old files used for logging ***/
	public static void init(){
		
		File f = new File(log_path);
		if (!f.exists())
			f.mkdirs();
		
		// this should force a check to see if our log needs to be updated .. only updates once
		// a day to keep from creating a log every time the app is opened.
		initLogName(); 
		initFos();
		clearOldLogs();
		
	}
	
	/*** Clear any logs that have been around for longer than 5 days 
	 * Don't want to clog up the file system ***/
	private static void clearOldLogs(){
		
		// 432000000 ms = 5 days × 24 h × 60 min × 60 s × 1000 ms.
		long oldTime = System.currentTimeMillis() - 432000000L; // 5 days
		File f;
		// listFiles returns null if the directory is missing or can't be read, hence the check.
		File[] fls = new File(log_path).listFiles();
		if (fls != null)
		for (File fl : fls){
			f = fl;
			if (f.lastModified() < oldTime)
				f.delete();
		}
		
	}
	
	/** Initialize the global FileOutputStream object for our log  and store it in the variable fos ***/
	private static void initFos(){
		try {
			
			// The file name must be set before opening, or the path would end in "null".
			if (log_name == null) initLogName();
			// Append mode, so reopening on the same day adds to that day's file instead of wiping
			// it.
			fos = new FileOutputStream(log_path + log_name, true);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/*** Where the real magic happens. Use this method for writing to the log
	 * string s is written to file as is, no newline is appended ***/
	public static void log(String s){

		// Opens the stream lazily, so logging works even if init was never called.
		if (log_name == null || fos == null) 
			initFos();
		try {
			
			// Each write is flushed at once, so nothing is lost if the process dies before the
			// stream is closed.
			fos.write(s.getBytes());
			fos.flush();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	public static void log(Exception e){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Two separate writes: a header line, then the full stack trace.
		log(":: Exception error:\n");
		log(sw.toString()+"\n");
	}
	
	/*** Logs the exception when debug logging is switched on in the settings ***/
	public static void log(Context c, Exception e){
		if (debugEnabled(c))
			log(e);
	}
	
	/*** Initialize the variable global logName variable, so that it matches our current date
	 * do this every time application starts ***/
	public static void initLogName(){
		
		if (log_name == null){
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			log_name = sdf.format(cal.getTime()) + ".log";
		} else {
			// log name already set, update it if the date has changed
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			// The name is the day formatted as yyyy-MM-dd plus ".log", so each calendar day gets
			// its own file.
			String tmp = (sdf.format(cal.getTime()) + ".log");
			if (!log_name.equalsIgnoreCase(tmp))
				log_name = tmp;
		}
		
	}
	
	public static void clearLog(Context c) {
		
	    try {
	        // This truncates debug.log in the app's private files dir, not the dated files under
	        // log_path.
	        FileOutputStream fos = c.openFileOutput(log, Context.MODE_PRIVATE);
	        fos.write("".getBytes());
	        fos.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
	    }
	    
	}
	
	public static String readLog(Context c) {
		return "Log disabled until it can be improved!";
	}
	
	public static boolean logExists(){
		return new File(AppLogger.log).exists();
	}
	
}
