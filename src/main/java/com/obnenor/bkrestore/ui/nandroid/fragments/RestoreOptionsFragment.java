/*
 * Shows a fixed list of seven restore actions for a nandroid backup and sends each tap to a
 * screen, a dialog or a restore helper. onCreateView must run before any tap, because it reads the
 * backup from the arguments and keeps the inflated root that navigation needs. SMS restore first
 * asks the user to make this app the default SMS handler, started for a result, and
 * onActivityResult begins the restore only when that request comes back OK under the all-messages
 * code. The SMS, call-log and app-data paths all refuse to go on when the backup has no data
 * partition.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.compat.SmsReceiver;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.restore_nandroid.RestoreAllCallLogs;
import com.obnenor.bkrestore.restore_nandroid.RestoreAllSMSMessages;
import com.obnenor.bkrestore.restore_nandroid.RestoreBluetooth;
import com.obnenor.bkrestore.restore_nandroid.RestoreUserDict;
import com.obnenor.bkrestore.restore_nandroid.RestoreWifi;
import com.obnenor.bkrestore.util.Keys;

public class RestoreOptionsFragment extends Fragment {

    /**
     * Request code for the default-SMS-app request. If any other option is chosen, -1 is sent
     * instead, which no case in onActivityResult matches, so only the default-app change happens.
     */
    private static final int REQUEST_CODE_RESTORE_ALL_SMS = 0xA2;

    /**
     * Kept so that click handlers can find the NavController from the fragment's own view.
     */
    private View root;
    private NandroidBackup backup;
    private RestoreOptionsAdapter adp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_restore_options, container, false);
        // Arguments must hold a serializable NandroidBackup under "data", or this line fails.
        // Bundles passed on to later screens use the key "backup" instead.
        backup = (NandroidBackup) getArguments().getSerializable("data");
        initListView();
        return root;
    }

    private void initListView() {
        ListView view = root.findViewById(R.id.lv);
        view.setAdapter(adp = new RestoreOptionsAdapter());
        // Together with the next line, removes the separators between rows.
        view.setDivider(null);
        view.setDividerHeight(0);
        // Positions match the adapter's getTitle and getIcon. For example, position 3 shows the
        // phone icon with the call-logs title and opens the call-log dialog. Position 2 and any
        // unknown position only show a toast.
        view.setOnItemClickListener((parent, itemView, position, id) -> {
            switch (position) {
                case 0://Restore Selective Apps
                    // Restoring apps with their data needs the data partition, so without it only
                    // an explanatory dialog is shown.
                    if (backup.hasDataPartition()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("backup", backup);
                        Navigation.findNavController(root).navigate(R.id.selectRestoreAppsFromNandroidFragment, bundle);
                    } else
                        new AlertDialog.Builder(getActivity()).setMessage("No data partition found in backup. Apps+Data cannot be restored!").setPositiveButton(R.string.button_close, null).show();
                    break;
                case 1: //Restore SMS
                    showRestoreSMSOptions();
                    break;
                case 2: //Restore MMS
                    Toast.makeText(getActivity(), "Not Yet Added", Toast.LENGTH_LONG).show();
                    break;
                case 3: //Restore Call Logs
                    showRestoreCallLogsOptions();
                    break;
                case 4: //Restore WiFi
                    // Each helper is built from the activity and the backup and is not stored.
                    new RestoreWifi(getActivity(), backup);
                    break;
                case 5: //Restore Bluetooth Paired Devices
                    new RestoreBluetooth(getActivity(), backup);
                    break;
                case 6://Restore User Dictionary
                    new RestoreUserDict(getActivity(), backup);
                    break;
                default:
                    Toast.makeText(getActivity(), "Not Yet Added", Toast.LENGTH_LONG).show();
                    break;
            }
        });
    }

    /**
     * Without a data partition, only an explanatory dialog is shown. Otherwise the dialog offers
     * two paths: op1 restores every entry at once, and op2 opens a screen for choosing entries,
     * passing the backup along.
     */
    private void showRestoreCallLogsOptions() {
        if (backup.hasDataPartition()) {
            @SuppressLint("InflateParams") final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restore_call_logs_options, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.restore_call_logs)
                    .setView(v)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                        @SuppressLint("NonConstantResourceId")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getCheckedRadioButtonId returns -1 when nothing is checked, which
                            // matches neither case, so Continue then just closes the dialog.
                            switch (((RadioGroup) v.findViewById(R.id.rg)).getCheckedRadioButtonId()) {
                                case R.id.op1:
                                    // Passes this fragment, the same argument
                                    // onRequestPermissionsResult uses when it retries after a
                                    // grant.
                                    new RestoreAllCallLogs(getActivity(), backup, RestoreOptionsFragment.this);
                                    break;
                                case R.id.op2:
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("backup", backup);
                                    Navigation.findNavController(root).navigate(R.id.selectRestoreCallLogsFragment, bundle);
                                    break;
                            }
                        }
                    })
                    .show();
        } else
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.restore_call_logs)
                    .setMessage("Call logs cannot be restored from this backup because backup does not contain the data partition!")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
    }

    /**
     * Same data-partition guard as for call logs. On Continue, the current default SMS app is
     * saved and the user is asked to make this app the default, with the chosen option carried as
     * the request code.
     */
    private void showRestoreSMSOptions() {
        if (backup.hasDataPartition()) {
            @SuppressLint("InflateParams") final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restore_sms_options, null);
            // On Android 10 and later, a different explanation replaces the layout's text, because
            // the request goes through the SMS role there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((TextView) v.findViewById(R.id.textView36)).setText(R.string.msg_set_dft_sms_app_alt);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.restore_txt_message)
                    .setView(v)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stays -1 unless op1, restore all, is checked.
                            int option = -1;
                            @IdRes int rdId = ((RadioGroup) v.findViewById(R.id.rg)).getCheckedRadioButtonId();
                            if (rdId == R.id.op1) {
                                option = REQUEST_CODE_RESTORE_ALL_SMS;
                            }
                            // Saves the current default SMS app only when there is one and it is
                            // not this app. This keeps a second run from overwriting the saved
                            // package with this app's own name.
                            String currentSmsApp = Telephony.Sms.getDefaultSmsPackage(getActivity());
                            if (currentSmsApp != null && !currentSmsApp.equals(getActivity().getPackageName())) {
                                Keys.setPreviousSmsApp(getActivity(), currentSmsApp);
                            }
                            // Android 10 and later request the SMS role through RoleManager,
                            // enabling SmsReceiver first. Older versions use the change-default
                            // intent naming this package.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
                                SmsReceiver.enable(getActivity());
                                Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                                startActivityForResult(roleRequestIntent, option);
                            } else {
                                Intent smsChangeApp = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                smsChangeApp.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
                                startActivityForResult(smsChangeApp, option);
                            }
                        }
                    })
                    .show();
        } else
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.restore_txt_message)
                    .setMessage("Text messages cannot be restored from this backup because backup does not contain the data partition!")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
    }

    /**
     * Only OK results count. For example, if op1 was chosen and the user accepts, the request
     * returns 0xA2 and RestoreAllSMSMessages starts. If the user declines, or another option was
     * chosen, nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_RESTORE_ALL_SMS:
                    new RestoreAllSMSMessages(getActivity(), backup);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // request code used when asking for call log write permission
        if (requestCode == 4085) {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before the first entry. Only that first entry is examined.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                new RestoreAllCallLogs(getActivity(), backup, this);
            else
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage("You must grant this app permission to write call log data to restore entries!")
                        .setNegativeButton(R.string.button_close, null)
                        .show();
        }
    }

    /**
     * Supplies the seven rows, with title and icon chosen by position alone. getItem returns null
     * and getItemId returns 0, so the click listener depends only on the position.
     */
    private class RestoreOptionsAdapter extends BaseAdapter {
        private String getTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.restore_app_data);
                case 1:
                    return getString(R.string.restore_txt_message);
                case 2:
                    return "Restore MMS Messages";
                case 3:
                    return getString(R.string.restore_call_logs);
                case 4:
                    return getString(R.string.restore_wifi_access_points);
                case 5:
                    return getString(R.string.restore_bluetooth_pari);
                case 6:
                    return getString(R.string.restore_urs_dic);
                default:
                    // getCount never yields a position above 6, so this fallback shows only if the
                    // count grows without a matching case.
                    return "?";
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only otherwise. It
            // inflates with a null parent, which is why the lint warning is suppressed.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restore_option, null);
            }
            ((ImageView) convertView.findViewById(R.id.imageFile)).setImageResource(getIcon(position));
            ((TextView) convertView.findViewById(R.id.textFileName)).setText(getTitle(position));
            return convertView;
        }

        /**
         * The cases are not in order, but each position still maps to one icon; position 2, MMS,
         * gets the messages icon.
         */
        private int getIcon(int position) {
            switch (position) {
                case 0:
                    return R.drawable.ic_android;
                case 1:
                    return R.drawable.ic_message_text;
                case 3:
                    return R.drawable.ic_phone;
                case 4:
                    return R.drawable.ic_wifi;
                case 5:
                    return R.drawable.ic_bluetooth;
                case 6:
                    return R.drawable.ic_book;
                case 2:
                    return R.drawable.ic_android_messages;
                default:
                    return R.drawable.ic_file;
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getTitle and getIcon and in the click switch of
            // initListView.
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
