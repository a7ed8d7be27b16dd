package com.actionbarsherlock.app;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock's SherlockActivity: a platform Activity. The platform options menu is handed on to
 * the Sherlock-typed callbacks below, so the screen's menu items show in the platform action bar
 * and a selected item reaches onMenuItemSelected(int, MenuItem).
 */
public class SherlockActivity extends android.app.Activity {

    public MenuInflater getSupportMenuInflater() {
        return new MenuInflater(getMenuInflater());
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new Menu(menu)) && super.onCreateOptionsMenu(menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        return onMenuItemSelected(featureId, new MenuItem(item)) || super.onMenuItemSelected(featureId, item);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }
}
