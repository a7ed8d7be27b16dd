/*
 * Computes the MD5 of a file in the background and hands the lowercase 32-digit hex string to a
 * StringListener. If opening, reading or hashing throws, the listener gets the literal "fail".
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;

import com.obnenor.bkrestore.interfaces.StringListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GenerateMD5Async extends AsyncTask<Void, Void, String> {
	private StringListener listener;
	private String file_path;
	
	public GenerateMD5Async(String path, StringListener listener) {
		this.listener = listener;
		file_path = path;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new BufferedInputStream(new FileInputStream(file_path));
			
			byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) != -1) {
				// Checked once per 1024-byte chunk, so a cancel stops the read early; the partial
				// hash is then never delivered.
				if (isCancelled()) {
					break;
				}
				md5.update(buf, 0, len);
			}
			
			in.close();
			String hash = new BigInteger(1, md5.digest()).toString(16);
			// BigInteger drops leading zeros, e.g. a digest whose first byte is 0x0f prints as 31
			// hex digits, so one "0" is prepended.
			while(hash.length() < 32){
	            hash="0"+hash;
			}
			return hash;
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
	}
	
	@Override
    protected void onPostExecute(String md5) {
		if (!isCancelled()) {
			listener.onString(md5);
		}
    }

}
