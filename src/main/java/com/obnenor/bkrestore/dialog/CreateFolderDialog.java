/*
 * Asks for a folder name and, on Create, makes that folder under the given path through a root
 * shell, then hands the full new path to the listener. The dialog is shown from the constructor.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obnenor.bkrestore.R;

import eu.chainfire.libsuperuser.Shell;

public class CreateFolderDialog {
    private AlertDialog d;
    private String cPath;
    private View root;
    private OnCreateFolderListener listener;
    public CreateFolderDialog(Context c, String path, OnCreateFolderListener listener){
        this.cPath = path;
        this.listener = listener;
        root = LayoutInflater.from(c).inflate(R.layout.dialog_create_folder, null);
        d = new AlertDialog.Builder(c)
                .setTitle("New Folder")
                .setView(root)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createFolder();
                    }
                }).show();
    }

    private void createFolder(){
        String folderName = ((EditText)root.findViewById(R.id.editTextName)).getText().toString().trim();
        // The name is trimmed first, so a blank entry only shows a toast; the dialog still closes
        // because the positive button dismisses it.
        if(folderName.isEmpty()){
            Toast.makeText(root.getContext(), "Folder Name Cannot Be Empty!", Toast.LENGTH_LONG).show();
        } else {
            String folderPath = cPath;
            // Joins with exactly one slash: /sdcard plus New gives /sdcard/New, and / plus New
            // gives /New.
            if(!folderPath.endsWith("/"))
                folderPath += "/";
            folderPath += folderName;
            // Each ' in the path becomes '\'' so it closes, escapes and reopens the quoting. Any
            // exception is swallowed, and the listener is still called whether or not mkdir
            // worked.
            try {
                // single-quote the path so the shell treats it literally
                Shell.Pool.SU_2.run("mkdir '" + folderPath.replace("'", "'\\''") + "'");
            } catch (Exception e) {}

            listener.onCreate(folderPath);
        }
    }

    public interface OnCreateFolderListener {
        void onCreate(String path);
    }
}
