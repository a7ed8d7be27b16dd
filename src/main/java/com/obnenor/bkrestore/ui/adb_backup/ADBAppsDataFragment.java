/*
 * Lists the app entries of a backup that has been read. The list arrives as a Serializable "data"
 * argument, which the explorer's pager adapter supplies, and the adapter reads it together with
 * the PackageManager when onCreateView builds it. Each row shows the app name and icon, falling
 * back to the package name and a default icon, and marks installed system apps.
 */
package com.obnenor.bkrestore.ui.adb_backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.adb_backup.AppsEntry;

import java.util.List;

public class ADBAppsDataFragment extends Fragment {


    private View root;
    private AppsListAdapter adp;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_a_d_b_apps_data, container, false);

        // Dividers are removed so the rows sit flush against each other.
        ListView lv = root.findViewById(R.id.lv);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // The adapter has to exist before the getCount() check below, because its field
        // initializers read the arguments.
        lv.setAdapter(adp = new AppsListAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        // The info panel stays visible only when the backup holds no app entries.
        if(adp.getCount() != 0)
            root.findViewById(R.id.nfo_panel).setVisibility(View.GONE);

        return root;
    }



    private class AppsListAdapter extends BaseAdapter {

        /**
         * Field initializers run when the adapter is created, so getArguments() and getActivity()
         * must already be available, which is the case in onCreateView. If the "data" argument is
         * missing, getCount() throws a NullPointerException.
         */
        private List<AppsEntry> data = (List<AppsEntry>) getArguments().getSerializable("data");
        private PackageManager pm = getActivity().getPackageManager();


        public AppsListAdapter() {

        }

        @Override
        public int getCount() {
            return  data.size();
        }

        /**
         * Returns true when either flag is set, so an updated preinstalled app also counts as a
         * system app.
         */
        boolean isSystemApp(ApplicationInfo pInfo) {
            return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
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
            if(view == null)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_adb_app, null);

            AppsEntry entry = data.get(i);

            // Rows are reused, so the system-app label is hidden again on every bind before it may
            // be shown.
            view.findViewById(R.id.textSystemApp).setVisibility(View.GONE);

            // A null appName means the entry has no name, so the package name from its manifest is
            // used as the label.
            if(entry.appName == null){
                ((ImageView) view.findViewById(R.id.appIcon)).setImageResource(R.drawable.ic_default_app_icon);
                ((TextView) view.findViewById(R.id.textAppName)).setText(entry.manifest.manifestPackage);
            }else{
                // Only installed apps have an icon to load from the PackageManager; all other
                // entries get the default icon.
                if(entry.isInstalled){
                    try {
                        PackageInfo pInfo = pm.getPackageInfo(entry.manifest.manifestPackage, 0);
                        ((ImageView) view.findViewById(R.id.appIcon)).setImageDrawable(pInfo.applicationInfo.loadIcon(pm));

                        if(isSystemApp(pInfo.applicationInfo))
                            view.findViewById(R.id.textSystemApp).setVisibility(View.VISIBLE);

                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package is not found, the exception is printed and the icon is
                        // left unchanged.
                        e.printStackTrace();
                    }
                }else{
                    ((ImageView) view.findViewById(R.id.appIcon)).setImageResource(R.drawable.ic_default_app_icon);
                }
                ((TextView) view.findViewById(R.id.textAppName)).setText(entry.appName);
            }


            return view;
        }
    }
}
