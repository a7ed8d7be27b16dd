/*
 * Parses an app's backup manifest from the current tar entry, a set of newline-separated text
 * fields read in a fixed order, and keeps each value in a public field.
 */
package com.obnenor.bkrestore.data.adb_backup;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.kamranzafar.jtar.TarInputStream;

public class ADBBackupAppManifest implements Serializable{
    boolean hasApk;
    int numberOfSignatures;
    public String BACKUP_MANIFEST_VERSION;
    public String manifestPackage;
    public int appVersion;
    public int platformVersion;
    public String installerPackage;
    public List<String> sigsStrings;

    /**
     * Expected line order: manifest version, package, app version, platform version, installer,
     * APK flag, signature count, then that many signatures. An IOException prints a stack trace
     * and leaves the later fields at their defaults. A non-numeric number line throws
     * NumberFormatException out of the constructor.
     */
    public ADBBackupAppManifest(TarInputStream is){
        try {
            BACKUP_MANIFEST_VERSION = readLine(is);
            manifestPackage = readLine(is);
            appVersion = Integer.parseInt(readLine(is));
            platformVersion = Integer.parseInt(readLine(is));
            installerPackage = readLine(is);
            // Only the exact line "1" counts as having an APK.
            hasApk = readLine(is).equals("1");
            numberOfSignatures = Integer.parseInt(readLine(is));
            sigsStrings = new ArrayList<>();
            String sig;
            if(numberOfSignatures>0){
                for(int i=0;i<numberOfSignatures;i++){
                    sig = readLine(is);
                    sigsStrings.add(sig);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads byte by byte, turning each byte straight into a char. It drops the newline, and at end
     * of stream returns whatever was gathered, possibly empty.
     */
    private String readLine(TarInputStream is) throws IOException {
        StringBuilder str = new StringBuilder();
        byte b;
        while ((b = (byte) is.read()) != -1){
            if(b=='\n') return  str.toString();
            str.append((char)b);
        }
        return str.toString();
    }
}
