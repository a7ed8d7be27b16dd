package com.actionbarsherlock.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * No first-commit Sherlock screen with a menu compiles yet, so a test-only screen uses the stand-in
 * as BackupInfoActivity and its pages do: the activity's menu, a fragment page's menu callbacks and
 * the action bar title.
 */
@RunWith(RobolectricTestRunner.class)
public class SherlockFragmentActivityTest {

    public static class Screen extends SherlockFragmentActivity {
        final Page page = new Page();
        int selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(page, "page").commit();
            getSupportActionBar().setTitle("Backup");
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getSupportMenuInflater().inflate(R.menu.activity_main_drawer, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            selected = item.getItemId();
            return super.onMenuItemSelected(featureId, item);
        }
    }

    public static class Page extends SherlockFragment {
        MenuInflater inflater;
        int selected;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            selected = item.getItemId();
            return true;
        }
    }

    @Test
    public void menuItemsShowInActionBarAndSelectionReachesScreenAndPage() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Backup", screen.getActionBar().getTitle());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.nav_tools));
        assertNotNull(screen.page.inflater);

        menu.performIdentifierAction(R.id.nav_tools, 0);
        assertEquals(R.id.nav_tools, screen.selected);
        assertEquals(R.id.nav_tools, screen.page.selected);
    }
}
