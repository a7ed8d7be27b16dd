/*
 * Launches the main activity as Android does, after saving the backup folders given in the scan
 * system property as the app's backup-path setting. It then prints the visible texts of the first
 * screen and of any dialog showing over it, and renders the window into target/start.png. Picture
 * errors are caught and printed, so the text output is produced even when drawing fails.
 */
package com.obnenor.bkrestore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.obnenor.bkrestore.util.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Starts the app as Android does, from its launcher activity, with the backup folders to scan
 * (-Dscan=dir1:dir2) saved as the app's backup-path setting, then prints the first screen's visible
 * texts and saves a picture of it to target/start.png. Left out of the normal test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty property gives an empty set, because splitting "" would yield one empty path.
        String scan = System.getProperty("scan", "");
        Keys.UpdateNandroidPaths(RuntimeEnvironment.getApplication(),
                new HashSet<>(Arrays.asList(scan.isEmpty() ? new String[0] : scan.split(File.pathSeparator))));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list's adapter appears only after the backup scan, so the test polls for it before
        // reading the screen.
        TestUtil.waitFor(() -> ((ListView) a.findViewById(R.id.listView)).getAdapter() != null);
        View screen = a.getWindow().getDecorView();
        screen.requestLayout();
        TestUtil.waitFor(() -> true);
        List<String> texts = new ArrayList<>();
        TestUtil.texts(screen, texts);
        System.out.println("---- first screen ----");
        for (String t : texts) System.out.println(t);
        // Only dialogs that are still showing are printed, each under its own heading after the
        // screen's texts.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing()) {
                System.out.println("---- over it, a dialog ----");
                texts.clear();
                TestUtil.texts(d.getWindow().getDecorView(), texts);
                for (String t : texts) System.out.println(t);
            }
        System.out.println("----------------------");
        try {
            // createBitmap throws when the window's width or height is 0, and the catch turns that
            // into a "no picture" line.
            Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // The PNG is written at quality 100; the target folder must already exist for the
                // stream to open.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/start.png");
        } catch (Throwable e) {
            System.out.println("no picture: " + e);
        }
    }
}
