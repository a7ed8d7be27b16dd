/*
 * Checks that DummyActivity is already finishing once Robolectric has created, started and resumed
 * it.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {
    /** The target of the services' notifications: opening it shows nothing and closes. */
    @Test
    public void closesAtOnce() {
        assertTrue(Robolectric.buildActivity(DummyActivity.class).setup().get().isFinishing());
    }
}
