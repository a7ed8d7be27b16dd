/*
 * Parses an Android adb backup file on a background thread into lists of app entries and
 * shared-storage files. doInBackground reads the text header lines and, for encrypted files,
 * derives a key from the password, decrypts the master key blob and checks its checksum. It then
 * stacks a cipher stream and an inflater over the raw file and reads tar entries with jtar. Each
 * "_manifest" entry starts a new app, which collects the files that follow under the same package;
 * apps left with no files are removed. onPostExecute delivers the lists, or onWrongPassword after
 * any exception.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.obnenor.bkrestore.data.adb_backup.ADBBackupAppManifest;
import com.obnenor.bkrestore.data.adb_backup.AppsEntry;
import com.obnenor.bkrestore.data.adb_backup.SharedStorageFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class ReadADBBackupAsync extends AsyncTask<Void,Void,Void> {
    private String filePath;
    private String password;
    private ReadADBBackupListener listener;
    private List<AppsEntry> appsData;
    private List<SharedStorageFile> sharedData;
    /**
     * Set for any exception in doInBackground, so a corrupt file or an unknown version also ends
     * in onWrongPassword, not only a wrong password.
     */
    private boolean hasError;
    private PackageManager pm;
    private Context c;
    /**
     * Total file size on disk, used as the denominator for progress.
     */
    private long totalSize;
    /**
     * Sums the tar entry sizes as read. For compressed backups these can exceed the file size, so
     * the computed percent can go past 100.
     */
    private long totalRead;
    public ReadADBBackupAsync(Context con,String backupPath,
                              String pin,ReadADBBackupListener listener){
        this.password=pin;
        this.filePath=backupPath;
        this.listener=listener;
        this.appsData=new ArrayList<>();
        this.sharedData=new ArrayList<>();
        hasError=false;
        pm=con.getPackageManager();
        c=con;
        totalSize=new File(backupPath).length();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Cancellation is reported through onCancelled, so no lists are delivered here.
        if(this.isCancelled()){
            return;
        }
        else if(hasError){
            listener.onWrongPassword();
            return;
        }
        listener.onRead(appsData,sharedData);

    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        listener.onCancel();
    }

    private static final boolean DEBUG = false;

    private static final String ENCRYPTION_MECHANISM = "AES/CBC/PKCS5Padding";

    public static final String ENCRYPTION_ALGORITHM_NAME = "AES-256";
    private static final int MASTER_KEY_SIZE = 32 * 8; // 256 bits

    private static final int PBKDF2_KEY_SIZE = 32 * 8; // bits
    /**
     * 512 bits is 64 bytes, the exact salt length the header must supply.
     */
    private static final int PBKDF2_SALT_SIZE = 64 * 8; // bits
    private static final int PBKDF2_HASH_ROUNDS = 10000;


    // Backup file format stuff
    public static final String BACKUP_FILE_HEADER_MAGIC = "ANDROID BACKUP\n";
    private static final int BACKUP_FILE_V1 = 1;
    private static final int BACKUP_FILE_V2 = 2;
    private static final int BACKUP_FILE_V3 = 3;
    private static final int BACKUP_FILE_V4 = 4;
    private static final int BACKUP_FILE_V5 = 5;

    private static final int BACKUP_MANIFEST_VERSION = 1;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Each byte becomes two uppercase hex digits with %02X, so {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHex(byte[] ba) {
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int x = 0; x < ba.length; x++) {
            sb.append(String.format("%02X", ba[x]));
        }
        return sb.toString();
    }
    /**
     * Reads one byte at a time up to a newline or end of stream and maps each byte to one char. At
     * end of stream it returns whatever was read, which may be "".
     */
    private static String readHeaderLine(InputStream in) throws IOException {
        int c;
        StringBuilder buffer = new StringBuilder(80);
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;   // consume and discard the newlines
            buffer.append((char)c);
        }
        return buffer.toString();
    }
    /**
     * Two hex digits per byte: "0aFF" gives {10, -1}. An odd length throws here, and a non-hex
     * pair makes parseInt throw NumberFormatException.
     */
    public static byte[] hexToByteArray(String hexString) {
        int len = hexString.length()/2;
        if (len*2 != hexString.length()) {
            throw new IllegalArgumentException("Hex string must have an even number of digits");
        }

        byte[] result = new byte[len];
        for (int i = 0; i < hexString.length(); i+=2) {
            result[i/2] = (byte) Integer.parseInt(hexString.substring(i, i+2), 16);
        }
        return result;
    }

   /**
    * bits is divided by 8, so 256 gives 32 random bytes.
    */
   private static byte[] randomBytes(int bits) {
        byte[] array = new byte[bits / 8];
        random.nextBytes(array);
        return array;
       }


    private static OutputStream getOutputStream(String filePath) throws IOException {
        // "-" selects the process's standard stream; any other value is opened as a file path.
        return filePath.equals("-") ? System.out : new FileOutputStream(filePath);
       }

    private static InputStream getInputStream(String filePath) throws IOException {
        return filePath.equals("-") ? System.in : new FileInputStream(filePath);
    }

    /** Constructs a checksum of a key using the same PBKDF2 that produces a cipher key. */
    public static byte[] makeKeyChecksum(byte[] pwBytes, byte[] salt, int rounds, boolean useUtf8) {
        char[] mkAsChar = new char[pwBytes.length];
        for (int i = 0; i < pwBytes.length; i++) {
            mkAsChar[i] = (char) pwBytes[i];
        }

        SecretKey checksum = buildCharArrayKey(mkAsChar, salt, rounds, useUtf8);
        return checksum.getEncoded();
        }
        public static SecretKey buildCharArrayKey(char[] pwArray, byte[] salt, int rounds, boolean useUtf8) {
        try {
            // PBKDF2 with HMAC-SHA1 and a PBKDF2_KEY_SIZE of 256 bits gives a 32-byte key. Any
            // provider failure is rethrown unchecked and caught in doInBackground.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return keyFactory.generateSecret(new PBEKeySpec(pwArray, salt, rounds, PBKDF2_KEY_SIZE));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKey buildPasswordKey(String pw, byte[] salt, int rounds, boolean useUtf8) {
        return buildCharArrayKey(pw.toCharArray(), salt, rounds, useUtf8);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            InputStream rawInStream = getInputStream(filePath);

            boolean compressed = false;
            // the magic line is read and skipped without being checked
            String headerLine = readHeaderLine(rawInStream);

            final int bkUpVersion;
            headerLine = readHeaderLine(rawInStream);
            // The second header line must be a decimal version; anything else throws
            // NumberFormatException.
            bkUpVersion = Integer.parseInt(headerLine);

            if (bkUpVersion >= BACKUP_FILE_V1 && bkUpVersion <= BACKUP_FILE_V5) {
                // A compression line of "1" means the tar stream is deflate-compressed; any other
                // number means it is not.
                compressed = (Integer.parseInt(readHeaderLine(rawInStream)) == 1);

                final String encryptName = readHeaderLine(rawInStream);
                final boolean useUtf8Password = (bkUpVersion >= BACKUP_FILE_V2);
                boolean doDecrypt = false;
                InputStream decryptedFileInputStream = null;

                // Decryption context, if necessary
                if (encryptName.equals(ENCRYPTION_ALGORITHM_NAME)) {
                    if (Cipher.getMaxAllowedKeyLength("AES") < MASTER_KEY_SIZE) {
                        System.err.println("WARNING: Maximum allowed key-length seems smaller than needed" +
                                ". Please check that unlimited strength cryptography is available, see README.md for details");
                    }
                    String decryptionPassword;
                    // A null or empty password fails here, before any key work.
                    if (password == null || "" .equals(password)) {
                        throw new IllegalArgumentException("Backup encrypted but password not specified");
                    } else {
                        decryptionPassword = password;
                    }

                    // Do the PBKDF2 etc boilerplate to turn the user pw + salt into a
                    // symmetric key (which we'll use to decrypt the master key blob).
                    byte[] userSalt = hexToByteArray(readHeaderLine(rawInStream));
                    // 64 bytes means exactly 128 hex characters on the salt line.
                    if (userSalt.length != PBKDF2_SALT_SIZE / 8) {
                        throw new IllegalArgumentException("Invalid salt length: " + userSalt.length);
                    }
                    // The header lines that follow are, in order: checksum salt, PBKDF2 rounds,
                    // user IV and the encrypted master key blob, all hex except the rounds.
                    byte[] ckSalt = hexToByteArray(readHeaderLine(rawInStream));
                    int rounds = Integer.parseInt(readHeaderLine(rawInStream));
                    String userIvHex = readHeaderLine(rawInStream);
                    String masterKeyBlobHex = readHeaderLine(rawInStream);

                    // decrypt the master key blob
                    Cipher cipher = Cipher.getInstance(ENCRYPTION_MECHANISM);
                    // The password-derived key unlocks only the blob. With a wrong password,
                    // doFinal usually fails its padding check and throws.
                    SecretKey userKey = buildPasswordKey(decryptionPassword, userSalt, rounds, false);
                    byte[] IV = hexToByteArray(userIvHex);
                    IvParameterSpec ivSpec = new IvParameterSpec(IV);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"), ivSpec);
                    byte[] mkBlob = cipher.doFinal(hexToByteArray(masterKeyBlobHex));

                    // the blob holds the length-prefixed IV, master key and checksum
                    int offset = 0;
                    // Each field is one length byte followed by that many bytes. A blob starting
                    // 16, then 16 IV bytes, then 32, yields a 16-byte IV followed by a 32-byte
                    // master key.
                    int len = mkBlob[offset++];
                    byte[] mkIv = Arrays.copyOfRange(mkBlob, offset, offset + len);
                    offset += len;
                    len = mkBlob[offset++];
                    byte[] mk = Arrays.copyOfRange(mkBlob, offset, offset + len);
                    offset += len;
                    len = mkBlob[offset++];
                    byte[] mkChecksum = Arrays.copyOfRange(mkBlob, offset, offset + len);

                    // The checksum is PBKDF2 over the master key bytes with ckSalt and the same
                    // round count, compared with the stored value.
                    byte[] calculatedCk = makeKeyChecksum(mk, ckSalt, rounds, useUtf8Password);
                    if (!Arrays.equals(calculatedCk, mkChecksum)) {
                        System.err.println("Checksum does not match.");
                        // On a mismatch, the checksum is recomputed with the other flag value and
                        // printed; the comparison below decides the outcome.
                        calculatedCk = makeKeyChecksum(mk, ckSalt, rounds, !useUtf8Password);
                        System.err.printf("Calculated MK checksum (use UTF-8: %s): %s\n",
                                Boolean.valueOf(useUtf8Password), toHex(calculatedCk));
                    }
                    if (Arrays.equals(calculatedCk, mkChecksum)) {
                        // The master key and its own IV decrypt the rest of the file, starting
                        // right after the last header line read.
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mk, "AES"), new IvParameterSpec(mkIv));
                        decryptedFileInputStream = new CipherInputStream(rawInStream, cipher);
                    }
                    // Set even when the checksum failed, so the null stream is caught by the next
                    // check.
                    doDecrypt = true;
                }

                if (doDecrypt && decryptedFileInputStream == null) {
                    throw new IllegalStateException("Invalid password or master key checksum.");
                }

                // The layers read as raw file, then cipher, then inflater, then tar; decryption
                // has to sit beneath inflation.
                InputStream complexInputStream = doDecrypt ? decryptedFileInputStream
                        : rawInStream;

                if (compressed) {
                    Inflater inflater = new Inflater();
                    complexInputStream = new InflaterInputStream(complexInputStream, inflater);
                }

                // Now we are ready to parse the tar file
                try {
                    TarInputStream tarIn = new TarInputStream(complexInputStream);
                    tarIn.setDefaultSkip(true);
                    TarEntry e;
                    AppsEntry lastApp=null;
                    // Stops at the end of the archive or on cancellation; partial lists from a
                    // cancelled run are never delivered.
                    while ((e = tarIn.getNextEntry()) != null && !isCancelled()) {
                        totalRead+=e.getSize();
                        if(e.getName().startsWith("apps")){
                            if(e.getName().endsWith("_manifest")){
                                // A previous app with no files is dropped when the next manifest
                                // arrives; the same check runs again after the loop for the last
                                // app.
                                if(lastApp!=null&&lastApp.files.isEmpty()){
                                    appsData.remove(lastApp);
                                }
                                //found new app manifest
                                ADBBackupAppManifest manifest=new ADBBackupAppManifest(tarIn);
                                AppsEntry appsEntry=new AppsEntry(manifest);
                                lastApp=appsEntry;
                                appsData.add(appsEntry);
                                try {
                                    // If the package isn't installed, getPackageInfo throws, and
                                    // appName and isInstalled keep their defaults.
                                    appsEntry.appName = pm.getPackageInfo(manifest.manifestPackage,0).applicationInfo
                                            .loadLabel(pm).toString();
                                    appsEntry.isInstalled = true;
                                }catch(Exception ne){

                                }

                                }
                                else{
                                //Found new entry.
                                if(lastApp!=null){
                                    // Only entries under "apps/" plus the last manifest's package
                                    // are attached; entries that come before any manifest are
                                    // dropped.
                                    if(e.getName().startsWith("apps/"+lastApp.manifest.manifestPackage)){
                                        lastApp.addFile(e.getName());
                                    }
                                }


                            }

                        }
                        else if(e.getName().startsWith("shared")){
                            SharedStorageFile sharedStorageFile=new SharedStorageFile(e);
                            sharedData.add(sharedStorageFile);
                        }
                        // For example, 5,000,000 bytes read of a 20,000,000-byte file gives 0.25,
                        // reported as 25.
                        float f=((float) totalRead / totalSize);
                        // Called straight from the background thread rather than through
                        // publishProgress, so the listener runs off the main thread.
                        listener.onProgress((int)(f*100));
                    }
                    if(lastApp!=null&&lastApp.files.isEmpty()){
                        appsData.remove(lastApp);
                    }


                    tarIn.close();

                } finally {
                    if (complexInputStream != null) {
                        // Closing the outermost stream also closes the layers beneath it, down to
                        // the file.
                        complexInputStream.close();
                    }
                }
            } else {
                // Versions outside 1 to 5 are rejected with the raw version line in the message.
                throw new IllegalArgumentException("Don't know how to process version " + headerLine);
            }

        }catch(Exception e){
            e.printStackTrace();
            // The error is only recorded here; onPostExecute turns it into onWrongPassword.
            hasError=true;
        }
        return null;
    }

    /**
     * onProgress arrives on the background thread; onRead, onWrongPassword and onCancel arrive
     * through AsyncTask's main-thread callbacks.
     */
    public interface ReadADBBackupListener{
        void onRead(List<AppsEntry> appsEntryList,List<SharedStorageFile> data);
        void onWrongPassword();
        void onCancel();
        void onProgress(int progress);

    }
}
