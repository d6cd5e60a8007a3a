/*
 * Empties a directory tree depth-first and logs each entry that fails to delete; the directory
 * passed in is kept.
 */
package com.zalletro.sensitivusgauge.util;

import android.util.Log;

import java.io.File;

public class FileUtil {

    public static void deleteRecursively(File dir)
    {
        for(File f: dir.listFiles()){
            if(f.isDirectory()) {
                // Recursing first empties the subdirectory, so the delete below can then remove
                // it.
                deleteRecursively(f);
            }
            if (!f.delete()) {
                Log.w("FileUtil", "Failed to delete " + f.getName());
            }
        }
    }
}
