/*
 * A Sherlock fragment that declares a login flag and a root view field; its onCreate only calls
 * the superclass.
 */
package com.obnenor.bkrestore.fragment;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public class DropboxViewFragment extends SherlockFragment {

	private boolean mLoggedIn;

	private View root;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
