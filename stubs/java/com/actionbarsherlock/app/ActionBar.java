package com.actionbarsherlock.app;

/**
 * Stand-in for ActionBarSherlock's ActionBar: the members this project calls, over the platform
 * action bar of the activity's theme (see res/values/abs.xml).
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
