/*
 * Opens an ADB backup and shows its contents in two tabs. onCreateView shows a progress dialog
 * with a cancel button and runs ReadADBBackupAsync with the path and password arguments. On
 * success the listener fills a ViewPager2 with an apps page and a shared-storage page and links it
 * to a TabLayout through a TabLayoutMediator. The TabLayout sits in the activity's app bar, so
 * onStart adds it and reattaches the mediator, and onStop detaches it and removes it. A wrong
 * password or a cancel returns to the previous screen.
 */
package com.obnenor.bkrestore.ui.adb_backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ReadADBBackupAsync;
import com.obnenor.bkrestore.data.adb_backup.AppsEntry;
import com.obnenor.bkrestore.data.adb_backup.SharedStorageFile;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ADBBackupExporeFragment extends Fragment {


    private View root;
    private TabLayout tabLayout;
    private ADBFragmentsAdapter adp;
    private TabLayoutMediator tlm;
    /**
     * Kept so onStart can put the backup's file name in the toolbar title.
     */
    private File file;


    @Override
    public void onStart() {
        super.onStart();
        if(file != null)
            ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle(file.getName());
        // tabLayout is set in onViewCreated, and tlm only once the backup has been read, so tlm
        // can still be null on the first start.
        if(tabLayout != null)
            ((AppBarLayout) getActivity().findViewById(R.id.appBarLayout)).addView(tabLayout);
        if(tlm != null) {
            try {
                // attach() throws IllegalStateException when the mediator is already attached, and
                // that case is ignored here.
                tlm.attach();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setSubtitle(null);
        if(tlm != null)
            tlm.detach();
        if(tabLayout != null)
            ((AppBarLayout) getActivity().findViewById(R.id.appBarLayout)).removeView(tabLayout);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        final ProgressDialog progress = new ProgressDialog(getActivity());

        progress.setCancelable(false);
        progress.setTitle("Reading Backup...");
        // With a maximum of 100, the values passed to onProgress are treated as percentages.
        progress.setMax(100);
        progress.setIndeterminate(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);

        root = inflater.inflate(R.layout.fragment_a_d_b_backup_expore, container, false);
        // A missing "path" argument makes the File constructor throw a NullPointerException.
        file = new File(getArguments().getString("path"));

        // The password is an empty string for unencrypted backups, as ADBBackupFragment passes it.
        final AsyncTask<Void, Void, Void> task = new ReadADBBackupAsync(getActivity(), getArguments().getString("path"), getArguments().getString("password"), new ReadADBBackupAsync.ReadADBBackupListener() {
            @Override
            public void onRead(List<AppsEntry> apps, List<SharedStorageFile> sharedStorage) {
                try {
                    // Any exception from dismiss() is ignored so the result is still shown.
                    progress.dismiss();
                } catch (Exception ignored) {
                }
                ViewPager2 pager = root.findViewById(R.id.pager);
                // The adapter is kept in adp so the tab configuration below can ask it for titles.
                pager.setAdapter(adp = new ADBFragmentsAdapter(ADBBackupExporeFragment.this, apps, sharedStorage));

                // The mediator uses tabLayout from onViewCreated, so that field must be set by the
                // time the read finishes.
                tlm = new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(adp.getTabTitle(position));
                    }
                });
                tlm.attach();
            }

            @Override
            public void onWrongPassword() {
                try {
                    progress.dismiss();
                } catch (Exception ignored) {
                }
                //Alert dialog
                new AlertDialog.Builder(getActivity()).setMessage("Unable to open backup! Did you enter the wrong password?").setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so the Close button is the only way out,
                        // and it leaves this screen.
                        Navigation.findNavController(root).navigateUp();
                    }
                }).setCancelable(false).show();
            }

            @Override
            public void onCancel() {
                // This is reached after the progress dialog's cancel button has cancelled the
                // task.
                Navigation.findNavController(root).navigateUp();

            }

            @Override
            public void onProgress(int val) {
                progress.setProgress(val);
            }
        });
        task.execute();

        // cancel(true) may interrupt the running read.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.cancel(true);

            }
        });
        progress.show();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The TabLayout is built in code rather than inflated, because it goes into the activity's
        // app bar and not into this fragment's layout.
        tabLayout = new TabLayout(getActivity());

    }

    private class ADBFragmentsAdapter extends FragmentStateAdapter {

        private List<AppsEntry> appsData;
        private List<SharedStorageFile> sharedData;

        /**
         * The lists are stored here and passed to each page as arguments when that page is
         * created.
         */
        public ADBFragmentsAdapter(Fragment fragment, List<AppsEntry> appsData, List<SharedStorageFile> sharedData) {
            super(fragment);
            this.appsData = appsData;
            this.sharedData = sharedData;
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions other than 0 and 1 return null, but getItemCount() limits the pager to
            // those two.
            Fragment f = null;
            switch (position) {
                case 0:
                    f = new ADBAppsDataFragment();
                    Bundle apps = new Bundle();
                    // The cast needs the list implementation to be Serializable, and the page
                    // reads the list back under the same "data" key.
                    apps.putSerializable("data", (Serializable) appsData);
                    f.setArguments(apps);
                    break;
                case 1:
                    f = new ADBSharedDataFragment();
                    Bundle shared = new Bundle();
                    shared.putSerializable("data", (Serializable) sharedData);
                    f.setArguments(shared);
                    break;
            }
            return f;
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        public String getTabTitle(int position) {
            switch (position) {
                case 0: return "Apps+Data";
                case 1: return "Shared";
            }
            // Fallback title for any position beyond the two tabs.
            return "unset";
        }
    }
}
