/*
 * Reads MMS images from a backup and shows them in a selectable grid, then exports the chosen ones
 * to a directory the user picks. ReadMMSImagesAsync delivers the items, and the adapter decodes
 * each thumbnail from Main.cache_dir/img/<name>.jpg. Selection state lives in ImageItem wrappers
 * inside the adapter, and the count label is refreshed on each tap. The export button asks for an
 * output path and passes the selected items to ExportMMSImagesAsync. onDestroy empties the img
 * folder of the cache directory.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.export.ExportMMSImagesAsync;
import com.obnenor.bkrestore.async.export.ReadMMSImagesAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportMMSPicturesActivity extends SherlockActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Backup passed in under the intent extra "data".
     */
    private Backup bk;
    /**
     * Null until ReadMMSImagesAsync finishes, which is when init attaches it to the grid.
     */
    private ImageAdapter adp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_mmspictures);
        ((GridView) findViewById(R.id.gridView1)).setOnItemClickListener(ExportMMSPicturesActivity.this);
        bk = (Backup) getIntent().getSerializableExtra("data");
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.preview_mode).setOnClickListener(this);
        // When hasPro is set the preview_mode button is hidden; otherwise the export_mode area is
        // hidden and preview_mode leads to GoProActivity.
        boolean hasPro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ASDFMHASK", false);
        if (hasPro) {
            findViewById(R.id.preview_mode).setVisibility(View.GONE);
        } else {
            findViewById(R.id.export_mode).setVisibility(View.GONE);
        }
        new ReadMMSImagesAsync(bk, this, new ReadMMSImagesAsync.MMSImageReadListener() {
            @Override
            public void onFinishRead(List<BackupItem> data) {
                // An empty list shows a non-cancelable dialog whose only button finishes the
                // activity; init still runs, so an empty grid sits behind it.
                if (data.size() == 0) {
                    new AlertDialog.Builder(ExportMMSPicturesActivity.this)
                            .setMessage("No MMS Images found in backup.")
                            .setTitle(R.string.alert)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
                init(data);
            }

            @Override
            public void onError(String error) {
                new AlertDialog.Builder(ExportMMSPicturesActivity.this)
                        .setMessage(error)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only entries directly inside img/ are deleted; listFiles returns null when the folder is
        // missing, which the check below covers.
        File f = new File(Main.cache_dir, "img/");
        File[] fls = f.listFiles();
        if (fls != null) {
            for (File ff : fls) {
                ff.delete();
            }
        }
    }

    private void init(List<BackupItem> d) {
        adp = new ImageAdapter(d);
        ((GridView) findViewById(R.id.gridView1)).setAdapter(adp);
    }

    /**
     * Toggles the tapped cell by position and rewrites textView2 with the new selected count.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        adp.setSelected(pos);
        ((TextView) findViewById(R.id.textView2)).setText(adp.getSelectedCount() + "");
    }

    /**
     * Wraps each BackupItem in an ImageItem so selection can be tracked without changing the
     * backup items.
     */
    private class ImageAdapter extends BaseAdapter {
        private List<ImageItem> data = new ArrayList<ImageItem>();

        public ImageAdapter(List<BackupItem> d) {
            for (BackupItem b : d) {
                data.add(new ImageItem(b));
            }
        }

        /**
         * Flips the selection rather than setting it, so a second tap on the same cell unselects
         * it.
         */
        public void setSelected(int pos) {
            ImageItem itm = data.get(pos);
            itm.selected = !itm.selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Selected items in grid order; this list is what ExportMMSImagesAsync receives.
         */
        public List<BackupItem> getSelectedImages() {
            List<BackupItem> d = new ArrayList<BackupItem>();
            for (ImageItem i : data) {
                if (i.selected) {
                    d.add(i.itm);
                }
            }
            return d;
        }

        /**
         * Callers here work with positions and the adapter's own methods, so items and ids are not
         * looked up through these.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Counted over all items on each call; with n images, each tap and each export press costs
         * n checks.
         */
        public int getSelectedCount() {
            int cnt = 0;
            for (ImageItem i : data) {
                if (i.selected) {
                    cnt++;
                }
            }
            return cnt;
        }

        /**
         * Reuses the recycled view when given one and sets the checkbox from the item's selected
         * flag before loading the picture.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image_select, null);
            }
            ImageItem itm = data.get(position);
            ((CheckBox) v.findViewById(R.id.checkBox1)).setChecked(itm.selected);
            // Thumbnails are decoded from cache_dir/img/<name>.jpg on each bind; a missing file is
            // logged and the cell is still returned.
            try {
                FileInputStream in = new FileInputStream(
                        new File(Main.cache_dir, "img/" + itm.itm.getName() + ".jpg"));
                try {
                    ((ImageView) v.findViewById(R.id.ico)).setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            return v;
        }
    }

    private class ImageItem {
        /**
         * The backup entry shown in this cell.
         */
        public BackupItem itm;
        /**
         * Starts false, so no image is selected when the grid first loads.
         */
        public boolean selected;

        public ImageItem(BackupItem itm) {
            this.itm = itm;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                // With nothing selected only a toast appears and no dialog opens.
                if (adp.getSelectedCount() == 0) {
                    Toast.makeText(this, "您必须至少选择一张图片导出。", Toast.LENGTH_LONG).show();
                } else {
                    // view_output_selector has its own button1 and editText1; the lookups go
                    // through this view, not the activity, so they don't clash with the activity's
                    // button1.
                    final View view = LayoutInflater.from(this).inflate(R.layout.view_output_selector, null);
                    view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The chooser starts at /sdcard and writes the picked folder into
                            // editText1, which the user can also type into.
                            new DirChooserDialog(ExportMMSPicturesActivity.this, "/sdcard", new DirChooserDialog.DirListener() {
                                @Override
                                public void onSelect(String path) {
                                    ((EditText) view.findViewById(R.id.editText1)).setText(path);
                                }
                            }).show();
                        }
                    });
                    new AlertDialog.Builder(this)
                            .setMessage("选择输出目录。")
                            .setTitle(R.string.export_mms_pictures)
                            .setView(view)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The path is read when OK is pressed; only an empty path is
                                    // refused, and the dialog closes either way.
                                    String path = ((EditText) view.findViewById(R.id.editText1)).getText().toString();
                                    if (path.length() == 0) {
                                        Toast.makeText(ExportMMSPicturesActivity.this,
                                                "You must specify a path to export to.", Toast.LENGTH_LONG).show();
                                    } else {
                                        new ExportMMSImagesAsync(ExportMMSPicturesActivity.this, adp.getSelectedImages(), path).execute();
                                    }
                                }
                            }).setNegativeButton(R.string.button_cancel, null).show();
                }
                break;
            case R.id.preview_mode:
                // The "data" extra carries the feature title for GoProActivity.
                Intent in = new Intent(this, GoProActivity.class);
                in.putExtra("data", getString(R.string.export_mms_pictures));
                startActivity(in);
                break;
        }
    }
}
