/*
 * Builds boot/recovery images with TestUtil.recoveryImage, writes each to a temporary file and
 * runs ReadRecoverImageAsync on it, keeping every RecoveryImage its callback gives. One test reads
 * the sdk, version, date, model and device from default.prop, and the partition type and device
 * from recovery.fstab. Its ramdisk also holds res/images/icon_clockwork.png, and the type is
 * expected to be CWM. The other test expects a file without the magic to be refused with a dialog
 * and no callback.
 */
package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.installTools;
import static com.obnenor.bkrestore.TestUtil.recoveryImage;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.recovery.RecoveryImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What is read from a boot/recovery image: its header, then default.prop and recovery.fstab in its ramdisk. */
@RunWith(RobolectricTestRunner.class)
public class ReadRecoverImageAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test instance gets its own started activity, which the task shows its dialogs on.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<RecoveryImage> read = new ArrayList<>();

    private void read(byte[] image) throws Exception {
        new File(Main.cache_dir).mkdirs(); // made by the app's start
        File f = write(new File(tmp.getRoot(), "recovery.img"), image);
        // The callback keeps whatever image it gets, whether or not the read succeeded, so an
        // empty list means it was never called.
        ReadRecoverImageAsync task = new ReadRecoverImageAsync(a, f.getPath(), (success, error, img) -> read.add(img));
        task.execute();
        // Waiting on FINISHED rather than on the list also covers the refusal case, where nothing
        // is added.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void ramdiskIsFoundPastTheKernelRoundedUpToWholePages() throws Exception {
        // The tool install finishes, or fails, before the image is read.
        installTools(a);
        // With a 5000-byte kernel and 4096-byte pages the ramdisk starts at 12288, not at 9096
        // where an unrounded kernel would end.
        read(recoveryImage(5000, 4096, Map.of(
                "default.prop", "ro.build.version.sdk=19\nro.build.version.release=4.4.2\nro.build.date=Fri Jan 3 2014\n"
                        + "ro.product.model=GT-I9300\nro.product.device=m0\n",
                "etc/recovery.fstab", "# device mount point type\n/dev/block/mmcblk0p6 /recovery emmc defaults\n",
                "res/images/icon_clockwork.png", "")));
        RecoveryImage img = read.get(0);
        assertEquals(List.of("19", "4.4.2", "Fri Jan 3 2014", "GT-I9300", "m0", "CWM", "emmc", "/dev/block/mmcblk0p6"),
                List.of(img.sdk, img.android_ver, img.build_date, img.model, img.device, img.recovery_type, img.part.type, img.part.device1));
    }

    @Test
    public void anImageWithoutTheAndroidMagicIsRefused() throws Exception {
        byte[] image = recoveryImage(5000, 2048, Map.of());
        // Only the first magic byte changes; the rest of the image stays valid.
        image[0] = 'X';
        read(image);
        assertTrue(read.isEmpty());
        assertEquals("The recovery image recovery.img cannot be flashed by this app!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
