/*
 * Prompts for a new title for a NandroidBackup, pre-filled with its current title. On confirm, the
 * trimmed text goes to backup.rename and then RenameListener.onRename fires so the caller can
 * refresh. Cancel does nothing.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;

public class RenameNandroidBackupDialog {

    private AlertDialog dialog;
    private View root;
    private NandroidBackup backup;
    private RenameListener listener;

    public interface RenameListener {
        void onRename();
    }

    public RenameNandroidBackupDialog(Context ctx, NandroidBackup backup, RenameListener listener) {
        this.backup = backup;
        this.listener = listener;
        root = LayoutInflater.from(ctx).inflate(R.layout.dialog_rename_nandroid_backup, null);
        ((EditText)root.findViewById(R.id.editTextName)).setText(backup.getTitle());
        dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.rename)
                .setView(root)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trimming first means input made only of spaces counts as empty. The
                        // rename and the callback are then skipped, yet the dialog still closes as
                        // after any button.
                        String newName = ((EditText)root.findViewById(R.id.editTextName))
                                .getText().toString().trim();
                        if (!newName.isEmpty()) {
                            backup.rename(newName);
                            // Fired only after rename has run.
                            listener.onRename();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
