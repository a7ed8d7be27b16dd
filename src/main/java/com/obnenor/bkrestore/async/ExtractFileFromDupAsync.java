/*
 * Copies backup items out of a deduplicated backup store into an output directory with a root
 * shell `cp`, one item at a time on a background thread. With no listener, the constructor shows a
 * blocking progress dialog right away and the result is reported by a toast. With a listener,
 * nothing is shown and the listener is only called back when the work ends. One failed copy marks
 * the whole run as failed, but the remaining items are still copied.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.listener.FileExtractListener;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

public class ExtractFileFromDupAsync extends AsyncTask<Void,Void,Void> {
    private List<BackupItem> itms;
    private String outPath;
    private FileExtractListener listener;
    private ProgressDialog prj;
    /**
     * Set on the background thread whenever a copy returns false, and read in onPostExecute to
     * choose the toast text.
     */
    private boolean failed;
    public ExtractFileFromDupAsync(Context c,List<BackupItem> items,
                                   String outputPath, FileExtractListener listener){
        this.itms=items;
        this.outPath=outputPath;
        this.listener=listener;
        // The dialog is shown here rather than in onPreExecute, so it appears as soon as the task
        // object is built, even before execute is called.
        if (listener==null){
            prj=new ProgressDialog(c);
            prj.setCancelable(false);
            prj.setMessage("Extracting File...");
            prj.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(listener==null){
            super.onPostExecute(aVoid);
            try {
                prj.dismiss();
            }catch(Exception e){

            }
            Toast.makeText(prj.getContext(),failed ? "Failed to extract file" : "File extracted to "+outPath, Toast.LENGTH_LONG)
                    .show();
        }
        else{
            listener.onFileExtract();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for(BackupItem item:itms){
            if(!copy(item,outPath)) failed=true;
        }
        return null;
    }
    /**
     * Runs the root copy on the calling thread for a single item and drops its success flag.
     */
    public static void extract(BackupItem item,String outputPath){
        copy(item,outputPath);
    }
    private static boolean copy(BackupItem item,String outputPath){
        // Adds a slash only when the directory lacks one, so "/sdcard/out" with item name "a.db"
        // gives "/sdcard/out/a.db".
        String out=(outputPath.endsWith("/") ? outputPath : outputPath+"/")+item.getName();
        try {
            // Success means `cp` exited with 0. Any exception, such as the shell dying, counts as
            // failure.
            return Shell.Pool.SU.run("cp "+shellQuote(item.archivePath)+" "+shellQuote(out))==0;
        }catch(Exception fw){
            fw.printStackTrace();
            return false;
        }
    }
    private static String shellQuote(String s){
        // Wraps the text in single quotes and turns each inner quote into '\'' so the shell reads
        // it literally: it's becomes 'it'\''s'.
        return "'"+s.replace("'","'\\''")+"'";
    }
}
