/*
 * Wraps the navigation host in a toolbar and a drawer. The five listed top-level destinations show
 * the drawer toggle instead of Up, and drawer item selection goes straight to the NavController.
 * At start it compares the stored last-known version with the installed versionCode and shows the
 * change log once per change. Back first closes an open drawer, then goes to any listener the
 * current screen registered, and only then to the default behaviour.
 */
package com.obnenor.bkrestore;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.obnenor.bkrestore.interfaces.OnBackPressedListener;
import com.obnenor.bkrestore.ui.about.ChangeLogDialog;
import com.obnenor.bkrestore.util.Keys;

/**
 * The start: a drawer of the top-level screens over the navigation host. The screen shown may take
 * Back first through setOnBackPressedListener.
 */
public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration appBarConfiguration;
    private NavController navController;
    private DrawerLayout drawer;
    private OnBackPressedListener onBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The cast assumes nav_host_fragment in the layout is a NavHostFragment; it exists only
        // after setContentView has inflated it.
        navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        // Destinations listed here count as top level, so the toolbar shows the drawer toggle on
        // them and Up on every other screen.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_adb_backup, R.id.nav_reboot,
                R.id.nav_tools, R.id.nav_about).setDrawerLayout(drawer).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // The change log shows once after each update, unless the user turned that off.
        try {
            // The check is inequality rather than less-than, so installing an older version also
            // shows the log.
            if (Keys.showChangeLogOnUpdate(this) && Keys.getLastKnownAppVersion(this)
                    != getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                new ChangeLogDialog(this);
                // The version is stored right after the dialog is built, so later starts and
                // recreations of the activity skip it until the next version change.
                Keys.updateLastKnowVersion(this);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp opens the drawer on top-level screens and goes up elsewhere; the super call
        // runs only when it declines.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * A null listener gives Back to the navigation again.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true consumes Back. False, or no listener at all, falls through
        // to the default handling.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (onBackPressedListener == null || !onBackPressedListener.onBackPressed())
            super.onBackPressed();
    }
}
