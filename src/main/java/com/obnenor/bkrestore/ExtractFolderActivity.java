/*
 * Starts ExtractFolderService with the output path and the list of items, plus a Messenger
 * wrapping this activity's handler, then mirrors the service's messages on screen. Message 0
 * supplies the list that backs the adapter, 1 updates one row's status, 3 and 4 set the text and
 * the percentage, and 2 closes the activity. Back is swallowed, so the screen stays until message
 * 2 arrives.
 */
package com.obnenor.bkrestore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.data.ExtractBackupItem;
import com.obnenor.bkrestore.service.ExtractFolderService;

import java.io.Serializable;
import java.util.List;

public class ExtractFolderActivity extends SherlockActivity {
    /**
     * Null until message 0 arrives; status updates sent before that are dropped.
     */
    private ExtractFolderAdatper adp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_backup_activty);
        String output_path = getIntent().getStringExtra("output_path");
        @SuppressWarnings("unchecked")
        List<ExtractBackupItem> d = (List<ExtractBackupItem>) getIntent().getSerializableExtra("data");
        Intent i = new Intent(this, ExtractFolderService.class);
        i.putExtra("output_path", output_path);
        i.putExtra("data", (Serializable) d);
        // The handler is a field created while the activity is built on the main thread, so the
        // service's messages are handled on the main thread.
        Messenger messenger = new Messenger(handler);
        i.putExtra("msg", messenger);
        startService(i);
        // prog_percent stays hidden for the whole run.
        findViewById(R.id.prog_percent).setVisibility(View.GONE);
    }

    // Messages from ExtractFolderService: 0 list, 1 item status, 2 finished, 3 text, 4 percent
    private Handler handler = new Handler() {
        // Handles the message codes listed above.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    ((TextView) findViewById(R.id.txt)).setText(msg.obj.toString());
                    break;
                case 0: {
                    @SuppressWarnings("unchecked")
                    List<ExtractBackupItem> dat = (List<ExtractBackupItem>) msg.obj;
                    adp = new ExtractFolderAdatper(dat);
                    ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
                    break;
                }
                case 4: {
                    ((TextView) findViewById(R.id.percent)).setText(msg.arg1 + "%");
                    ((ProgressBar) findViewById(R.id.progressBar2)).setProgress(msg.arg1);
                    break;
                }
                case 1: {
                    if (adp != null) {
                        // arg1 is the row index and arg2 the new status.
                        adp.update(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case 2:
                    // Message 2 is the only way this screen closes, since Back is consumed below.
                    finish();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed while the service runs, so the user can't leave before message
        // 2.
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the list from message 0; update changes items in place and redraws.
     */
    private class ExtractFolderAdatper extends BaseAdapter {
        private List<ExtractBackupItem> data;

        public ExtractFolderAdatper(List<ExtractBackupItem> d) {
            data = d;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * loc must be a valid index into the list, otherwise data.get throws
         * IndexOutOfBoundsException.
         */
        public void update(int loc, int status) {
            ExtractBackupItem itm = data.get(loc);
            itm.status = status;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_convert_backup, null);
            }
            ExtractBackupItem i = data.get(position);
            ((TextView) v.findViewById(R.id.txt)).setText(i.path);
            // Status 0 shows the minus icon and textView4, 1 the prog view and textView3, 2 the
            // tick icon with warn_1, and 3 the cancel icon with textView2; any other value leaves
            // the row as it was.
            switch (i.status) {
                case 0:
                    v.findViewById(R.id.prog).setVisibility(View.GONE);
                    v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) v.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_minus);
                    v.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    v.findViewById(R.id.textView2).setVisibility(View.GONE);
                    v.findViewById(R.id.textView3).setVisibility(View.GONE);
                    v.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    v.findViewById(R.id.prog).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ico).setVisibility(View.GONE);
                    v.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    v.findViewById(R.id.textView2).setVisibility(View.GONE);
                    v.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
                case 2:
                    v.findViewById(R.id.prog).setVisibility(View.GONE);
                    v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) v.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_tick);
                    v.findViewById(R.id.warn_1).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.textView2).setVisibility(View.GONE);
                    v.findViewById(R.id.textView3).setVisibility(View.GONE);
                    v.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
                case 3:
                    v.findViewById(R.id.prog).setVisibility(View.GONE);
                    v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) v.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_cancel);
                    v.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    v.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.textView3).setVisibility(View.GONE);
                    v.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
            }
            return v;
        }
    }
}
