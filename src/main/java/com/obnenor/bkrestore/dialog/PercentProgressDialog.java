/*
 * Shows a non-cancelable dialog with a title, a progress bar and a percentage label, and the
 * constructor builds and displays it. Callers push values with updateProgress and may retitle it
 * with setTitle. They must call dismiss themselves, since the user cannot close it.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.Keys;

public class PercentProgressDialog {

    private View root;
    private AlertDialog dialog;

    public PercentProgressDialog(Context ctx, String title) {
        root = LayoutInflater.from(ctx).inflate(R.layout.dialog_percent_progress, null);
        ((TextView)root.findViewById(R.id.text_title)).setText(title);

        // Built with create() rather than show() so the keep-screen-on flag lands on the window
        // before it is displayed.
        dialog = new AlertDialog.Builder(ctx)
                .setView(root)
                .setCancelable(false)
                .create();

        // set keep screen on flag depending if the user has the setting enabled
        if (Keys.keepScreenOnWhileRestoring(ctx)) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        dialog.show();
    }

    public PercentProgressDialog setTitle(String title) {
        ((TextView)root.findViewById(R.id.text_title)).setText(title);
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The same value feeds both the label and the bar, so 42 reads as (42%).
     */
    public void updateProgress(int progress) {
        ((TextView)root.findViewById(R.id.text_percent))
                .setText("("+progress+"%)");
        ((ProgressBar)root.findViewById(R.id.progressBar)).setProgress(progress);
    }
}
