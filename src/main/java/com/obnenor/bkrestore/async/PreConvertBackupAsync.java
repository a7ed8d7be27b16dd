/*
 * Scans a backup's files on a background thread and plans one conversion step per file (rename,
 * ignore, combine checksums, join split archives). It then opens ConvertBackupOptionsActivity with
 * the plan, the target type, the backup title and root path, and finishes the calling Activity.
 * doInBackground first reads the recovery log through su, then chooses the direction from the
 * backup type: TWRP backups are planned toward CWM and ClockworkMod ones toward TWRP. Problems are
 * collected in the error builder, and if it is non-empty a dialog shows them instead of the
 * launch.
 */
package com.obnenor.bkrestore.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnenor.bkrestore.ConvertBackupOptionsActivity;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreConvertBackupAsync extends AsyncTask<Void, String, Void>{

    private ReadAppsProgressDialog prj;
    private Backup bk;
    private Context c;

    /**
     * Planned steps in the order they were added; the list is sent whole as the "data" extra.
     */
    private List<ConvertActionItem> data;
    private List<Partition> parts;
    /**
     * One line per problem; any text here suppresses launching the options screen.
     */
    private StringBuilder error;
    /**
     * Set by toCWM or toTWRP; if neither runs it keeps the default 0, which equals TYPE_TO_CWM.
     */
    private int type;

    /**
     * Codes stored in ConvertActionItem.action to tell which step a planned item needs.
     */
    public static final class ConvertAction{
        public static final int RENAME = 0;
        public static final int IGNORE = 1;
        public static final int COMBINE_MD5 = 2;
        public static final int SPLIT_MD5 = 3;
        public static final int COMBINE_SPLIT_TWRP_TO_CWM = 4;
    }

    public static final int TYPE_TO_CWM = 0;

    public static final int TYPE_TO_TWRP = 1;


    public PreConvertBackupAsync(Backup bk, Context c){
        this.bk = bk;
        this.c = c;
        data = new ArrayList<ConvertActionItem>();
        error = new StringBuilder();
        parts = new ArrayList<Partition>();
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            prj.dismiss();
        }catch (Exception e){}
        if(error.toString().length() > 0){
            new InfoDialog(c, error.toString()).show();
        }else {
            Intent i = new Intent(prj.getContext(), ConvertBackupOptionsActivity.class);
            // The cast works because ArrayList is Serializable and every item class implements
            // Serializable.
            i.putExtra("data", (Serializable) data);
            i.putExtra("type", type);
            i.putExtra("name", bk.getTitle());
            i.putExtra("opath", bk.getRoot().getAbsolutePath());
            c.startActivity(i);
            ((Activity) c).finish();

        }
    }

    @Override
    protected void onPreExecute() {
        prj = new ReadAppsProgressDialog(c);
        prj.setTitle("Convert Backup");
        prj.updateText("Analyzing backup...");
        prj.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Runs cat on the recovery last_log as root via su and skips lines until one containing a run
     * of '=' signs. It then hands the same reader to processAsCWMLastLog, which continues from the
     * next line. Exceptions are printed and swallowed.
     */
    private void readFromLastLog(){
        ProcessBuilder pb = new ProcessBuilder();
        pb.command("su","-c","cat","/cache/recovery/last_log");
        try {
            Process p = pb.start();
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = br.readLine()) != null) {
                if(line.contains("==============")){
                    processAsCWMLastLog(br);
                    break;
                }
            }
            br.close();
        }catch (Exception e){e.printStackTrace();}

    }

    /**
     * Reads lines until the first empty one. Each line is trimmed and split on single spaces; the
     * second token without slashes becomes the name and the third the type. For example, "a
     * /system ext4 x" gives name "system" and type "ext4". A line with fewer than three tokens
     * throws, which ends the read.
     */
    private void processAsCWMLastLog(BufferedReader br){
        try{
            String line;
            while ((line = br.readLine()) != null){
                if(line.length() == 0)
                    break;
                Partition p = new Partition();
                String[] ss = line.trim().split(" ");
                p.name = ss[1].replace("/", "");
                p.type = ss[2];

            }

        }catch (Exception e){e.printStackTrace(); }
    }

    /**
     * Always returns true once the log has been read, so doInBackground always goes on to the type
     * check.
     */
    private boolean readPartions(){
        readFromLastLog();
        return true;
    }

    /**
     * A null file list adds an error line, which later blocks the launch.
     */
    private void toTWRP(){
        type = TYPE_TO_TWRP;
        File[] ff = bk.getFiles();
        if(ff != null){
            for(File f : ff){
                f.getName().toLowerCase();
            }
            bk.isCWMSplitBackup();

        }else {error.append("Could not list files in backup...\n");}
    }

    /**
     * Order of tests matters: recovery*.win becomes recovery.img, boot*.win becomes boot.img, and
     * any other .win has "win" replaced, e.g. system.ext4.win to system.ext4.tar. Names like
     * data.ext4.win001 add nothing here; getSplitTWRP gathers them when the win000 part is
     * reached.
     */
    private void toCWM(){
        type = TYPE_TO_CWM;
        File[] ff = bk.getFiles();
        if(ff != null){
            CombineMD5ConvertActionItem md5 = new CombineMD5ConvertActionItem();
            //rename images and archives, combine md5 files and split archives, ignore the rest
            for(File f : ff){
                String n = f.getName().toLowerCase();
                if(n.startsWith("recovery") && n.endsWith(".win")){
                    data.add(new RenameConvertActionItem(ConvertAction.RENAME, f.getName(), f.getAbsolutePath(),"recovery.img"));
                }else if(n.startsWith("boot") && n.endsWith(".win")){
                    data.add(new RenameConvertActionItem(ConvertAction.RENAME, f.getName(), f.getAbsolutePath(),"boot.img"));
                }else if(n.endsWith(".win")){
                    data.add(new RenameConvertActionItem(ConvertAction.RENAME, f.getName(), f.getAbsolutePath(),
                            f.getName().replace("win", "tar")));
                }else if(n.endsWith(".win.md5")){
                    md5.addMD5(f.getAbsolutePath());
                }else if(n.contains(".win00")){
                    if(n.endsWith("win000")){
                        data.add(getSplitTWRP(ff, f));
                    }
                }else{
                    data.add(new ConvertActionItem(ConvertAction.IGNORE, f.getName(), f.getAbsolutePath()));
                }
            }

            // The single checksum item is always appended last, even when no .win.md5 file was
            // found.
            data.add(md5);

        }else {error.append("Could not list files in backup...\n");}
    }

    private CombineSplitTWRPConvertActionItem getSplitTWRP(File[] fls, File f){
        // "data.ext4.win000" gives the base "data.ext4.win" and the target "data.ext4.win.tar".
        // Only base-plus-digits parts join, in name order, and startsWith is case-sensitive.
        String name = f.getName().substring(0, f.getName().lastIndexOf("."));
        CombineSplitTWRPConvertActionItem itm = new CombineSplitTWRPConvertActionItem(name+".tar");
        for(File ff : fls){
            if(ff.getName().startsWith(name) && ff.getName().substring(name.length()).matches("\\d+"))
                itm.addFile(ff.getAbsolutePath());
        }
        // Sorting is lexicographic on full paths, so it matches numeric order only while the
        // suffixes share a width, e.g. 000 to 999.
        Collections.sort(itm.files);
        return itm;
    }

    /**
     * Compares the lower-cased file name with each parsed partition name, ignoring case; returns
     * false when no partitions were parsed.
     */
    private boolean isPartition(File f){
        String n = f.getName().toLowerCase();
        for(Partition p : parts){
            if(p.name.equalsIgnoreCase(n))
                return true;
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(readPartions()){
            // The type is compared ignoring case, so "TWRP" and "twrp" both lead to toCWM.
            String t = bk.getBackupType();
            if(t.equalsIgnoreCase("twrp")){
                toCWM();
            }else if(t.equalsIgnoreCase("clockworkmod")){
                toTWRP();
            }else{
                error.append("Unknown backup type!\n");
            }
        }
        return null;
    }

    /**
     * Serializable so the plan can travel as an Intent extra. file is null for the combine items,
     * whose sources sit in their own lists.
     */
    public static class ConvertActionItem implements Serializable{
        public int action; //action id
        public String name; //file name
        public String file; // absolute file path
        public int status; //Action status after finished

        public ConvertActionItem(int i, String n, String f){
            action = i;
            name = n;
            file = f;
            status = 0;
        }

        public ConvertActionItem(int i, File f){
            action = i;
            name = f.getName();
            file = f.getAbsolutePath();
        }
    }

    /**
     * name holds the target archive name, e.g. data.ext4.win.tar, and files holds the part paths
     * sorted by getSplitTWRP.
     */
    public static class CombineSplitTWRPConvertActionItem extends ConvertActionItem{

        public List<String> files = new ArrayList<String>();
        public CombineSplitTWRPConvertActionItem(String n) {
            super(ConvertAction.COMBINE_SPLIT_TWRP_TO_CWM, n, null);
        }

        public void addFile(String path){
            files.add(path);
        }
    }

    /**
     * Gathers every .win.md5 path in listing order under the single output name nandroid.md5.
     */
    public static class CombineMD5ConvertActionItem extends ConvertActionItem{
        private List<String> files;
        public CombineMD5ConvertActionItem() {
            super(ConvertAction.COMBINE_MD5, "nandroid.md5", null);
            files = new ArrayList<String>();
        }

        public void addMD5(String f){
            files.add(f);
        }

        public List<String> getFiles(){
            return files;
        }
    }

    /**
     * extra holds the target file name, e.g. boot.img.
     */
    public static class RenameConvertActionItem extends ConvertActionItem{
        public String extra;

        public RenameConvertActionItem(int i, String n, String f,String e) {
            super(i, n, f);
            extra = e;
        }
    }

    /**
     * Filled from one log line: name is the second token without slashes, type the third.
     */
    public static class Partition implements Serializable{
        public String name;
        public String type;
    }

}
