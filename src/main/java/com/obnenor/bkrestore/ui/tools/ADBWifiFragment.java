/*
 * Screen that turns ADB over WiFi on and off and manages its status notification. The running
 * state is read from Util.isADBWifiRunning each time rather than cached. The labels, panels,
 * switch and checkbox are brought in line with that state on creation and after every button
 * press. The port and the show-notification setting come from ADBWifiPrefs, and the notification
 * is shown or cleared so that it appears while ADB WiFi runs and the setting is on.
 */
package com.obnenor.bkrestore.ui.tools;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.ADBWifiPrefs;
import com.obnenor.bkrestore.util.Util;

public class ADBWifiFragment extends Fragment {


    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_adb_wifi, container, false);

        TextView tv = root.findViewById(R.id.textView24);
        // Prefills the connect command with the device's current IP address; it is filled in again
        // whenever the service is started.
        tv.setText("adb connect " + Util.getIPAddress());

        Switch s = root.findViewById(R.id.switch1);
        // The switch only mirrors the state; the actual toggle is the btnSwitch button.
        s.setChecked(Util.isADBWifiRunning());

        CheckBox showNotificationOption = root.findViewById(R.id.checkBox);

        showNotificationOption.setChecked(ADBWifiPrefs.shouldShowNotification(getActivity()));


        root.findViewById(R.id.btnSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the live state, not on the switch. Stopping clears the notification
                // first and hides the listening text and connect panel. Afterwards the switch is
                // set from the state re-read after the toggle, so it shows the outcome rather than
                // the tap.
                if (Util.isADBWifiRunning()) {
                    ADBWifiPrefs.clearNotification(getActivity());
                    Util.stopADBWifi();
                    ((TextView) root.findViewById(R.id.textView14)).setText("Disabled");
                    root.findViewById(R.id.textView23).setVisibility(View.GONE);
                    root.findViewById(R.id.connect_info_panel).setVisibility(View.GONE);
                } else {
                    // After starting, the listening text joins the current IP with the stored
                    // port, for example <ip>:5555 with the default port.
                    Util.startADBWifi(getActivity());
                    ((TextView) root.findViewById(R.id.textView14)).setText("Enabled");
                    (root.findViewById(R.id.textView23)).setVisibility(View.VISIBLE);
                    ((TextView) root.findViewById(R.id.textView23)).setText("Listening at " + Util.getIPAddress() + ":" + ADBWifiPrefs.getPort(getActivity()));
                    root.findViewById(R.id.connect_info_panel).setVisibility(View.VISIBLE);

                    ((TextView) root.findViewById(R.id.textView24)).setText("adb connect " + Util.getIPAddress());

                    // The notification is posted only when the user's setting allows it.
                    if (ADBWifiPrefs.shouldShowNotification(getActivity()))
                        ADBWifiPrefs.showNotification(getActivity());

                }

                ((Switch) root.findViewById(R.id.switch1)).setChecked(Util.isADBWifiRunning());
            }
        });


        root.findViewById(R.id.optNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the setting before flipping it. While ADB WiFi runs, the notification is
                // changed at once to match the new value; otherwise only the stored setting and
                // the checkbox change.
                boolean shouldShow = ADBWifiPrefs.shouldShowNotification(getActivity());
                if (Util.isADBWifiRunning()) {
                    if (shouldShow) {
                        ADBWifiPrefs.clearNotification(getActivity());
                    } else {
                        ADBWifiPrefs.showNotification(getActivity());
                    }
                }
                ADBWifiPrefs.updateShouldShowNotification(getActivity(), !shouldShow);
                ((CheckBox) root.findViewById(R.id.checkBox)).setChecked(!shouldShow);
            }
        });


        // Sets the initial labels. When running, textView23 keeps its layout visibility and only
        // gets the address text.
        if (Util.isADBWifiRunning()) {
            ((TextView) root.findViewById(R.id.textView14)).setText("Enabled");
            ((TextView) root.findViewById(R.id.textView23)).setText("Listening at " + Util.getIPAddress() + ":" + ADBWifiPrefs.getPort(getActivity()));
        } else {
            ((TextView) root.findViewById(R.id.textView14)).setText("Disabled");
            (root.findViewById(R.id.textView23)).setVisibility(View.GONE);
            root.findViewById(R.id.connect_info_panel).setVisibility(View.GONE);
        }

        // Quick Settings tiles need API 24, so the hint about adding the tile is hidden on older
        // releases.
        if (Build.VERSION.SDK_INT < 24) {
            root.findViewById(R.id.add_adb_tile_info_panel).setVisibility(View.GONE);
        }

        return root;
    }


}
