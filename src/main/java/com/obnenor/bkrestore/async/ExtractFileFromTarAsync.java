/*
 * Extracts chosen entries from a nandroid partition archive into a directory with busybox `tar`
 * run as root, choosing the command by the archive's class. doInBackground walks the item list and
 * passes each item through doExtractFile, which callers can also run directly on their own thread.
 * Split TWRP parts are read from each item's parentFile, and compressed archives use tar's gzip
 * option. Split CWM paths starting with "@" are joined with `cat` and piped into `tar`. With no
 * listener, a progress dialog appears at construction and a toast ends the run; otherwise only the
 * listener is called.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obnenor.bkrestore.data.nandroid_files.CompressedBackupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_files.SplitCWMBackupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.SplitTWRPBackupFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.listener.FileExtractListener;

import eu.chainfire.libsuperuser.Shell;

import java.io.InputStream;
import java.util.List;

public class ExtractFileFromTarAsync extends AsyncTask<Void,Void,Void> {
    private NandroidFileItem nandroidFile;
    private List<BackupItem> itms;
    private String outPath;
    private FileExtractListener listener;
    private ProgressDialog prj;
    /**
     * True once any entry fails; later entries are still attempted.
     */
    private boolean failed;

    public ExtractFileFromTarAsync(Context c, List<BackupItem> items,
                                   NandroidFileItem file, String outputPath,
                                   FileExtractListener listener){
        this.itms=items;
        this.nandroidFile=file;
        this.outPath=outputPath;
        this.listener=listener;
        if (listener==null){
            prj=new ProgressDialog(c);
            prj.setCancelable(false);
            prj.setMessage("Extracting File...");
            prj.show();
        }
    }
    @Override
    protected Void doInBackground(Void... voids) {
        for(BackupItem bItm:itms){
            if(!doExtractFile(bItm,outPath,nandroidFile)) failed=true;
        }
        return null;
    }

    public static boolean doExtractFile(BackupItem itm, String outDir, NandroidFileItem nandroidFile){
        // The archive's folder structure is dropped: "/sdcard/x" plus item name "f.xml" writes
        // "/sdcard/x/f.xml", so two items with the same name overwrite each other.
        String out=(outDir.endsWith("/") ? outDir : outDir+"/")+itm.getName();
        // Each item of a split TWRP backup records the part file that holds it, so the archive
        // path comes from the item, not from the backup file.
        if(nandroidFile instanceof SplitTWRPBackupFileItem){
             return extractUsingTar(itm.parentFile,itm.archivePath,out);
        }
        else if(nandroidFile instanceof CompressedBackupFileItem){
            return extractCompressedTar(nandroidFile.getPath(),itm.archivePath,out);
        }
        else if(nandroidFile instanceof SplitCWMBackupFileItem){
            // A leading "@" marks a path naming several split parts; without it the path is read
            // as a single tar file.
            if(nandroidFile.getPath().startsWith("@"))
                return extractSplitCWMFile(nandroidFile.getPath(),itm.archivePath,out);
            else
                return extractUsingTar(nandroidFile.getPath(),itm.archivePath,out);
        }
        else{
            return extractUsingTar(nandroidFile.getPath(),itm.archivePath,out);
        }
    }
    private static boolean extractSplitCWMFile(String myPaths,String filePath,String outPath){
        // Tar member names are matched without a leading slash, so "/data/x" is looked up as
        // "data/x".
        filePath=filePath.startsWith("/") ? filePath.substring(1) : filePath;
        myPaths=myPaths.replace("@","");
        // The "@" is removed and the text is split on `" "` between part names. The first name,
        // cut at its last dot, becomes a glob prefix: "backup.tar.a" gives "backup.tar", and `cat`
        // reads every backup.tar* file in the shell's glob order.
        String[] paths=myPaths.split("\" \"");
        String secondPart=paths[0].substring(0,paths[0].lastIndexOf('.'));
        try {
            // `-O` sends the member's bytes to stdout, which is redirected into the output file,
            // so only the content is restored, not ownership or modes.
            return Shell.Pool.SU.run("cat "+shellQuote(secondPart)+"* | busybox tar -Ox -f - " + shellQuote(filePath) + " > "+shellQuote(outPath))==0;
        }catch(Shell.ShellDiedException sh){
            sh.printStackTrace();
            return false;
        }
    }
    private static boolean extractCompressedTar(String filePath, String tarPath, String outputPath){
        tarPath=tarPath.startsWith("/") ? tarPath.substring(1) : tarPath;
        // A leading "$" on the archive path is stripped before the path reaches tar.
        filePath=filePath.startsWith("$") ? filePath.substring(1) : filePath;
        try {
            // `-z` makes busybox tar decompress with gzip; a zero exit status is success.
            return Shell.Pool.SU.run("busybox tar -Oxz -f " + shellQuote(filePath) + " " + shellQuote(tarPath) + " > "+shellQuote(outputPath))==0;
        }catch(Shell.ShellDiedException sh){
            sh.printStackTrace();
            return false;
        }
    }
    private static boolean extractUsingTar(String filePath,String tarPath,String outputPath){
        tarPath=tarPath.startsWith("/") ? tarPath.substring(1) : tarPath;
        try {
            // Plain tar read. A nonzero exit, for example when the member isn't in the archive,
            // gives false.
            return Shell.Pool.SU.run("busybox tar -Ox -f "+shellQuote(filePath)+" " +
                    ""+shellQuote(tarPath)+" > "+shellQuote(outputPath))==0;
        }catch(Shell.ShellDiedException sh){
            sh.printStackTrace();
            return false;
        }

    }

    private static String shellQuote(String s){
        return "'"+s.replace("'","'\\''")+"'";
    }

    private void extract(InputStream input){
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // With a listener, no toast is made and the failed flag is never passed on; the listener
        // only learns that the run ended.
        if(listener==null){
            try {
                if(prj!=null)
                    prj.dismiss();
            }catch(Exception e){

            }
            Toast.makeText(prj.getContext(),failed ? "File extraction failed" : "File extracted to "+outPath, Toast.LENGTH_LONG)
                    .show();
        }
        else{
            listener.onFileExtract();
        }
    }
}
