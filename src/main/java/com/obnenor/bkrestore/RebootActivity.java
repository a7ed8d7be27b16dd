/*
 * Shows a message passed in the starting intent and, when its button is tapped, reboots the device
 * through RootTools, either normally or into recovery depending on a boolean extra.
 */
package com.obnenor.bkrestore;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class RebootActivity extends SherlockActivity implements View.OnClickListener {

    private boolean recovery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reboot);
        ((TextView) findViewById(R.id.txt)).setText(getIntent().getStringExtra("data") + "");
        recovery = getIntent().getBooleanExtra("recovery", false);
        findViewById(R.id.button1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        reboot();
    }

    private void reboot() {
        if (!recovery) {
            RootTools.restartAndroid();
        } else {
            // The recovery reboot runs a binary from the app's own files directory in a root
            // shell; the command is queued and not waited on, and failures are only printed.
            CommandCapture cmd = new CommandCapture(0, "/data/data/com.obnenor.bkrestore/files/reboot recovery");
            try {
                RootTools.getShell(true).add(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
