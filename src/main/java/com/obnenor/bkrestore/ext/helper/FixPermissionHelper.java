/*
 * Declares a static fixPermissions method for a package name whose body is empty.
 */
package com.obnenor.bkrestore.ext.helper;

public class FixPermissionHelper {

    public static void fixPermissions(String pkg_name){
    }
}
