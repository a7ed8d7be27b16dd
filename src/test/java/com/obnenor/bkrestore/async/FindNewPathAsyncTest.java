/*
 * Checks that FindNewPathAsync, given the saved backup paths, reports recovery backup folders on
 * cards under the device's /mnt. It must skip a card saved directly, a card saved through a
 * symbolic link, and a card on the ignore list. Cards share a name prefix under
 * DeviceShell.deviceRoot(), so the assertion can ignore folders found elsewhere and the @After
 * step can delete exactly these.
 */
package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obnenor.bkrestore.ext.ObjectFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceShell;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FindNewPathAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PREFIX = "new_path_test_";

    /** A card mounted on the device's /mnt, holding a recovery's backup folder. */
    private static File card(String name, String recovery, String backups) {
        // The returned File is the recovery folder, such as .../mnt/new_path_test_twrp/TWRP, with
        // its backups subfolder created inside it.
        File r = new File(DeviceShell.deviceRoot(), "mnt/" + PREFIX + name + "/" + recovery);
        new File(r, backups).mkdirs();
        return r;
    }

    @After
    public void removeCards() {
        // The glob sits outside the quotes so the shell expands it; @After runs even when the test
        // fails, so cards never carry over.
        DeviceShell.run("rm -rf '" + DeviceShell.deviceRoot() + "/mnt/'" + PREFIX + "*");
    }

    @Test
    public void offersRecoveryFoldersOnTheCardsThatAreNeitherSavedNorIgnored() throws Exception {
        File saved = card("saved", "TWRP", "BACKUPS");
        File viaLink = card("linked", "TWRP", "BACKUPS");
        File ignored = card("ignored", "clockworkmod", "backup");
        File twrp = card("twrp", "TWRP", "BACKUPS");
        File cwm = card("cwm", "clockworkmod", "backup");
        File cot = card("cot", "cotrecovery", "backup");
        // The saved list names the linked card only through this link, and the test expects that
        // card to be excluded anyway.
        File link = Files.createSymbolicLink(new File(tmp.getRoot(), "twrp").toPath(), viaLink.toPath()).toFile();
        Application app = RuntimeEnvironment.getApplication();
        // The ignored card is saved to the ignore list file before the task runs.
        ObjectFile.saveFile(app, new ArrayList<>(List.of(ignored.getPath())), ObjectFile.IGNORE_LIST_NAME);

        List<String> found = new ArrayList<>();
        boolean[] done = {false};
        new FindNewPathAsync(app, List.of(saved.getPath(), link.getPath()), paths -> {
            found.addAll(paths);
            done[0] = true;
        }).execute();
        waitFor(() -> done[0]);

        // Paths without the prefix, from anything else under the device root, are dropped before
        // comparing.
        Set<String> ours = found.stream().filter(p -> p.contains(PREFIX)).collect(Collectors.toSet());
        assertEquals(Set.of(twrp.getPath(), cwm.getPath(), cot.getPath()), ours);
    }
}
