/*
 * A single callback with no arguments, for an extract task that has finished.
 */
package com.obnenor.bkrestore.listener;

/**
 * Told when the files an extract task was given have been written out.
 */
public interface FileExtractListener {
    void onFileExtract();
}
