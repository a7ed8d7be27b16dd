/*
 * Shows a list of tool options from ToolsOptionAdapter and acts on taps. The first row opens
 * FixPermissionsChooserActivity, and the second launches the app of a fixed package name. When
 * that launch fails, it shows a dialog describing the app, whose positive button opens a market
 * search for the same package. Rows past the second do nothing.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obnenor.bkrestore.FixPermissionsChooserActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.adp.ToolsOptionAdapter;

public class ToolsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so root layout parameters from the XML are not
        // resolved against container; the fragment itself is registered as the list's click
        // listener.
        root= inflater.inflate(R.layout.fragment_recovery_ops, null);
        ((ListView)root.findViewById(android.R.id.list)).setOnItemClickListener(this);
        ((ListView)root.findViewById(android.R.id.list)).setScrollingCacheEnabled(false);
        ((ListView)root.findViewById(android.R.id.list)).setAdapter(new ToolsOptionAdapter());
        ((ListView)root.findViewById(android.R.id.list)).setDivider(new ColorDrawable(0xff606060));
        ((ListView)root.findViewById(android.R.id.list)).setDividerHeight(1);
        // GONE hides lv1 and view2 and also removes the space they would take in the layout.
        root.findViewById(R.id.lv1).setVisibility(View.GONE);
        root.findViewById(R.id.view2).setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        switch (position) {
            case 0:
                startActivity(new Intent(getActivity(), FixPermissionsChooserActivity.class));
                break;
            case 1:
                try {
                    // Any exception from looking up or starting the launch intent, such as the
                    // null intent returned when the package is not installed, is caught and leads
                    // to the dialog below.
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.example.onnandbup");
                    startActivity(intent);
                } catch(Exception e) {
                    new AlertDialog.Builder(getActivity()).setTitle("Get Online Nandroid Backup")
                            .setMessage("Nandroid backups are usually performed in recovery mode. This means you would have to turn off your phone and reboot in recovery mode,"
                                    + " which wastes a whole lot of time rebooting and a lot more time offline. With this tool you can do nandroid"
                                    + " backups without switching off your device.\n\n"
                                    + "Features:\n* Creates backups in the CMW 5 and 6 style or TWRP!\n* Full support of the onandroid script."
                                    + "\n* Create custom names for your backups.\n* Choose what partitions get backed up.\n")
                            .setNegativeButton(R.string.button_close, null)
                            .setPositiveButton("Get Online Nandroid Backup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A market: URI with pname: asks a store app to search for
                                    // that exact package name.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://search?q=pname:com.example.onnandbup"));
                                    startActivity(browserIntent);
                                }
                            }).show();
                }
                break;
        }
    }

}
