/*
 * Starts ChangeSMSActivity and checks two things: its content view holds exactly one inflated
 * layout, and its options menu handler returns true without adding any items.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ChangeSMSActivityTest {
    /** Its layout and its (empty) menu are all it has. */
    @Test
    public void showsItsLayoutAndMenu() {
        ChangeSMSActivity a = Robolectric.buildActivity(ChangeSMSActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        Menu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }
}
