package com.obnenor.bkrestore.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageHelper {

    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    /**
     * Raturns all available SD-Cards in the system (include emulated)
     *
     * May return the results of EXTERNAL_STORAGE AND SECONDARY_STORAGE Not All of them are actually
     * mounted.
     *
     * @return All available SD-Cards in the system (include emulated)
     */
    public static String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> availableDirectoriesSet = new HashSet<>();

        final String rawEmulatedStorageTarget = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTargets = System.getenv("EMULATED_STORAGE_TARGET");

        // Without EMULATED_STORAGE_TARGET, uses EXTERNAL_STORAGE, or /storage/sdcard0 when that is
        // unset too.
        if (TextUtils.isEmpty(rawEmulatedStorageTargets)) {
            // Device has physical external storage
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                // Device has a single primary storage
                availableDirectoriesSet.add("/storage/sdcard0");
            } else {
                // Device has explicitly defined a primary storage
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            }
        } else {
            // Device has emulated storage

            // check Android 4.2 or above
            if (Build.VERSION.SDK_INT >= 17) {
                // Use user id
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // On multi-user devices the primary path ends in the user id:
                // "/storage/emulated/0" ends in "0", giving EMULATED_STORAGE_TARGET + "/0". A
                // non-numeric last segment adds the target unchanged.
                final String[] folders = DIR_SEPORATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // Integer.valueOf also accepts a leading sign, so "-1" counts as a user id.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                    isDigit = false;
                }
                final String userId = isDigit ? lastFolder : "";

                if (TextUtils.isEmpty(userId))
                    availableDirectoriesSet.add(rawEmulatedStorageTargets);
                else
                    availableDirectoriesSet.add(rawEmulatedStorageTargets + File.separator + userId);
            } else
                availableDirectoriesSet.add(rawEmulatedStorageTargets);
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            // All Secondary SD-CARDs split into array
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages.split(File.pathSeparator));
        }

        // Order is unspecified and duplicate paths collapse to one entry, because results pass
        // through a HashSet.
        return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
    }

}
