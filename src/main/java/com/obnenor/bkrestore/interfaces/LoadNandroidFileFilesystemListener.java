/*
 * Callbacks for a task that lists an archive's entries: onLoad delivers the entries, onCancel
 * reports a cancelled task, and onProgress reports progress as a number.
 */
package com.obnenor.bkrestore.interfaces;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;

import java.util.List;

/**
 * Receives the entries a task reads from an archive inside a backup. onProgress may be called on
 * the task's worker thread.
 */
public interface LoadNandroidFileFilesystemListener {
    void onLoad(List<BackupItem> items);

    void onCancel();

    void onProgress(int progress);
}
