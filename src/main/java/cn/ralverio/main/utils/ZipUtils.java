/*
 * Extracts a zip archive into a folder by walking its entries in archive order and copying each
 * file through one shared buffer. Folder entries only create directories. File entries first
 * create their parent folders, because an archive need not list a folder before the files inside
 * it.
 */
package cn.ralverio.main.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks every entry of zipFile under folderPath, making the folders the entries need.
     */
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            // One 8 KB buffer is reused for every entry, so memory use does not grow with the
            // archive.
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Needed when an archive holds a file whose folder has no entry of its own, or
                // lists that folder later.
                target.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    int length;
                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    // Both streams are closed even when a copy fails, and the IOException then
                    // reaches the caller.
                    out.close();
                    in.close();
                }
            }
        } finally {
            // The archive is closed even when an entry fails, and the exception still propagates.
            zf.close();
        }
    }
}
