/*
 * Starts RestoreAppsService with the restore options copied from its own intent, plus a Messenger
 * that wraps the handler h, and then only reacts to messages the service sends back. The item-list
 * message becomes the adapter, and other messages refresh rows, set status text and percent, or
 * close the screen. Rows read their status straight from the list passed in that message, so a
 * refresh redraws whatever values those items hold at that time.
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.service.RestoreAppsService;

import java.util.List;

public class RestoreAppsActivity extends SherlockActivity {
    // Receives progress updates from RestoreAppsService:
    // 0 = item list, 1 = list changed, 2 = finished, 3 = status text, 4 = percent
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The adapter keeps a reference to the sent list rather than a copy, so later
                    // changes to its items show up on a refresh.
                    adp = new RestoreAppsAdatper((List<RestoreAppItem>) msg.obj);
                    ((ListView) findViewById(R.id.listView1)).setAdapter(adp);
                    break;
                case 1:
                    // A refresh that arrives before the list message is dropped, since adp is
                    // still null.
                    if (adp != null)
                        adp.notifyDataSetChanged();
                    break;
                case 2:
                    // Message 2 finishes the activity, which is how the screen closes once the
                    // service reports completion.
                    finish();
                    break;
                case 3:
                    ((TextView) findViewById(R.id.txt)).setText(msg.obj.toString());
                    break;
                case 4:
                    ((TextView) findViewById(R.id.percent)).setText(msg.arg1 + "%");
                    ((ProgressBar) findViewById(R.id.progressBar2)).setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };
    private RestoreAppsAdatper adp;
    private boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_apps);
        // Keeps the screen on for as long as this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.done).setVisibility(View.GONE);
        String name = getIntent().getStringExtra("name");
        Intent i = new Intent(this, RestoreAppsService.class);
        i.putExtra("name", name);
        i.putExtra("database", getIntent().getStringExtra("database"));
        // Missing user or system extras default to true, so both app groups are included unless
        // the caller says otherwise.
        i.putExtra("user", getIntent().getBooleanExtra("user", true));
        i.putExtra("system", getIntent().getBooleanExtra("system", true));
        // The Messenger lets the service post messages into h, which runs them on this activity's
        // main thread.
        Messenger m = new Messenger(h);
        i.putExtra("msg", m);
        startService(i);
        findViewById(R.id.cprogress).setVisibility(View.GONE);
        findViewById(R.id.tprogress).setVisibility(View.GONE);
        findViewById(R.id.button1).setVisibility(View.GONE);
    }

    private class RestoreAppsAdatper extends BaseAdapter {

        private List<RestoreAppItem> data;

        public RestoreAppsAdatper(List<RestoreAppItem> d) {
            this.data = d;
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
         * Sets one row's status by index and redraws; a loc out of range throws from List.get.
         */
        public void update(int loc, int status) {
            RestoreAppItem i = data.get(loc);
            i.status = status;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so each status case below sets the visibility of all six views. A
            // status outside 0 to 3 leaves whatever a recycled row last showed.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_convert_backup, null);
            RestoreAppItem i = data.get(position);
            ((TextView) view.findViewById(R.id.txt)).setText(i.name);
            // Status 0 shows a minus icon and textView4, 1 shows the prog view and textView3, 2
            // shows a tick icon plus warn_1, and 3 shows a cancel icon and textView2.
            switch (i.status) {
                case 0:
                    view.findViewById(R.id.prog).setVisibility(View.GONE);
                    view.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_minus);
                    view.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    view.findViewById(R.id.textView2).setVisibility(View.GONE);
                    view.findViewById(R.id.textView3).setVisibility(View.GONE);
                    view.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    view.findViewById(R.id.prog).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ico).setVisibility(View.GONE);
                    view.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    view.findViewById(R.id.textView2).setVisibility(View.GONE);
                    view.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
                case 2:
                    view.findViewById(R.id.prog).setVisibility(View.GONE);
                    view.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_tick);
                    view.findViewById(R.id.warn_1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textView2).setVisibility(View.GONE);
                    view.findViewById(R.id.textView3).setVisibility(View.GONE);
                    view.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
                case 3:
                    view.findViewById(R.id.prog).setVisibility(View.GONE);
                    view.findViewById(R.id.ico).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.ico)).setImageResource(R.drawable.ic_action_cancel);
                    view.findViewById(R.id.warn_1).setVisibility(View.GONE);
                    view.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textView3).setVisibility(View.GONE);
                    view.findViewById(R.id.textView4).setVisibility(View.GONE);
                    break;
            }
            return view;
        }
    }

    // Back is swallowed so the restore cannot be left while it runs
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class RestoreAppItem {
        public String name;
        public int status;

        /**
         * New items start at status 0, the minus-icon state.
         */
        public RestoreAppItem(String n) {
            this.name = n;
            status = 0;
        }
    }
}
