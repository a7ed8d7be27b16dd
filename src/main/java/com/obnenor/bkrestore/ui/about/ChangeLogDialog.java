/*
 * Shows an alert dialog whose message is the change_log.txt asset rendered as HTML. The
 * constructor reads the asset, sets the title, close button and message, and shows the dialog
 * straight away.
 */
package com.obnenor.bkrestore.ui.about;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import com.obnenor.bkrestore.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangeLogDialog {

    private AlertDialog.Builder dialogBuilder;

    public ChangeLogDialog(Context context){

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.change_log).setPositiveButton(R.string.button_close, null).
                setMessage(Html.fromHtml(readLog(context)));

        dialogBuilder.show();

    }

    /**
     * readLine drops line terminators, so the lines are joined with no separator, and any visible
     * line breaks must come from HTML tags in the file. Any exception, such as a missing asset,
     * gives a fixed error message instead.
     */
    private String readLog(Context context) {

        try {
            InputStream is = context.getAssets().open("change_log.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder builder = new StringBuilder();

            String str;
            while ((str = reader.readLine()) != null)
                builder.append(str);

            reader.close();
            return builder.toString();

        } catch (Exception e) {
            return "Unable to open change log!";
        }


    }

    /**
     * Each call creates a new dialog from the same builder.
     */
    public void show(){
        dialogBuilder.create().show();
    }
}
