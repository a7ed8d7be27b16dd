/*
 * Opens the about screen through MainActivity's drawer, then checks that each link button starts a
 * VIEW intent for its site and that the change-log button shows the shipped change log, which
 * begins "Version 1.0".
 */
package com.obnenor.bkrestore.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutAppFragmentTest {
    @Test
    public void linksOpenAndTheChangeLogShowsTheShippedText() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        ShadowLooper.idleMainLooper();

        int[] buttons = {R.id.button_xda, R.id.button_icons, R.id.button_libsus};
        String[] links = {"https://forum.xda-developers.com/", "https://materialdesignicons.com/", "https://github.com/Chainfire/libsuperuser"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // A prefix check, so the links stay valid when they carry paths after the site.
            assertTrue(view.getDataString().startsWith(links[i]));
        }

        a.findViewById(R.id.button_changes).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) log.findViewById(android.R.id.message)).getText().toString();
        // The text is passed as the failure message, so a mismatch shows what the dialog held.
        assertTrue(text, text.startsWith("Version 1.0"));
    }
}
