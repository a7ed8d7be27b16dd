/*
 * Lists the available tools and routes a tap either to another screen or to an external viewer.
 * ToolsListAdapter draws two fixed rows, and the click listener maps those same positions to
 * actions. The adapter's count and the three switches must therefore be kept in step.
 */
package com.obnenor.bkrestore.ui.tools;

import android.content.Intent;
import android.net.Uri;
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
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;

public class ToolsOptionsFragment extends Fragment {

    private View root;

    private ToolsListAdapter adp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing beyond the default setup happens here; the whole view is built in onCreateView.
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_tools_options, container, false);

        ListView lv = root.findViewById(R.id.lv);
        // Clearing both the divider and its height leaves no separators between the rows.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setAdapter(adp = new ToolsListAdapter());

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Moves to the ADB over WiFi screen through the navigation controller that
                        // owns this fragment's view.
                        Navigation.findNavController(root).navigate(R.id.nav_adb_wifi);
                        break;
                    case 1:
                        // An implicit VIEW intent with a web URI lets the system pick which app
                        // shows the page.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://forum.xda-developers.com/t/app-v3-0_alpha-5-nandroid-manager.2044414/"));
                        startActivity(i);
                        break;
                }
            }
        });

        return root;
    }

    /**
     * Two static rows. getItem and getItemId return placeholders, so only the position identifies
     * a row.
     */
    private class ToolsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered, then rebinds both its name and its icon.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_tool, null);
            }

            TextView tvToolName = convertView.findViewById(R.id.textToolName);
            tvToolName.setText(getTitle(position));

            ImageView imgToolIco = convertView.findViewById(R.id.appIcon);
            imgToolIco.setImageResource(getIcon(position));

            return convertView;
        }

        private int getIcon(int i) {
            switch (i) {
                case 0:
                    return R.drawable.ic_adb_wifi;
                case 1:
                    return R.drawable.ic_web;
                // Positions beyond 1 are never requested while getCount returns 2, so this default
                // and the title fallback only cover that case.
                default:
                        return R.drawable.ic_file;
            }
        }

        private String getTitle(int position) {
            switch (position) {
                case 0:
                    return "ADB Over WiFi";
                case 1:
                    return "Submit Suggestion For A Tool";
                default:
                    return "unset";
            }
        }
    }
}
