/*
 * Reboots the device, normally or into recovery, by queuing the reboot binary on a root shell.
 * getReboot tries /system/bin, then /system/xbin, then a reboot found on the path, and otherwise
 * uses a copy in the app's files directory. Commands are queued without waiting and exceptions are
 * ignored.
 */
package com.obnenor.bkrestore.ext.helper;

import android.app.AlertDialog;
import android.content.Context;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class RebootHelper {

    public static String getReboot(){
        String reboot = "";
        if(RootTools.exists("/system/bin/reboot")){
            reboot = "/system/bin/reboot";
        } else if(RootTools.exists("/system/xbin/reboot")){
            reboot = "/system/xbin/reboot";
        } else if(RootTools.findBinary("reboot")){
            reboot = "reboot";
        } else {
            reboot = "/data/data/com.obnenor.bkrestore/files/reboot";
        }
        return reboot;
    }

    public static void rebootRecovery(){
        try{
            // Appends "recovery" to the reboot command so the device starts into recovery.
            Command eCommand = new Command(0, getReboot() + " recovery") {
                @Override
                public void output(int i, String s) {

                }
            };
            RootTools.getShell(true).add(eCommand);
        } catch (Exception e){

        }
    }

    /**
     * Shows a "Rebooting..." dialog on the given context before queuing the command.
     */
    public static void reboot(Context cntx){
        new AlertDialog.Builder(cntx).setMessage("Rebooting...").show();
        try {
            Command eCommand = new Command(0, getReboot()) {
                @Override
                public void output(int i, String s) {

                }
            };
            RootTools.getShell(true).add(eCommand);
        } catch (Exception e) {
        }
    }
}
