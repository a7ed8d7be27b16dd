/*
 * Supplies a fixed two-row list for choosing how user dictionary words are restored: row 0 shows
 * the merge strings and row 1 the overwrite strings. getView fills each row of the
 * restore_data_list_item layout through getTitle and getMsg, which map the position to string
 * resources, and hides the row's icon.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

/**
 * Adapter for the user dictionary restore options list.
 */
public class RestoreUserDictionaryOptionsAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // The count is fixed at two because getTitle and getMsg only know positions 0 and 1;
        // raising it would add rows with blank text.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private String getTitle(int pos, Context c){
        if (pos == 0){
            return c.getString(R.string.mrg_wrd);
        } else if (pos == 1){
            return c.getString(R.string.ovr_wrd);
        }
        // Any position other than 0 or 1 gets an empty title.
        return "";
    }

    private String getMsg(int pos, Context c){
        if (pos == 0){
            return c.getString(R.string.msg_mrg_wrd);
        } else if (pos == 1){
            return c.getString(R.string.msg_ovr_wrd);
        }
        return "";
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        // A recycled row view is used as it is, so every field it shows is set again below,
        // including the icon visibility.
        if (v == null){
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.restore_data_list_item, null);
        }
        TextView txt = (TextView)v.findViewById(R.id.title);
        txt.setText(getTitle(pos, parent.getContext()));

        txt = (TextView)v.findViewById(R.id.msg);
        txt.setText(getMsg(pos, parent.getContext()));

        ImageView icon = (ImageView)v.findViewById(R.id.imageView1);
        // GONE rather than INVISIBLE, so the icon also gives up its space in the row.
        icon.setVisibility(View.GONE);

        return v;
    }

}
