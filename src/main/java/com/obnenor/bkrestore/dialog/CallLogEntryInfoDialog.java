/*
 * Builds and immediately shows a dialog titled with the given number. It reports the duration,
 * geocoded location and country of the call log row the cursor is positioned on.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

public class CallLogEntryInfoDialog {
    private View root;
    private AlertDialog d;
    /**
     * The cursor must already sit on a row and carry a duration column, since getColumnIndex
     * returns -1 for a missing column and reading index -1 fails.
     */
    public CallLogEntryInfoDialog(Context c, Cursor entry, String number){
        root = LayoutInflater.from(c).inflate(R.layout.dialog_call_log_entry_info, null);

        ((TextView)root.findViewById(R.id.text_call_dur)).setText(
                formatCallDuration(entry.getInt(entry.getColumnIndex(CallLog.Calls.DURATION))));

        // An older calls table has neither column; the fields then stay empty.
        int location = entry.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION);
        ((TextView)root.findViewById(R.id.text_location)).setText(
                location < 0 ? null : entry.getString(location)
        );

        int country = entry.getColumnIndex(CallLog.Calls.COUNTRY_ISO);
        ((TextView)root.findViewById(R.id.text_country)).setText(
                country < 0 ? null : entry.getString(country)
        );

        d = new AlertDialog.Builder(c)
                .setTitle(number)
                .setView(root)
                .setNegativeButton(R.string.button_close, null).show();
    }

    /**
     * Splits seconds into whole minutes and a remainder with no hour step: 45 gives 45s, 125 gives
     * 2m 5s and 3725 gives 62m 5s.
     */
    private String formatCallDuration(int duration){
        StringBuilder sbuf = new StringBuilder();
        int sec = (duration) % 60;
        int min = (duration) / 60;
        if (min > 0) {
            sbuf.append(min + "m ");
        }
        sbuf.append(sec + "s");
        return sbuf.toString();
    }
}
