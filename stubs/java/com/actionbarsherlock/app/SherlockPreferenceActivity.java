package com.actionbarsherlock.app;

/**
 * Stand-in for ActionBarSherlock's SherlockPreferenceActivity: a platform PreferenceActivity (this
 * project calls none of its Sherlock members).
 */
public class SherlockPreferenceActivity extends android.preference.PreferenceActivity {
}
