package cn.ralverio.main.utils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes file; a folder goes with everything in it.
     */
    public static boolean deleteAll(File file) {
        // listFiles returns null for a plain or missing file, so those skip the loop.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }
}
