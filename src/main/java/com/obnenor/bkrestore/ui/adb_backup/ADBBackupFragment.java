/*
 * Entry screen for opening an ADB backup, chosen either through a file picker or from a list of
 * recently opened paths. FileTypeHelper checks the chosen path: unknown files are refused,
 * encrypted ones first ask for a password, and unencrypted ones open with an empty password.
 * Opening a backup records its path among the recents and navigates to the explorer with the path
 * and password as arguments.
 */
package com.obnenor.bkrestore.ui.adb_backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.dialog.FileSelectorDialog;
import com.obnenor.bkrestore.util.FileTypeHelper;
import com.obnenor.bkrestore.util.Keys;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ADBBackupFragment extends Fragment implements View.OnClickListener {

    private View root;
    private RecantsAdapter adp;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_a_d_b_backup, container, false);

        // This must run after inflation, because it shows and hides views inside root.
        initRecants();

        root.findViewById(R.id.btnSelectAdbBackup).setOnClickListener(this);
        root.findViewById(R.id.floatingActionButtonSelect).setOnClickListener(this);

        return root;
    }

    private void checkFile(final String path) {

        // The file's type decides the outcome: refusal, a password prompt, or opening directly.
        // Any other type value does nothing.
        FileTypeHelper.ADB_BACKUP_TYPE type = FileTypeHelper.isADBBackup(new File(path));

        if (type == FileTypeHelper.ADB_BACKUP_TYPE.UNKNOWN) {//Unknown type
            Toast.makeText(getActivity(), "Selected File is not an ADB Backup file!", Toast.LENGTH_LONG).show();
        } else if (type == FileTypeHelper.ADB_BACKUP_TYPE.ENCRYPTED_BACKUP) {//ADB Backup -> Encrypted
            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_adb_backup_enter_password, null);

            new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty password is refused with a toast, but the dialog still closes, so
                    // the file has to be chosen again.
                    String password = ((EditText) dialogView.findViewById(R.id.editTextPassword)).getText().toString();

                    if (password.length() == 0)
                        Toast.makeText(getActivity(), "Password cannot be empty!", Toast.LENGTH_LONG).show();
                    else
                        exploreFile(path, password);


                }
            }).setNegativeButton(R.string.button_cancel, null).show();

        } else if (type == FileTypeHelper.ADB_BACKUP_TYPE.UNENCRYPTED_BACKUP) {//Unencrypted
            // Unencrypted backups need no password, so an empty string is passed on.
            exploreFile(path, "");
        }

    }

    private void initRecants() {
        Set<String> recants = Keys.getADBBackupRecents(getActivity());
        // With no recents, only the select button remains; with recents, the list and the floating
        // button replace it.
        if (recants.isEmpty()) {
            root.findViewById(R.id.recents).setVisibility(View.GONE);
            root.findViewById(R.id.floatingActionButtonSelect).setVisibility(View.GONE);
        } else {
            //Recents exist, show them in the list
            root.findViewById(R.id.btnSelectAdbBackup).setVisibility(View.GONE);
            ListView recycler = root.findViewById(R.id.lv);
            recycler.setAdapter(adp = new RecantsAdapter(recants));
            recycler.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String path = adp.getItem(position);
                    // The confirmation shows only the file name, and checkFile checks the type
                    // again before opening.
                    new AlertDialog.Builder(root.getContext()).setMessage("Are you sure you want to open the ADB Backup " + new File(path).getName() + "?").setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkFile(path);
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();

                }
            });
        }
    }

    private void exploreFile(String path, String password) {
        Set<String> recants = Keys.getADBBackupRecents(getActivity());
        // A path that is already present is left as it is, so the set never holds duplicates.
        if (!recants.contains(path)) {//Write to recants if not already
            // A new set is built and saved instead of changing the returned one. HashSet keeps no
            // insertion order, so adding this path first does not make it appear first in the
            // list.
            Set<String> updatedRecants = new HashSet<>();
            updatedRecants.add(path);
            for (String e : recants)
                updatedRecants.add(e);
            Keys.updateADBBackupRecents(root.getContext(), updatedRecants);
        }

        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("password", password);
        // The explorer reads these two keys back, so the names must match on both sides.
        Navigation.findNavController(root).navigate(R.id.ADBBackupExporeFragment, args);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectAdbBackup:
            // Both buttons open the same file picker.
            case R.id.floatingActionButtonSelect:
                new FileSelectorDialog(getActivity(), true, new FileSelectorDialog.OnSelectListener() {
                    @Override
                    public void onSelect(String path) {
                        checkFile(path);
                    }
                });
                break;
        }

    }

    private class RecantsAdapter extends BaseAdapter {

        private Set<String> data;

        public RecantsAdapter(Set<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            // The set is copied to an array on each call and indexed by position, so rows follow
            // the set's iteration order, which stays stable while the set is unchanged.
            return (String) data.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = LayoutInflater.from(root.getContext()).inflate(R.layout.list_item_adb_backup_recants, null);

            // Each row shows the file name and the path of its parent directory.
            File e = new File(getItem(position));

            ((TextView) convertView.findViewById(R.id.textName)).setText(e.getName());
            ((TextView) convertView.findViewById(R.id.textPath)).setText(e.getParent());

            return convertView;
        }
    }

}
