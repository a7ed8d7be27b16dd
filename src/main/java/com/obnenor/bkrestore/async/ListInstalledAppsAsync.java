/*
 * Loads the label, package name and source path of each installed application off the UI thread,
 * sorts them case-insensitively by label, and passes the list to the listener on the UI thread. A
 * non-cancelable progress dialog is shown while this runs. The data list is filled only in
 * doInBackground and read in onPostExecute, which runs after it completes.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.obnenor.bkrestore.data.FixPermissionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListInstalledAppsAsync extends AsyncTask<Void, Void, Void>{

    public static interface ListAppsListener{
        public void onFinish(List<FixPermissionItem> apps);
    }

    private ProgressDialog prj;
    private ListAppsListener listener;
    private List<FixPermissionItem> data;
    private PackageManager pm;
    private Context c;

    /**
     * The single Context supplies both the PackageManager used in the background and the context
     * for the progress dialog.
     */
    public ListInstalledAppsAsync(Context pm, ListAppsListener listener) {
        this.pm = pm.getPackageManager();
        data = new ArrayList<FixPermissionItem>();
        this.listener = listener;
        c = pm;

    }

    @Override
    protected void onPreExecute() {
        prj = new ProgressDialog(c);
        prj.setMessage("正在加载已安装程序...");
        prj.setCancelable(false);
        prj.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo pkg : packages){
            FixPermissionItem itm = new FixPermissionItem();
            itm.name = pkg.loadLabel(pm).toString();
            itm.pkg = pkg.packageName;
            itm.path = pkg.sourceDir;
            data.add(itm);
        }
        // Labels are compared in lower case, so "browser" sorts before "Camera" even though 'C' is
        // less than 'b' in plain String order.
        Collections.sort(data, new Comparator<FixPermissionItem>() {
            @Override
            public int compare(FixPermissionItem lhs, FixPermissionItem rhs) {
                return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
            }
        });

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from dismiss, for instance when the host window is already gone, is
        // swallowed so that the listener still receives the list.
        try {
            prj.dismiss();
        }catch (Exception e){}
        listener.onFinish(data);

    }
}
