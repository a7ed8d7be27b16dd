/*
 * Shows a non-cancelable two-level restore progress dialog that the constructor displays and that
 * stays until dismiss is called. The main bar counts finished items out of a total fixed at
 * construction. The second bar tracks the item in progress and switches between indeterminate and
 * counted modes. For that bar, startSecondProgress must come before updateSecondProgress, since
 * the count text reads its maximum back from the bar.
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

public class RestoreProgressDialog {

    /**
     * Upper bound of the main bar and the denominator of its label; nothing changes it after
     * construction.
     */
    private int total;
    private AlertDialog dialog;
    private View root;

    public static final String
            ACTION_UPDATE_TITLE = "A",
            ACTION_UPDATE_TOTAL_PROGRESS = "B",
            ACTION_SET_PROGRESS_INDETERMINATE = "D",
            ACTION_START_SECOND_PROGRESS = "F",
            ACTION_UPDATE_SECOND_PROGRESS = "C";

    public RestoreProgressDialog(Context ctx, String title, int total) {
        this.total = total;
        root = LayoutInflater.from(ctx).inflate(R.layout.dialog_restore_progress, null);
        ((ProgressBar) root.findViewById(R.id.progressBar)).setMax(total);
        ((TextView)root.findViewById(R.id.text_title)).setText(title);
        ((TextView)root.findViewById(R.id.text_percent)).setText("0 of " + total + " Finished");
        // Built with create() so the keep-screen-on flag is added before show().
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

    public RestoreProgressDialog setTitle(String title) {
        ((TextView)root.findViewById(R.id.text_title)).setText(title);
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * With total 12, passing 5 fills the main bar to 5 of 12 and the label reads 5 of 12 Finished.
     * Returns this for chaining.
     */
    public RestoreProgressDialog updateMainProgress(int progress) {
        ((TextView)root.findViewById(R.id.text_percent))
                .setText(progress + " of " + total + " Finished");
        ((ProgressBar)root.findViewById(R.id.progressBar)).setProgress(progress);

        return this;
    }

    public void setSecondIndeterminate() {
        ((ProgressBar)root.findViewById(R.id.progressBar2)).setIndeterminate(true);
        // The count label is hidden because an indeterminate bar has no meaningful n of max.
        root.findViewById(R.id.text_count).setVisibility(View.GONE);
    }

    /**
     * Resets the second bar for a new unit of work, starting its label at 0 of max.
     */
    public void startSecondProgress(int max) {
        ((ProgressBar)root.findViewById(R.id.progressBar2)).setIndeterminate(false);
        ((ProgressBar)root.findViewById(R.id.progressBar2)).setMax(max);
        ((ProgressBar)root.findViewById(R.id.progressBar2)).setProgress(0);
        root.findViewById(R.id.text_count).setVisibility(View.VISIBLE);
        ((TextView)root.findViewById(R.id.text_count)).setText("0 of " + max);
    }

    /**
     * After startSecondProgress(40), calling this with 10 shows 10 of 40.
     */
    public void updateSecondProgress(int count) {
        ((ProgressBar)root.findViewById(R.id.progressBar2)).setProgress(count);
        ((TextView)root.findViewById(R.id.text_count))
                .setText(count + " of " + ((ProgressBar)root.findViewById(R.id.progressBar2)).getMax() );
    }
}
