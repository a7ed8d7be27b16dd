/*
 * Shows the upgrade screen titled with the feature name from the "data" extra. The button answers
 * with a dialog saying the purchase was not completed, and nothing here writes any stored key.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The upgrade screen that the Pro features open, with the feature's title under "data". The store
 * purchase behind it is a billing stand-in here: it always answers unpaid, so the Pro key stays
 * unset and the features stay locked.
 */
public class GoProActivity extends SherlockActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_pro);
		// A missing "data" extra gives null, which the next line turns into an empty title instead
		// of passing null to setText.
		String feature = getIntent().getStringExtra("data");
		((TextView) findViewById(R.id.title)).setText(feature == null ? "" : feature);
		// The activity is the listener for this single button, so onClick never needs to check
		// which view was clicked.
		findViewById(R.id.button1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The close button has a null listener, so it only dismisses the dialog and the upgrade
		// screen stays open.
		new AlertDialog.Builder(this).setTitle(R.string.alert)
			.setMessage("The purchase was not completed, so the Pro features stay locked.")
			.setPositiveButton(R.string.button_close, null).show();
	}
}
