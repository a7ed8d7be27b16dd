package com.obnenor.bkrestore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.obnenor.bkrestore.util.Keys;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test helpers: waiting for background work, writing files, reading a screen's texts. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The texts of the shown TextViews under v, in layout order. */
    public static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Writes a tar archive: pairs of entry name and content (a String or bytes); a name ending in
     * "/" is a folder. Files get mode 0640, folders 0755.
     */
    public static File tar(File f, Object... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                String name = (String) entries[i];
                boolean dir = name.endsWith("/");
                byte[] data = dir ? new byte[0] : entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, 1577880000L, dir, dir ? 0755 : 0640)));
                out.write(data);
            }
        }
        return f;
    }

    /** Starts the app with storage as the backup folder and taps the backup titled title. */
    public static MainActivity openBackup(File storage, String title) {
        Keys.UpdateNandroidPaths(RuntimeEnvironment.getApplication(), Collections.singleton(storage.getPath()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.listView);
        waitFor(() -> lv.getChildCount() > 0);
        tapRow(lv, R.id.backupTitle, title);
        waitFor(() -> a.findViewById(R.id.pager) != null);
        return a;
    }

    /** Selects the backup screen's tab at position and returns its page, once shown. */
    public static View tab(MainActivity a, int position) {
        TabLayout tabs = null;
        ViewGroup bar = a.findViewById(R.id.appBarLayout);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TabLayout) tabs = (TabLayout) bar.getChildAt(i);
        tabs.getTabAt(position).select();
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("f" + position) != null
                && host.getChildFragmentManager().findFragmentByTag("f" + position).getView() != null);
        return host.getChildFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Scrolls to and taps the row of a list whose TextView with the given id holds text. */
    public static void tapRow(ListView lv, int textId, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString().equals(text)) {
                lv.setSelection(i);
                ShadowLooper.idleMainLooper();
                lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }
}
