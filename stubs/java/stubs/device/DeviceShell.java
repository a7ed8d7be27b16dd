package stubs.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's root shell, shared by the libsuperuser and RootTools stand-ins: each
 * command runs for real with this machine's /bin/sh through stubs/bin/su, which keeps the device's
 * folders under a root of their own (see that script). Output lines reach the caller in order.
 */
public final class DeviceShell {

    public interface LineListener {
        void onLine(String line);
    }

    private DeviceShell() {
    }

    /** The folder holding su and the device-only program stand-ins. */
    public static File binDir() {
        String stubs = System.getProperty("bkrestore.stubs", System.getenv("BKRESTORE_STUBS"));
        return new File(stubs != null ? stubs : System.getProperty("user.dir") + "/stubs", "bin");
    }

    /** Where the device's /data, /system, /cache... live on this machine. */
    public static File deviceRoot() {
        String d = System.getProperty("device.root", System.getenv("DEVICE_ROOT"));
        return new File(d != null ? d : System.getProperty("java.io.tmpdir") + "/bkrestore-device");
    }

    /** Runs the command and returns its exit code; a listener may be null. */
    public static int run(String command, LineListener out, LineListener err) {
        ProcessBuilder pb = new ProcessBuilder(new File(binDir(), "su").getAbsolutePath(), "-c", command);
        Map<String, String> env = pb.environment();
        env.put("DEVICE_ROOT", deviceRoot().getAbsolutePath());
        putAppFolders(env);
        try {
            final Process p = pb.start();
            p.getOutputStream().close();
            Thread errReader = pump(p.getErrorStream(), err);
            Thread outReader = pump(p.getInputStream(), out);
            outReader.join();
            errReader.join();
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    public static int run(String command) {
        return run(command, (LineListener) null, null);
    }

    public static int run(String command, List<String> out, List<String> err) {
        return run(command, out == null ? null : out::add, err == null ? null : err::add);
    }

    public static List<String> output(String command) {
        List<String> out = new ArrayList<>();
        run(command, out, (List<String>) null);
        return out;
    }

    private static Thread pump(final java.io.InputStream in, final LineListener l) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = r.readLine()) != null)
                    if (l != null) synchronized (DeviceShell.class) { l.onLine(line); }
            } catch (IOException ignored) {
            }
        });
        t.start();
        return t;
    }

    /** On a device /sdcard is the shared storage and /data/data/<package> the app's own folder. */
    private static void putAppFolders(Map<String, String> env) {
        try {
            env.put("SDCARD", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null)
                env.put("APP_DATA", ((android.content.Context) app).getApplicationInfo().dataDir);
        } catch (Throwable ignored) {
            // outside an Android host the defaults under DEVICE_ROOT hold
        }
    }
}
