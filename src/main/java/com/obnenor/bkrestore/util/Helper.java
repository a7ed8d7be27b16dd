/*
 * Small static helpers for splitting text on runs of whitespace and for checking whether a path
 * exists by running a test command in a pooled root shell.
 */
package com.obnenor.bkrestore.util;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class Helper {

    public static String[] splitStringByWhitespace(String str) {
        return str.split("\\s+");
    }

    public static boolean fileExists(String path) {
        List<String> lines = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        boolean exists = false;
        // Escape characters that are special inside double quotes in the shell
        String quotedPath = path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
        try {
            // The method reads the echoed "0" and ignores the exit code, so if the shell call
            // throws, lines stays empty and the path counts as missing.
            Shell.Pool.SU_2.run("test -e \"" + quotedPath + "\" && echo \"0\" || echo \"1\"", lines, errors, true);
        } catch (Exception e) {
        }

        if (!lines.isEmpty() && lines.get(0).equals("0")) {
            exists = true;
        }

        return exists;
    }
}
