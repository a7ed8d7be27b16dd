/*
 * Finds the entries that match a list of path filters inside a nandroid backup's data partition
 * archive, then extracts them to an output path and reports the result through a
 * FindExtractListener. The constructor starts the work at once by showing a non-cancelable
 * progress dialog. The archive type then selects a tar or dup filesystem reader, which calls
 * onLoad with the matching items. A non-empty list goes to the tar or dup extractor, which ends in
 * onFileExtract or onCancel. The progress dialog field is shared across these callbacks.
 */
package com.obnenor.bkrestore.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Keys;

import java.util.List;

public class FindAndExtractFileFromNandroidBackupAsync implements LoadNandroidFileFilesystemListener,FileExtractListener {
    private Context c;
    private List<String> filter;
    private String outPath;
    private FindExtractListener listener;
    private NandroidBackup backup;
    private ProgressDialog prj;
    public FindAndExtractFileFromNandroidBackupAsync(Context context, List<String> filter,
                                                     NandroidBackup backup,
                                                     String outputPath,
                                                     FindExtractListener listener){
        this.c=context;
        this.filter=filter;
        Log.d("zzz",filter.toString());
        this.outPath=outputPath;
        this.backup=backup;
        this.listener=listener;
        // The search starts as a side effect of construction, so the caller starts nothing else;
        // the dialog and async tasks are created from the constructor's thread.
        findDataInBackup();
    }
    private void findDataInBackup(){
        prj=new ProgressDialog(c);
        prj.setCancelable(false);
        prj.setMessage("Finding data in backup...");
        // The keep-screen-on flag is added before show(), so the screen stays awake for the whole
        // search and extraction.
        if(Keys.keepScreenOnWhileLoading(c)){
            prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        prj.show();
        NandroidFileItem dataFile=backup.getDataPartitionFile();
        // Only TAR and DUP data partitions can be searched; any other archive type dismisses the
        // progress dialog and shows an error, and the listener's onFail runs only after the user
        // presses Close.
        switch(NandroidFileItem.getArchiveType(dataFile)){
            case TAR:
                // The tar reader also gets the raw archive size; this object receives its onLoad
                // or onCancel callback.
                ReadTarFileSystem mReadTar=new ReadTarFileSystem(dataFile.getPath(),
                        filter,
                        dataFile.getRawFileSize(),
                        this);
                mReadTar.execute();
                break;
            case DUP:
                ReadDupAsync readDupAsync=new ReadDupAsync(dataFile.getPath(),
                        filter,
                        this);
                readDupAsync.execute();
                break;
            default:
                prj.dismiss();
                new AlertDialog.Builder(c).setMessage("Data not found!")
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onFail();
                            }
                        })
                        .show();
        }
    }
    private void extractData(List<BackupItem> items){
        prj.setMessage("Extracting data...");
        // Only the first item's class picks the extractor, so the list is expected to hold one
        // item type from a single reader; onLoad has already ruled out an empty list.
        if(items.get(0) instanceof TarBackupItem){
            ExtractFileFromTarAsync extractFileFromTarAsync=new ExtractFileFromTarAsync(c,items,
                    backup.getDataPartitionFile(),
                    outPath,this);
            extractFileFromTarAsync.execute();
        }
        else if(items.get(0) instanceof DupBackupItem){
            ExtractFileFromDupAsync extractFileFromDupAsync=new ExtractFileFromDupAsync(c,
                    items,
                    outPath,
                    this);
            extractFileFromDupAsync.execute();
        }
        else{
            // Exceptions from dismissing the dialog are ignored here.
            try {
                prj.dismiss();
            } catch (Exception e) {

            }

        }
    }

    @Override
    public void onLoad(List<BackupItem> items) {
            // An empty result is not an error from the reader, so it is turned into a failure
            // here, and onFail is deferred until the Close button is pressed.
            if(items.size()==0){
                try {
                    prj.dismiss();
                }catch(Exception e){

                }
                new AlertDialog.Builder(c).setMessage("Data not found in backup.")
                        .setCancelable(false)
                        .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onFail();
                            }
                        })
                        .show();
            }
            else{
                extractData(items);
            }

    }

    /**
     * Progress values are ignored; the dialog only changes its message text.
     */
    @Override
    public void onProgress(int p) {

    }

    @Override
    public void onCancel() {
        // onFail is reported whether or not the dialog was still showing.
        if(prj.isShowing()){
            try{
                prj.dismiss();
            }catch(Exception ex){}
        }
        listener.onFail();
    }

    @Override
    public void onFileExtract() {
        // On success the dialog is closed before the caller is told, so the caller can show its
        // own UI.
        prj.dismiss();
        listener.onExtract();
    }

    /**
     * Callback to the creator: onExtract after a successful extraction, onFail after a cancel or
     * when no data is found.
     */
    public interface FindExtractListener{
        void onExtract();
        void onFail();
    }
}
