/*
 * Tests the ADB backup screen against files built here in the `adb backup` format. Recents are
 * seeded through Keys, MainActivity is opened on the screen from the drawer, a backup is chosen
 * from the recents or from the file selector, and the explorer pager then lists its apps and its
 * shared files. adbBackup writes the files: a tar of the given entries, zlib-compressed, with
 * optional password encryption, so both the plain and the encrypted read paths are covered. The
 * helpers find rows by their text and act on the latest dialog, idling the main looper after each
 * click.
 */
package com.obnenor.bkrestore.ui.adb_backup;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.Keys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ADBBackupFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Entries as `adb backup -apk -shared -all` writes them: an app with no files is left out of the list. */
    private static final String[] ENTRIES = {
            "apps/com.example.notes/_manifest", "1\ncom.example.notes\n3\n30\ncom.android.vending\n1\n1\nAB12\n",
            "apps/com.example.notes/a/base.apk", "PK",
            "apps/com.example.notes/f/notes.txt", "hello",
            "apps/com.example.empty/_manifest", "1\ncom.example.empty\n1\n30\n\n0\n0\n",
            "apps/com.example.game/_manifest", "1\ncom.example.game\n7\n30\n\n0\n0\n",
            "apps/com.example.game/db/scores.db", "0",
            "apps/com.example.last/_manifest", "1\ncom.example.last\n1\n30\n\n0\n0\n",
            "shared/0/DCIM", null,
            "shared/0/DCIM/photo.jpg", "jpg",
            "shared/0/readme.txt", "read me",
    };

    @Test
    public void encryptedBackupFromRecentsOpensInAppsAndSharedTabs() throws Exception {
        // phone.ab is encrypted with the password "secret".
        File ab = adbBackup(tmp.newFile("phone.ab"), "secret", ENTRIES);
        MainActivity a = open(ab);
        choose((ListView) a.findViewById(R.id.lv), "phone.ab");
        password("secret");
        ViewPager2 pager = explored(a);

        // The tab strip is the app bar layout's second child.
        TabLayout tabs = (TabLayout) ((ViewGroup) a.findViewById(R.id.appBarLayout)).getChildAt(1);
        assertEquals("Apps+Data", tabs.getTabAt(0).getText());
        assertEquals("Shared", tabs.getTabAt(1).getText());
        assertEquals(List.of("com.example.notes", "com.example.game"), rows(page(pager), R.id.textAppName));

        tabs.getTabAt(1).select();
        // After the tab switch, the new page's list gets its adapter only later, so the test waits
        // for both.
        waitFor(() -> pager.getCurrentItem() == 1 && page(pager).getAdapter() != null);
        ListView shared = page(pager);
        assertEquals(List.of("DCIM/", "readme.txt"), rows(shared, R.id.textFileName));
        // Opening a folder lists its contents with ".." first; back then returns one level up.
        shared.performItemClick(null, 0, 0);
        assertEquals(List.of("..", "photo.jpg"), rows(shared, R.id.textFileName));
        a.onBackPressed();
        assertEquals(List.of("DCIM/", "readme.txt"), rows(shared, R.id.textFileName));
        // Back goes up the shared folders only while that tab is shown; on Apps+Data it leaves.
        shared.performItemClick(null, 0, 0);
        tabs.getTabAt(0).select();
        waitFor(() -> pager.getCurrentItem() == 0);
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_adb_backup, Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void headerDecidesPasswordOrRefusalAndAWrongPasswordSaysSo() throws Exception {
        File ab = adbBackup(tmp.newFile("locked.ab"), "secret", ENTRIES);
        File plain = adbBackup(tmp.newFile("plain.ab"), null, ENTRIES);
        write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "no backup".getBytes());
        MainActivity a = open(ab, plain);

        // The file selector lists /sdcard through the root shell; a file that is no ADB backup is refused.
        a.findViewById(R.id.floatingActionButtonSelect).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        choose((ListView) selector.findViewById(R.id.lv), "notes.txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Selected File is not an ADB Backup file!", ShadowToast.getTextOfLatestToast());

        choose((ListView) a.findViewById(R.id.lv), "locked.ab");
        password("wrong");
        // A progress dialog shows while the backup is read; the error dialog replaces it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to open backup! Did you enter the wrong password?",
                ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves the error and stays on the ADB backup screen.
        wrong.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_adb_backup, Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId());

        // A plain backup opens without a password.
        choose((ListView) a.findViewById(R.id.lv), "plain.ab");
        ViewPager2 pager = explored(a);
        assertEquals(List.of("com.example.notes", "com.example.game"), rows(page(pager), R.id.textAppName));
    }

    /** Starts the app with the given backups among the recents and opens the ADB backup screen from the drawer. */
    private static MainActivity open(File... recents) {
        List<String> paths = new ArrayList<>();
        for (File f : recents) paths.add(f.getPath());
        // The recents are stored as a set, so their order is not fixed; choose() therefore finds
        // rows by name.
        Keys.updateADBBackupRecents(RuntimeEnvironment.getApplication(), new HashSet<>(paths));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_adb_backup, 0);
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps the row showing the name; a recent backup asks "Open" first. */
    private static void choose(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Recents rows carry textName and selector rows carry textFileName; only a recents row
            // asks to Open first.
            TextView t = v.findViewById(R.id.textName) != null ? v.findViewById(R.id.textName) : v.findViewById(R.id.textFileName);
            if (t.getText().toString().equals(name)) {
                lv.performItemClick(v, i, 0);
                ShadowLooper.idleMainLooper();
                if (v.findViewById(R.id.textName) != null) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    ShadowLooper.idleMainLooper();
                }
                return;
            }
        }
        // Fails with the name when no row matches, instead of clicking nothing.
        throw new AssertionError(name + " not listed");
    }

    private static void password(String pw) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextPassword)).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ViewPager2 explored(MainActivity a) {
        // The pager, its adapter and the current page's view appear only after the backup is read,
        // so the test polls for all three.
        waitFor(() -> a.findViewById(R.id.pager) != null && ((ViewPager2) a.findViewById(R.id.pager)).getAdapter() != null
                && page((ViewPager2) a.findViewById(R.id.pager)) != null);
        return a.findViewById(R.id.pager);
    }

    /** The list of the page shown (ViewPager2 tags its pages "f" + position). */
    private static ListView page(ViewPager2 pager) {
        // Finds the fragment that holds the pager; its child manager holds the pages.
        Fragment explore = FragmentManager.findFragment(pager);
        Fragment f = explore.getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.lv);
    }

    private static List<String> rows(ListView lv, int id) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            t.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        return t;
    }

    /**
     * An `adb backup` file: header lines, then the zlib-compressed tar; with a password, the scheme
     * ReadADBBackupAsync reads: PBKDF2 keys, an AES-256-CBC master key blob (IV, key, checksum) and
     * the data encrypted with the master key.
     */
    static File adbBackup(File f, String password, String... entries) throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(tar);
        for (int i = 0; i < entries.length; i += 2) {
            String body = entries[i + 1];
            // Fixed modification time and mode 0755; a null body gives a size of 0 and the folder
            // flag.
            TarHeader h = TarHeader.createHeader(entries[i], body == null ? 0 : body.length(), 1600000000L, body == null, 0755);
            h.name = new StringBuffer(entries[i]); // Android names folders without a trailing slash
            out.putNextEntry(new TarEntry(h));
            if (body != null) out.write(body.getBytes());
        }
        // close() writes the tar's end blocks, so it must run before the bytes are compressed.
        out.close();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib format; closing it flushes the last compressed block.
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            z.write(tar.toByteArray());
        }
        // The header lines are the magic line, format version 5 and the compressed flag 1,
        // followed by the encryption line.
        StringBuilder head = new StringBuilder("ANDROID BACKUP\n5\n1\n");
        byte[] body = data.toByteArray();
        if (password == null) {
            head.append("none\n");
        } else {
            // Both salts are 64 bytes, the IVs 16 bytes, and the master key 32 bytes for AES-256.
            byte[] userSalt = random(64), ckSalt = random(64), userIv = random(16), mkIv = random(16), mk = random(32);
            char[] mkChars = new char[mk.length];
            // Each signed byte widens to char, so -128 becomes 0xFF80 rather than 0x80; the
            // checksum only matches a reader that converts the key in the same way.
            for (int i = 0; i < mk.length; i++) mkChars[i] = (char) mk[i];
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // Each part is prefixed by one length byte, 16, 32 and 32, so the blob is 83 bytes
            // long.
            for (byte[] part : new byte[][]{mkIv, mk, pbkdf2(mkChars, ckSalt)}) {
                blob.write(part.length);
                blob.write(part);
            }
            // Then come the salt, checksum salt, round count, IV and encrypted blob, each in hex.
            // The round count must equal the 10000 that pbkdf2 uses.
            head.append("AES-256\n").append(hex(userSalt)).append('\n').append(hex(ckSalt)).append("\n10000\n")
                    .append(hex(userIv)).append('\n')
                    .append(hex(aes(pbkdf2(password.toCharArray(), userSalt), userIv, blob.toByteArray()))).append('\n');
            // The tar data itself is encrypted with the master key and its IV, not with the
            // password key.
            body = aes(mk, mkIv, body);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(head.toString().getBytes());
        file.write(body);
        return write(f, file.toByteArray());
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static byte[] pbkdf2(char[] pw, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA1 over 10000 rounds gives a 256-bit key: a 32-byte AES key or
        // checksum.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pw, salt, 10000, 256)).getEncoded();
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception {
        // PKCS5 padding rounds the output up to whole 16-byte blocks, so the 83-byte blob becomes
        // 96 bytes.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Two uppercase hex digits per byte, so a 64-byte salt becomes 128 characters.
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
