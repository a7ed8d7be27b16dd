/*
 * Callback that receives a single string value.
 */
package com.obnenor.bkrestore.interfaces;

public interface StringListener {
	public void onString(String s);
}
