/*
 * Shows a backup's path, type (marked when compressed), total size and last-modified date, with an
 * options menu to verify checksums, delete or rename. The backup is read from the "data" argument
 * each time it is needed. Delete asks for confirmation, then removes files as root through
 * libsuperuser's pooled shell. Backups with dedupe listings first have each listed blob removed
 * from a shared "blobs" folder, on a background task. Every path is quoted with escapeQuotes, and
 * each blob path must also pass isInsideFolder before removal. After a delete the screen shows a
 * toast and navigates up. After a rename it refreshes the path text and the toolbar title.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;
import com.obnenor.bkrestore.data.nandroid_files.DupFileItem;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.dialog.RenameNandroidBackupDialog;
import com.obnenor.bkrestore.dialog.VerifyChecksumDialog;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class InfoFragment extends Fragment {

    private View root;

    // Escapes single quotes so the value stays inside a single-quoted shell argument
    private static String escapeQuotes(String s) {
        // For example, it's becomes it'\''s, so 'it'\''s' in the command is read by the shell as
        // the single word it's.
        return s.replace("'", "'\\''");
    }

    // Checks that the target names an entry whose folder lies within the base folder
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String name = target.getName();
        // A last part of "." or ".." would name the folder itself or its parent, which the
        // parent-only check below cannot see. For example, base/.. has base as its parent and
        // would pass.
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            return false;
        File parent = target.getParentFile();
        if (parent == null)
            return false;
        String basePath = base.getCanonicalPath();
        String parentPath = parent.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix fails. For example, with
        // base /x/blobs, the parent /x/blobs/ab passes, /x/blobsX fails, and /x/blobs/../y becomes
        // /x/y and fails.
        return parentPath.equals(basePath) || parentPath.startsWith(basePath + File.separator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's menu items are not added to the activity's options
        // menu.
        setHasOptionsMenu(true);
        root = inflater.inflate(R.layout.fragment_info, container, false);
        NandroidBackup backup = (NandroidBackup) getArguments().getSerializable("data");
        ((TextView) root.findViewById(R.id.textPath)).setText(backup.getRoot().getAbsolutePath());
        ((TextView) root.findViewById(R.id.textBackupType)).setText(backup.getBackupType() + (backup.isBackupCompressed() ? " (Compressed)" : ""));
        ((TextView) root.findViewById(R.id.textTotalSize)).setText(backup.totalSize());
        ((TextView) root.findViewById(R.id.textLastModified)).setText(backup.getDate());
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nandroid_info, menu);
    }

    private void verifyChecksum() {
        NandroidBackup backup = (NandroidBackup) getArguments().getSerializable("data");
        // A null result means the backup has no checksum data, which leads to the alert below.
        ChecksumFilesItem cf = backup.getChecksumData();
        if (cf == null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("No checksum data found!")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        } else {
            // The dialog is built with the checksum item and the backup, and is not kept here.
            new VerifyChecksumDialog(getActivity(), cf, backup);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NandroidBackup backup = (NandroidBackup) getArguments().getSerializable("data");
        switch (item.getItemId()) {
            case R.id.mnuVerifyMD5:
                verifyChecksum();
                return true;
            case R.id.mnuDelete:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete)
                        .setMessage(R.string.msg_are_you_sure_delete)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Backups holding dedupe listings go through DeleteAsync so that
                                // their blobs are removed too. Other backups only need their own
                                // folder removed.
                                if (backup.hasDupFiles()) {
                                    new DeleteAsync(getActivity(), backup).execute();
                                } else {
                                    try {
                                        // This removal runs right here, without a progress dialog.
                                        // Any failure is ignored, so the toast and the return to
                                        // the previous screen happen either way.
                                        Shell.Pool.SU_2.run("rm -rf '" + escapeQuotes(backup.getRoot().getAbsolutePath()) + "'");
                                    } catch (Exception ignored) {
                                    }
                                    Toast.makeText(getActivity(), "Backup Deleted", Toast.LENGTH_LONG).show();
                                    // root is used to find the navigation controller that owns
                                    // this fragment.
                                    Navigation.findNavController(root).navigateUp();
                                }
                            }
                        })
                        .show();
                return true;
            case R.id.mnuRename:
                new RenameNandroidBackupDialog(getActivity(), backup, new RenameNandroidBackupDialog.RenameListener() {
                    @Override
                    public void onRename() {
                        ((TextView) root.findViewById(R.id.textPath)).setText(backup.getRoot().getAbsolutePath());
                        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle(backup.getTitle());
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes a backup that has dedupe listings. A non-cancelable progress dialog is shown from
     * construction until onPostExecute, and the removal work runs off the main thread.
     */
    private class DeleteAsync extends AsyncTask<Void, Void, Void> {

        private NandroidBackup backup;
        private ProgressDialog prj;

        public DeleteAsync(Context context, NandroidBackup b) {
            backup = b;
            prj = new ProgressDialog(context);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            prj.setCancelable(false);
            prj.setMessage("Deleting...");
            prj.show();
        }

        @Override
        protected Void doInBackground(Void... p1) {
            // Blobs live beside the backups' parent folder. For example, a root of /a/B/dev/bk1
            // gives /a/B/dev as the parent and /a/B/blobs/ as the blob folder.
            final String baseBlobPath = backup.getRoot().getParentFile().getParent() + "/blobs/";
            for (NandroidFileItem item : backup.files) {
                // Only dedupe listing items are read; every other file goes with the folder
                // removal below.
                if (item instanceof DupFileItem) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(item.getFile()));
                        DupBackupItem dup;
                        String line;
                        while ((line = br.readLine()) != null) {
                            // On cancellation the reading of this listing stops, but the loop
                            // moves on to the next listing and the folder is still removed.
                            if (isCancelled())
                                break;
                            dup = new DupBackupItem();
                            // A line equal to "dedupe", a tab and "2", in any case, is skipped
                            // rather than parsed as an entry.
                            if (line.equalsIgnoreCase("dedupe\t2"))
                                continue;
                            try {
                                dup.set(line);
                                // Directories and symlinks have no blob to remove. A file entry is
                                // removed only if its path, joined to the blob folder, still
                                // resolves inside that folder.
                                if (!dup.isDir && !dup.isSymLink()
                                        && isInsideFolder(new File(baseBlobPath), new File(baseBlobPath + dup.archivePath)))
                                    Shell.Pool.SU_2.run("rm -f '" + escapeQuotes(baseBlobPath + dup.archivePath) + "'");
                            } catch (Exception e) {
                                // A line that fails to parse or remove is logged, and the loop
                                // carries on with the next line.
                                e.printStackTrace();
                            }
                        }
                        br.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                // The backup folder is removed last, because the dedupe listings read above are
                // stored inside it.
                Shell.Pool.SU_2.run("rm -rf '" + escapeQuotes(backup.getRoot().getAbsolutePath()) + "'");
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the toast and navigation, after all removal work has
            // finished.
            prj.dismiss();
            Toast.makeText(getActivity(), "Backup Deleted", Toast.LENGTH_LONG).show();
            Navigation.findNavController(root).navigateUp();
        }
    }
}
