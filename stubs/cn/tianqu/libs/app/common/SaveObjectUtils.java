/*
 * Replaces the vendor's cn.tianqu common library (not served by any registry): own code, written
 * from the app's calls.
 */
package cn.tianqu.libs.app.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable objects kept in files of the app's own storage, so they outlive the process.
 */
public class SaveObjectUtils {

    private static File file(Context context, String key) {
        return new File(context.getDir("objects", Context.MODE_PRIVATE), key);
    }

    public static void saveObjToCache(Context context, String key, Object obj) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, key)));
            try {
                out.writeObject(obj);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object saved under key, or null when nothing (readable) was saved.
     */
    public static Object getObjectFromCache(Context context, String key) {
        File f = file(context, key);
        if (!f.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
