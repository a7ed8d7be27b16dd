/*
 * Runs a whole TWRP-to-CWM conversion under Robolectric. The options screen gets a list of
 * ConvertActionItems, and its start button opens ConvertBackupActivty, which starts
 * ConvertBackupService. The test builds and starts that service by hand, then waits for the
 * progress screen to finish. The first test checks every action's result on disk. The second
 * checks that a merge whose parts can't be read leaves no partial tar and keeps the original
 * backup.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineMD5ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineSplitTWRPConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertAction;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.RenameConvertActionItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.service.ConvertBackupService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Started with the extras PreConvertBackupAsync builds for a TWRP backup going to CWM. */
@RunWith(RobolectricTestRunner.class)
public class ConvertBackupOptionsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTwrpBackupIsCopiedRenamedMergedAndItsMd5FilesFoldedIntoACwmBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File twrp = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        File boot = write(new File(twrp, "boot.emmc.win"), "ANDROID!kernel".getBytes());
        File md5 = write(new File(twrp, "boot.emmc.win.md5"), "0a1b  boot.emmc.win\n".getBytes());
        File part0 = write(new File(twrp, "data.ext4.win000"), tarBytes("data/a.txt", "a"));
        File part1 = write(new File(twrp, "data.ext4.win001"), tarBytes("data/b.txt", "b"));
        File cwm = tmp.newFolder("clockworkmod");
        // The only saved backup path is the CWM folder, so the output goes into its backup/<name>
        // subfolder.
        ArrayList<String> paths = new ArrayList<>(List.of(cwm.getAbsolutePath()));
        ObjectFile.saveFile(app, paths, ObjectFile.PATH_LIST_NAME);

        ArrayList<ConvertActionItem> actions = new ArrayList<>();
        // Copies boot.emmc.win into the output under the name boot.img.
        actions.add(new RenameConvertActionItem(ConvertAction.RENAME, boot.getName(), boot.getAbsolutePath(), "boot.img"));
        // Joins the two numbered parts, each a complete tar, into a single data.ext4.win.tar.
        CombineSplitTWRPConvertActionItem merge = new CombineSplitTWRPConvertActionItem("data.ext4.win.tar");
        merge.addFile(part0.getAbsolutePath());
        merge.addFile(part1.getAbsolutePath());
        actions.add(merge);
        // Folds each listed .md5 file into one nandroid.md5, changing file names to the renamed
        // outputs.
        CombineMD5ConvertActionItem sums = new CombineMD5ConvertActionItem();
        sums.addMD5(md5.getAbsolutePath());
        actions.add(sums);
        // An IGNORE action for a file that doesn't exist; the intent started below carries three
        // actions, one fewer than the four given here.
        actions.add(new ConvertActionItem(ConvertAction.IGNORE, "recovery.log", twrp + "/recovery.log"));
        Intent start = new Intent(app, ConvertBackupOptionsActivity.class).putExtra("data", actions)
                .putExtra("type", 0).putExtra("name", "converted").putExtra("opath", twrp.getAbsolutePath());
        ConvertBackupOptionsActivity options = Robolectric.buildActivity(ConvertBackupOptionsActivity.class, start).setup().get();
        List<String> texts = new ArrayList<>();
        TestUtil.texts(options.findViewById(R.id.pager), texts);
        // The pager's text lists each rename as old name to new name.
        assertTrue(texts.toString(), texts.contains("The following files will be converted:\n\n- boot.emmc.win to boot.img\n"));

        options.findViewById(R.id.button1).performClick();
        Intent run = shadowOf(options).getNextStartedActivity();
        File out = new File(cwm, "backup/converted");
        // The output path is handed on with a trailing slash.
        assertEquals(out.getAbsolutePath() + "/", run.getStringExtra("path"));
        assertEquals(3, ((List<?>) run.getSerializableExtra("data")).size());
        ConvertBackupActivty progress = Robolectric.buildActivity(ConvertBackupActivty.class, run).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConvertBackupService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it and sends it a start
        // command here.
        Robolectric.buildService(ConvertBackupService.class, service).create().startCommand(0, 1);
        // The conversion runs on another thread, and the progress screen finishing marks its end.
        waitFor(progress::isFinishing);

        assertArrayEquals(Files.readAllBytes(boot.toPath()), Files.readAllBytes(new File(out, "boot.img").toPath()));
        List<String> merged = new ArrayList<>();
        for (BackupItem i : ListDirectoriesTarAsync.listContents(new File(out, "data.ext4.win.tar").getPath(), null))
            merged.add(i.path);
        // The entries of both parts appear in order, each listed with a leading slash.
        assertEquals(List.of("/data/a.txt", "/data/b.txt"), merged);
        // The hash line keeps its hash and now names boot.img.
        assertEquals("0a1b  boot.img\n", new String(Files.readAllBytes(new File(out, "nandroid.md5").toPath())));
        // The source file is still there: boot.img was copied, not moved.
        assertTrue(boot.exists());
    }

    @Test
    public void aFailedMergeLeavesNoTarAndKeepsTheOriginalBackupDespiteDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File twrp = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        File part0 = write(new File(twrp, "data.ext4.win000"), tarBytes("data/a.txt", "a"));
        File part1 = write(new File(twrp, "data.ext4.win001"), tarBytes("data/b.txt", "b"));
        File cwm = tmp.newFolder("clockworkmod");
        ObjectFile.saveFile(app, new ArrayList<>(List.of(cwm.getAbsolutePath())), ObjectFile.PATH_LIST_NAME);
        CombineSplitTWRPConvertActionItem merge = new CombineSplitTWRPConvertActionItem("data.ext4.win.tar");
        merge.addFile(part0.getAbsolutePath());
        merge.addFile(part1.getAbsolutePath());
        Intent start = new Intent(app, ConvertBackupOptionsActivity.class).putExtra("data", new ArrayList<>(List.of(merge)))
                .putExtra("type", 0).putExtra("name", "converted").putExtra("opath", twrp.getAbsolutePath());
        ConvertBackupOptionsActivity options = Robolectric.buildActivity(ConvertBackupOptionsActivity.class, start).setup().get();
        // Ticks checkBox1, the delete option the test name refers to.
        options.findViewById(R.id.checkBox1).performClick();
        options.findViewById(R.id.button1).performClick();
        ConvertBackupActivty progress = Robolectric.buildActivity(ConvertBackupActivty.class, shadowOf(options).getNextStartedActivity()).setup().get();
        // Removing the second part after the options are chosen makes the merge fail when the
        // service runs.
        assertTrue(part1.delete());
        Robolectric.buildService(ConvertBackupService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(progress::isFinishing);

        // The first part survives although delete was chosen, and no tar is left in the output
        // folder.
        assertTrue(part0.exists());
        assertFalse(new File(cwm, "backup/converted/data.ext4.win.tar").exists());
    }
}
