package com.obnenor.bkrestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Only shows the activity_change_sms layout and the change_sm menu.
 */
public class ChangeSMSActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_sms);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_sm, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}
	
}
