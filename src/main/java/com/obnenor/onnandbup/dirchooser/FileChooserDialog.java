/*
 * Full-screen dialog for picking one file whose name ends with one of the given suffixes,
 * reporting its absolute path through the shared DirListener. Tapping a folder or pressing back
 * builds a new FileAdapter with the same suffixes, while tapping a file reports it and closes the
 * dialog. There is no confirm button, only cancel. Like the folder chooser, its only navigation
 * state is the adapter field.
 */
package com.obnenor.onnandbup.dirchooser;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

import java.io.File;

public class FileChooserDialog extends Dialog implements View.OnClickListener {

    private DirChooserDialog.DirListener listener;
    private FileAdapter adp;
    private String path;
    /**
     * Kept so every rebuilt adapter filters with the same suffixes.
     */
    private String[] type;

    public FileChooserDialog(Context context, String[] type, String msg, DirChooserDialog.DirListener listener) {
        super(context, R.style.DialogDark);

        setContentView(R.layout.dialog_file_chooser);

        this.listener = listener;
        this.type = type;

        getWindow().setLayout(-1, -1);

        findViewById(R.id.button2).setOnClickListener(this);
        ((TextView) findViewById(R.id.msg)).setText(msg);

        File fPath;
        if (path != null && path.length() > 0) {
            fPath = new File(path);
            if (!fPath.exists() || !fPath.isDirectory())
                fPath = getDefault();
        } else
            fPath = getDefault();

        adp = new FileAdapter(fPath, type);
        ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
        ((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
        ((ListView) findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                File f = adp.getFile(position);
                // A folder, including the parent at row 0, opens in place; a file ends the dialog
                // with its full path.
                if (f.isDirectory())
                    adp = new FileAdapter(f, type);
                else {
                    FileChooserDialog.this.listener.onSelect(adp.getFile(position).getAbsolutePath());
                    FileChooserDialog.this.dismiss();
                }

                ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Key-up is consumed, so back climbs one folder instead of closing the dialog, and closes
        // it only at /.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {

            if (adp.getCurrentDir().equals("/"))
                dismiss();
            else {
                // Away from / the adapter always has the parent at index 0.
                File f = adp.getFile(0);
                Log.d("zzz", f.getAbsolutePath());
                adp = new FileAdapter(f, type);
                ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
            }

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Uses /sdcard when that path exists, otherwise the platform's external storage directory.
     */
    private File getDefault() {
        File f = new File("/sdcard");
        if (!f.exists())
            f = Environment.getExternalStorageDirectory();
        return f;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The only button cancels, and the listener is not called.
            case R.id.button2:
                dismiss();
                break;
            default:
                break;
        }
    }

}
