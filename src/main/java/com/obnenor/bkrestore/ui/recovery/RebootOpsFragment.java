/*
 * Shows a list of five power actions and runs the chosen one as a shell command. OptionsAdapter
 * supplies the rows, and the click listener maps the same positions to commands, so the two
 * switches must stay in the same order. Each command runs on a new background thread because the
 * shell calls block. It is tried through the root shell pool first and, depending on the returned
 * exit code, retried through the plain shell pool. Failures are reported as Toasts posted back
 * through the handler, since a Toast can't be shown from a worker thread without a Looper.
 */
package com.obnenor.bkrestore.ui.recovery;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;

import eu.chainfire.libsuperuser.Shell;

public class RebootOpsFragment extends Fragment {

    private View root;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the fragment. The
     * worker threads use it to reach that thread for their Toasts.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_recovery, container, false);

        ListView lv = root.findViewById(R.id.options_view);

        OptionsAdapter adapter = new OptionsAdapter();

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh thread per click keeps the blocking shell runs off the UI thread; the
                // lambda captures position, so the choice made at click time is what runs.
                new Thread(() -> {
                    switch (position) {
                        case 0:
                            rebootRecovery();
                            break;
                        case 1:
                            try {
                                // Retries without root only when the root run returns exit code 1.
                                if (Shell.Pool.SU.run("reboot fastboot") == 1)
                                    Shell.Pool.SH.run("reboot fastboot");
                            } catch (Shell.ShellDiedException e) {
                                handler.post(() -> Toast.makeText(root.getContext(), "Unable to reboot into fastboot!", Toast.LENGTH_LONG).show());
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                if (Shell.Pool.SU.run("reboot bootloader") == 1)
                                    Shell.Pool.SH.run("reboot bootloader");
                            } catch (Shell.ShellDiedException e) {
                                handler.post(() -> Toast.makeText(root.getContext(), "Unable to reboot into bootloader!", Toast.LENGTH_LONG).show());
                                e.printStackTrace();
                            }
                            break;
                        case 3:
                            try {
                                // Here any nonzero exit code from the root run, not just 1,
                                // triggers the plain-shell retry.
                                if (Shell.Pool.SU.run("reboot") != 0)
                                    Shell.Pool.SH.run("reboot");
                            } catch (Shell.ShellDiedException e) {
                                handler.post(() -> Toast.makeText(root.getContext(), "Unable to reboot!", Toast.LENGTH_LONG).show());
                                e.printStackTrace();
                            }
                            break;
                        case 4:
                            try {
                                if (Shell.Pool.SU.run("reboot -p") != 0)
                                    Shell.Pool.SH.run("reboot -p");
                            } catch (Exception e) {
                                handler.post(() -> Toast.makeText(root.getContext(), "Unable to power off!", Toast.LENGTH_LONG).show());
                                e.printStackTrace();
                            }
                            break;
                    }
                }).start();
            }
        });

        return root;
    }

    /**
     * Same pattern as the fastboot and bootloader cases: the plain shell is tried only when the
     * root run returns 1. It is called from the worker thread, so its Toast also goes through the
     * handler.
     */
    private void rebootRecovery() {
        try {
            if (Shell.Pool.SU.run("reboot recovery") == 1)
                Shell.Pool.SH.run("reboot recovery");
        } catch (Shell.ShellDiedException e) {
            handler.post(() -> Toast.makeText(root.getContext(), "Unable to reboot into recovery!", Toast.LENGTH_LONG).show());
            e.printStackTrace();
        }
    }

    /**
     * A fixed five-row adapter whose rows carry no data object or id, so the click listener relies
     * on position alone.
     */
    private class OptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must equal the number of positions handled in the click listener, getTitle and
            // getIcon.
            return 5;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {


            // Reuses a recycled row when the ListView offers one, then rebinds both the text and
            // the icon so no stale content remains.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_recovery_option, null);
            }

            TextView tv = view.findViewById(R.id.optionText);
            tv.setText(getTitle(i));

            ImageView img = view.findViewById(R.id.ico);
            img.setImageResource(getIcon(i));

            return view;
        }

        private int getIcon(int i) {
            // Positions 1 to 3 share the reboot icon. The fallback 0 is never reached while
            // getCount stays 5.
            switch (i) {
                case 0:
                    return R.drawable.ic_recovery;
                case 1:
                case 2:
                    return R.drawable.ic_reboot;
                case 3:
                    return R.drawable.ic_reboot;
                case 4:
                    return R.drawable.ic_power;
            }
            return 0;
        }

        private String getTitle(int position) {
            switch (position) {
                case 0:
                    return "Reboot Into Recovery";
                case 1:
                    return "Reboot Fastboot";
                case 2:
                    return "Reboot Bootloader";
                case 3:
                    return "Reboot";
                case 4:
                    return "Power Off";
                default:
                    // Only reached for positions past 4, which getCount never produces.
                    return "nill";
            }
        }
    }

}
