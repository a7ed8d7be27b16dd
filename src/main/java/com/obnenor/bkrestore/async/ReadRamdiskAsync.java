/*
 * Pulls the ramdisk out of a boot image and lists its contents. doInBackground runs three steps in
 * order. parseHeader reads the kernel, ramdisk and page sizes into fields. saveRamdisk uses those
 * fields to copy the ramdisk bytes into ramdisk.gz in the app's external files folder. listFiles
 * pipes that file through busybox gzip and cpio and wraps each output line in a RamdiskBackupItem.
 * Each step runs only if the one before it returned true, and cancellation is checked between
 * steps. The listener gets the list on completion, or onCancel when cancelled.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RamdiskBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class ReadRamdiskAsync extends AsyncTask<Void, Void, Void> {
    private File file;
    private File outfile;
    private List<BackupItem> data = new ArrayList<>();
    private LoadNandroidFileFilesystemListener listener;

    /**
     * These are filled by parseHeader and read by saveRamdisk, so they hold zero until the header
     * has been parsed.
     */
    private int kernal_size;
    private int ramdisk_size;
    private int page_size;

    public ReadRamdiskAsync(File file, Context mContext, LoadNandroidFileFilesystemListener listener) {
        this.file = file;
        this.listener = listener;

        this.outfile = new File(mContext.getExternalFilesDir(null), "ramdisk.gz");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try { Thread.sleep(1000); } catch(Exception e) { }

        if(parseHeader()) {
            if(isCancelled()) return null;

            if(saveRamdisk()) {
                if(isCancelled()) return null;

                listFiles();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(isCancelled()) return;

        listener.onLoad(data);
    }

    private void listFiles() {
        // The list is replaced, so a repeated call does not append to old entries.
        data = new ArrayList<>();

        List<String> output = new ArrayList<String>();
        ArrayList<String> error = new ArrayList<String>();

        try {
            // Each line printed by cpio -tv becomes one item; if the command throws, the error is
            // logged and data stays empty.
            Shell.Pool.SH.run("busybox gzip -dc "+outfile.getAbsolutePath()+" | busybox cpio -tv", output, error, true);

            for(String entry : output) {
                data.add(new RamdiskBackupItem(entry));
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean saveRamdisk() {
        try {
            InputStream input = new FileInputStream(file);
            OutputStream outputStream = new FileOutputStream(outfile);

            // ramdisk starts after the header page and the page-aligned kernel
            input.skip((kernal_size + page_size - 1) / page_size * page_size + page_size);

            byte[] buffer = new byte[page_size];
            int read = 0;
            int total = 0;
            // Page-sized chunks are copied until ramdisk_size bytes have been counted, the input
            // ends, or the task is cancelled.
            while(total < ramdisk_size && !isCancelled()) {
                read = input.read(buffer);
                if(read <= 0) break;
                outputStream.write(buffer);
                total += read;
            }

            outputStream.flush();
            outputStream.close();
            input.close();
        } catch(Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * After the 8-byte magic it reads 4-byte little-endian fields: kernel size at offset 8,
     * ramdisk size at 16 and page size at 36, with the fields in between read and dropped. A field
     * whose top byte is 0x80 or higher is too large for parseInt, which throws; the catch turns
     * that into a false result.
     */
    private boolean parseHeader() {
        try {
            InputStream input = new FileInputStream(file);

            byte[] lbuf = new byte[8];
            byte[] buf = new byte[4];

            input.read(lbuf); //skip over magic

            input.read(buf); // get kernal size

            kernal_size = Integer.parseInt(toHext(buf), 16);

            input.read(buf); //skip over kernel ad

            input.read(buf);

            ramdisk_size = Integer.parseInt(toHext(buf), 16);

            input.read(buf); //skip over ramdisk ad

            input.read(buf); //skip over second size

            input.read(buf); //skip over second ad

            input.read(buf); //skip over tags_ad

            input.read(buf); //get page size

            page_size = Integer.parseInt(toHext(buf), 16);

            input.close();
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Formats the bytes from last to first, two hex digits each, so a little-endian field reads as
     * a big-endian number: {0x00, 0x08, 0x00, 0x00} gives "00000800", which parseInt with radix 16
     * turns into 2048.
     */
    public static String toHext(byte[] b) {
        StringBuilder sb = new StringBuilder( 2 * b.length);
        Formatter formatter = new Formatter(sb);

        for (int i = b.length - 1; i >= 0 ; --i) {
            formatter.format("%02x",
                    b[i]);
        }

        return sb.toString();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        listener.onCancel();
    }
}
