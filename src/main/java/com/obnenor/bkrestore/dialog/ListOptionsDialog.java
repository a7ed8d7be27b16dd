/*
 * Builds a cancelable alert that lists adapter items under a title with a close button; item taps
 * go to the caller's click listener or to a listener that does nothing. The third constructor
 * wraps a list of strings in StringListAdapter so callers need no adapter of their own.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.adp.StringListAdapter;

import java.util.List;

public class ListOptionsDialog {

    private AlertDialog.Builder dialogBuilder;

    public ListOptionsDialog(Context context, String title, BaseAdapter adp,
                             DialogInterface.OnClickListener lis) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(title).setAdapter(adp, lis);
        dialogBuilder
                .setPositiveButton(R.string.button_close, null);
    }

    /**
     * For lists that only display entries; tapping an item performs no action.
     */
    public ListOptionsDialog(Context context, String title, BaseAdapter adp) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        // an empty listener still lets a tap on an item close the dialog
        dialogBuilder.setTitle(title).setAdapter(adp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialogBuilder
                .setPositiveButton(R.string.button_close, null);
    }

    public ListOptionsDialog(Context context, String title, List<String> data,
                             DialogInterface.OnClickListener lis) {
        // The adapter is built from the given list before the builder, and the listener receives
        // the index of the tapped string.
        BaseAdapter adp = new StringListAdapter(data);
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(title).setAdapter(adp, lis);
        dialogBuilder
                .setPositiveButton(R.string.button_close, null);
    }

    public void show() {
        dialogBuilder.create().show();
    }
}
