/*
 * Finishes inside onCreate, so launching it shows nothing and returns at once.
 */
package com.obnenor.bkrestore;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
