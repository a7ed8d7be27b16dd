/*
 * Shows one backup folder as a five-tab screen, with the backup loaded from the "path" argument
 * and its title set on the activity's toolbar. Each tab page is a child fragment built by the
 * inner adapter, and each one gets the same backup object under the "data" argument. The TabLayout
 * is built in code rather than taken from this fragment's layout, and it is placed in the
 * activity's shared AppBarLayout. For that reason onStart adds the TabLayout and attaches the
 * mediator, and onStop detaches the mediator and takes the tabs back out. onViewCreated creates
 * the tabs, pager adapter and mediator before the first onStart.
 */
package com.obnenor.bkrestore.ui.nandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.ui.nandroid.fragments.BrowseNandroidDataOptionsFragment;
import com.obnenor.bkrestore.ui.nandroid.fragments.ExploreBackupFragment;
import com.obnenor.bkrestore.ui.nandroid.fragments.ExportNandroidDataOptionsFragment;
import com.obnenor.bkrestore.ui.nandroid.fragments.InfoFragment;
import com.obnenor.bkrestore.ui.nandroid.fragments.RestoreOptionsFragment;

import java.io.File;

public class NandroidFragment extends Fragment {
    /**
     * Inflated layout, kept so onViewCreated can find the pager in it.
     */
    private View root;
    /**
     * Made in code and hosted by the activity's AppBarLayout, not by this fragment's view.
     */
    private TabLayout tabLayout;
    /**
     * Links the tabs to the pager; it is attached and detached as the fragment starts and stops.
     */
    private TabLayoutMediator tlm;
    private NandroidFragmentsAdapter adp;
    private NandroidBackup backup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires a "path" argument naming the backup folder. The backup is kept when the view is
        // made again on return from a sub-destination, so a rename from the Info tab holds.
        if (backup == null)
            backup = new NandroidBackup(new File(getArguments().getString("path")));
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        root = inflater.inflate(R.layout.fragment_nandroid, container, false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar belongs to the activity and is shared by every destination, so each start
        // resets its subtitle and title.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setSubtitle("");
        if (backup != null)
            toolbar.setTitle(backup.getTitle());

        if (tabLayout != null) {
            AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            // The tabs go into the app bar only while this fragment is started, so other screens
            // never show them.
            appBarLayout.addView(tabLayout);
        }

        if (tlm != null) {
            try {
                // The first onStart comes right after onViewCreated has already attached the
                // mediator, so any exception from attaching again is ignored.
                tlm.attach();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching before the removal stops the tabs from following the pager while they are out
        // of the app bar.
        if (tlm != null)
            tlm.detach();
        if (tabLayout != null) {
            AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            appBarLayout.removeView(tabLayout);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(backup.getTitle());
        // A fresh TabLayout is made for each new view; the old one was taken out of the app bar in
        // onStop.
        tabLayout = new TabLayout(getActivity());
        ViewPager2 viewPager = root.findViewById(R.id.pager);
        // The adapter is tied to this fragment, so the tab pages are kept by this fragment's child
        // fragment manager and follow its lifecycle.
        viewPager.setAdapter(adp = new NandroidFragmentsAdapter(this));
        tlm = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Tab labels come from the adapter, so each label lines up with the page that
                // createFragment makes at the same position.
                tab.setText(adp.getTabTitle(position));
            }
        });
        tlm.attach();
    }

    public class NandroidFragmentsAdapter extends FragmentStateAdapter {
        public NandroidFragmentsAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            Bundle args;
            // Positions 0 to 4 map to Info, Explore, Restore, Export and Browse, in the same order
            // as getTabTitle.
            switch (position) {
                case 0:
                    fragment = new InfoFragment();
                    args = new Bundle();
                    // Every page reads the backup from its "data" argument.
                    args.putSerializable("data", backup);
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    fragment = new ExploreBackupFragment();
                    args = new Bundle();
                    args.putSerializable("data", backup);
                    fragment.setArguments(args);
                    return fragment;
                case 2:
                    fragment = new RestoreOptionsFragment();
                    args = new Bundle();
                    args.putSerializable("data", backup);
                    fragment.setArguments(args);
                    return fragment;
                case 3:
                    fragment = new ExportNandroidDataOptionsFragment();
                    args = new Bundle();
                    args.putSerializable("data", backup);
                    fragment.setArguments(args);
                    return fragment;
                case 4:
                    fragment = new BrowseNandroidDataOptionsFragment();
                    args = new Bundle();
                    args.putSerializable("data", backup);
                    fragment.setArguments(args);
                    return fragment;
                default:
                    // Any position outside 0 to 4 gets a page that shows only the number position
                    // + 1.
                    fragment = new DemoObjectFragment();
                    args = new Bundle();
                    args.putInt(DemoObjectFragment.ARG_OBJECT, position + 1);
                    fragment.setArguments(args);
                    return fragment;
            }
        }

        public String getTabTitle(int position) {
            switch (position) {
                case 0:
                    return "Info";
                case 1:
                    return "Explore Backup";
                case 2:
                    return "Restore Data";
                case 3:
                    return "Export Data";
                case 4:
                    return "Browse Data";
                default:
                    // Any other position is labelled with its own number, for example "7".
                    return position + "";
            }
        }

        @Override
        public int getItemCount() {
            // Five pages, covering the positions that createFragment and getTabTitle name.
            return 5;
        }
    }

    // Instances of this class are fragments representing a single
// object in our collection.
    public static class DemoObjectFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A bare TextView is the whole view; onViewCreated fills in its text.
            TextView textView = new TextView(getActivity());
            return textView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // The ARG_OBJECT argument must be present, because the shown value is read from it.
            Bundle args = getArguments();
            ((TextView) view).setText(Integer.toString(args.getInt(ARG_OBJECT)));
        }
    }
}
