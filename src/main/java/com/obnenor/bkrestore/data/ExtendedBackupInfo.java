package com.obnenor.bkrestore.data;

import java.io.Serializable;

/**
 * Room for what CheckCompressedBackupAsync learns about a backup beyond its file list; it keeps
 * nothing yet.
 */
public class ExtendedBackupInfo implements Serializable {
}
