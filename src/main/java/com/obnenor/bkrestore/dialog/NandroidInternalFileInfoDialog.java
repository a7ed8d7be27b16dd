/*
 * Builds and immediately shows a read-only properties dialog for one file inside a Nandroid
 * backup. It fills in name, parent folder, modification date, size, guessed type, numeric
 * permissions and owner:group from the BackupItem. Its one action hands that same item back
 * through FileOptionSelectCallback so the caller can extract it.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;

import java.net.URLConnection;

public class NandroidInternalFileInfoDialog {

    private AlertDialog dialog;
    private View root;
    private BackupItem item;
    private FileOptionSelectCallback listener;

    public interface FileOptionSelectCallback {
        void onExtract(BackupItem item);
    }

    public NandroidInternalFileInfoDialog(Context context, BackupItem backupItem, FileOptionSelectCallback cb) {
        this.item = backupItem;
        this.listener = cb;
        root = LayoutInflater.from(context).inflate(R.layout.dialog_nandroid_interal_file_info, null);
        // The type is guessed from the name's extension alone; for an unknown extension this is
        // null and the type field stays blank. The parent folder is the path cut at the last
        // occurrence of the name, so path /data/app/base.apk with name base.apk shows /data/app/.
        String fileType = URLConnection.guessContentTypeFromName(item.getName());
        ((TextView)root.findViewById(R.id.fname_textview)).setText(item.getName());
        ((TextView)root.findViewById(R.id.parent_text)).setText(item.path.substring(0, item.path.lastIndexOf(item.getName())));
        ((TextView)root.findViewById(R.id.last_mod_text)).setText(item.date);
        ((TextView)root.findViewById(R.id.fsize_text)).setText(item.getSize());
        ((TextView)root.findViewById(R.id.ftype_text)).setText(fileType);
        ((TextView)root.findViewById(R.id.perms_text)).setText(item.getPermissionsAsNumber());
        ((TextView)root.findViewById(R.id.owner_text)).setText(item.owner + ":" + item.group);
        // The close button needs no listener, and the dialog dismisses itself after either button.
        dialog = new AlertDialog.Builder(context)
                .setView(root)
                .setTitle("File Properties")
                .setNegativeButton(R.string.button_close, null)
                .setPositiveButton("Extract File", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onExtract(item);
                    }
                })
                .show();

    }

}
