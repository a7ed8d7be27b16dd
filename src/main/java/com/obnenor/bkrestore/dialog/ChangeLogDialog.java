/*
 * Builds a change-log alert whose message is HTML read from the app's assets, with a close button
 * and a rate button that opens a store search through an ACTION_VIEW intent. All setup happens in
 * the constructor, including the synchronous asset read through readLog, so show() only turns the
 * prepared builder into a dialog.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.obnenor.bkrestore.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangeLogDialog {

    private AlertDialog.Builder dialogBuilder;

    public ChangeLogDialog(final Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder
                .setTitle(R.string.change_log)
                .setPositiveButton(R.string.button_close,
                        null)
                .setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://search?q=pname:com.example.bkrestore"));
                        // If no installed activity accepts the store link, startActivity throws
                        // and a short toast is shown instead of a crash.
                        try {
                            context.startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(
                                    context,
                                    R.string.no_app_to_open_this,
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                })
                .setMessage(Html.fromHtml(readLog(context)));
    }

    /**
     * Joins the asset's lines with no separator, because readLine strips line endings, so line
     * breaks must come from HTML tags in the asset. On any failure it returns a fixed plain error
     * string, so the dialog still opens.
     */
    private String readLog(Context context) {
        try {
            InputStream is = context.getAssets().open("change_log");
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = buf.readLine()) != null) {
                sb.append(line);
            }
            buf.close();
            return sb.toString();

        } catch (Exception e) {
            return "Unable to open change log!";
        }

    }

    /**
     * Each call creates a new dialog from the same builder, so two calls show two dialogs.
     */
    public void show() {
        dialogBuilder.create().show();
    }
}
