/*
 * Callback that reports either an error message or the finished extraction's path.
 */
package com.obnenor.bkrestore.interfaces;

public interface ExtractListener {
	public void onError(final String message);
	public void onExtractFinish(final String path);
}
