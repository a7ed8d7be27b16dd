/*
 * Pairs one expected hash with its file name, both stored exactly as given.
 */
package com.obnenor.bkrestore.data;

/**
 * One line of a backup's .md5 file: the expected hash and the file name it belongs to.
 */
public class MD5Item {

	public String hash;
	public String file;

	public MD5Item(String hash, String file) {
		this.hash = hash;
		this.file = file;
	}
}
