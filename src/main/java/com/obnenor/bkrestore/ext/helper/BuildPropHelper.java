/*
 * Finds build.prop among backup items, extracts it and parses the SDK level and release string
 * line by line into a BuildProp; null means no build.prop was found or it could not be read.
 */
package com.obnenor.bkrestore.ext.helper;

import com.obnenor.bkrestore.data.BackupItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public class BuildPropHelper {
    public static class BuildProp{
        public String version;
        public String codename;

        /**
         * Returns -1 when no SDK line was seen; "19" gives 19.
         */
        public int getVersion(){
            if(version == null) return -1;
            return Integer.parseInt(version);
        }

        /**
         * Blank lines and # comments are skipped; for "ro.build.version.sdk=19" the key matches
         * case-insensitively and version becomes "19".
         */
        public void parseLine(String line){
            if(line.length() == 0 || line.startsWith("#"))
                return;

            // Limit -1 keeps trailing empty fields, so "key=" yields an empty value rather than a
            // single element.
            String[] s = line.split("=", -1);
            if(s[0].equalsIgnoreCase("ro.build.version.sdk")){
                version = s[1];
            } else if(s[0].equalsIgnoreCase("ro.build.version.release")){
                codename = s[1];
            }
        }
    }

    public static BuildProp getBuildProp(List<BackupItem> data){
        for (BackupItem file : data) {
            if (file.getName().equalsIgnoreCase("build.prop")) {
                return populateBuildProp(file);
            }
        }
        return null;
    }
    /**
     * A null extraction path still returns an empty BuildProp, whose getVersion is -1; a read
     * error returns null.
     */
    private static BuildProp populateBuildProp(BackupItem item){
        BuildProp prop = new BuildProp();
        String path = ExtractHelper.extract(item);
        try {
            if (path != null) {
                BufferedReader br = new BufferedReader(new FileReader(path));
                String line;
                while ((line = br.readLine()) != null) {
                    prop.parseLine(line);
                }
            }
            return prop;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
