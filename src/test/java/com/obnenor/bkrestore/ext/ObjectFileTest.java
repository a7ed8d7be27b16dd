package com.obnenor.bkrestore.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObjectFileTest {

    @Test
    public void savedListComesBackFromTheFilesFolderAndAMissingOneIsNull() {
        Context c = RuntimeEnvironment.getApplication();
        List<String> paths = new ArrayList<>(Arrays.asList("/sdcard/TWRP", "/sdcard/clockworkmod"));

        assertNull(ObjectFile.loadFile(c, ObjectFile.IGNORE_LIST_NAME));
        ObjectFile.saveFile(c, paths, ObjectFile.PATH_LIST_NAME);

        assertEquals(paths, ObjectFile.loadFile(c, ObjectFile.PATH_LIST_NAME));
        // RestoreAppsOptionsAdapter finds the cached lists there by name
        assertTrue(new File(c.getFilesDir(), ObjectFile.PATH_LIST_NAME).exists());
    }
}
