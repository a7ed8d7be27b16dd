package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's MenuItem: the platform item the user selected, handed to the
 * Sherlock-typed onMenuItemSelected/onOptionsItemSelected callbacks.
 */
public class MenuItem {

    private final android.view.MenuItem item;

    public MenuItem(android.view.MenuItem item) {
        this.item = item;
    }

    public int getItemId() {
        return item.getItemId();
    }
}
