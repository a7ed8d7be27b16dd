/*
 * Full-screen dialog that lets the user walk the directory tree and pick a folder, reporting it
 * through DirListener. Each step, by tapping a row or pressing back, replaces the DirAdapter with
 * a new one for the target folder and updates the current-directory label. The adapter field is
 * the only navigation state. The confirm button hands the adapter's current path to the listener
 * and closes the dialog.
 */
package com.obnenor.onnandbup.dirchooser;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

import java.io.File;

public class DirChooserDialog extends Dialog implements android.view.View.OnClickListener {

    private DirListener listener;
    private DirAdapter adp;

    public DirChooserDialog(Context context, String path, DirListener listener) {
        super(context, R.style.Dialog);

        setContentView(R.layout.dialog_dir_chooser);

        this.listener = listener;

        // -1 is MATCH_PARENT, so the dialog fills the window in both directions.
        getWindow().setLayout(-1, -1);

        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);

        // A null, empty, missing or non-directory path falls back to /mnt.
        File fPath;
        if (path != null && path.length() > 0) {
            fPath = new File(path);
            if (!fPath.exists() || !fPath.isDirectory())
                fPath = new File("/mnt");
        } else {
            fPath = new File("/mnt");
        }

        adp = new DirAdapter(fPath);
        ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
        ((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
        ((ListView) findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Tapping row 0 of a non-root folder opens its parent, so going up and going down
                // share this path.
                File f = adp.getFile(position);
                adp = new DirAdapter(f);
                ((ListView) findViewById(R.id.listView1)).setAdapter(adp);

                ((TextView) findViewById(R.id.md5_ico)).setText("当前目录：" + f.getAbsolutePath());
            }
        });

        ((TextView) findViewById(R.id.md5_ico)).setText("当前目录：" + adp.getCurrentDir());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-up is handled here, and it is consumed, so the Dialog's own back handling,
        // which acts on key-up, does not close the dialog; key-down still passes to super.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {

            if (adp.getCurrentDir().equals("/"))
                dismiss();
            else {
                // Away from the root the adapter has the parent at index 0, so this steps up one
                // level.
                File f = adp.getFile(0);
                Log.d("zzz", f.getAbsolutePath());
                adp = new DirAdapter(f);
                ((ListView) findViewById(R.id.listView1)).setAdapter(adp);

                ((TextView) findViewById(R.id.md5_ico)).setText("当前目录：" + f.getAbsolutePath());
            }

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                listener.onSelect(adp.getCurrentDir());
                dismiss();
                break;
            case R.id.button2:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Callback for the chosen path; FileChooserDialog reuses it for file paths.
     */
    public interface DirListener {
        void onSelect(String currentDir);
    }

}
