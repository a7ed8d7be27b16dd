package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's Menu (its resources can't be merged with appcompat's): the
 * platform menu being built, handed to the Sherlock-typed onCreateOptionsMenu callbacks.
 */
public class Menu {

    final android.view.Menu menu;

    public Menu(android.view.Menu menu) {
        this.menu = menu;
    }
}
