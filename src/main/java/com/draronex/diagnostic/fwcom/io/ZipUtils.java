/*
 * Extracts zip archives into a folder and converts text to and from gzip bytes in memory.
 * unzipFile(File, File) reads the entries in stream order and rejects any entry whose canonical
 * path falls outside the target folder. Before each entry is written, addParents creates and
 * records every missing ancestor folder. The results go into an insertion-ordered set, so each
 * path appears once and folders come before their content. The gzip helpers log an IOException and
 * return null rather than throwing.
 */
package com.draronex.diagnostic.fwcom.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archives and gzip text.
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";
    /**
     * Chunk size shared by every copy loop in the class.
     */
    private static final int BUFFER_SIZE = 8192;

    public static List<File> unzipFile(String zipPath, String targetDir) throws IOException {
        return unzipFile(new File(zipPath), new File(targetDir));
    }

    /**
     * Extracts every entry below targetDir. Returns the extracted files and folders (folders that
     * only appear in entry paths included), parents before their content. An IOException, e.g.
     * "ENOSPC (No space left on device)", is passed on.
     */
    public static List<File> unzipFile(File zipFile, File targetDir) throws IOException {
        // A LinkedHashSet keeps the order of first insertion and drops repeats, so a folder that
        // is both implied by a path and listed as its own entry appears once, at its first
        // position.
        Set<File> result = new LinkedHashSet<>();
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Backslash separators are turned into '/', so entries written with Windows paths
                // still nest into subfolders instead of becoming flat file names.
                String name = entry.getName().replace('\\', '/');
                File target = new File(targetDir, name);
                // Canonical paths resolve "..". For example, entry "../x" under /data/out resolves
                // to /data/x, which fails the check. The added separator stops /data/outer from
                // passing as if it were inside /data/out.
                String rootPath = targetDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                    throw new IOException("entry outside " + targetDir + ": " + name);
                }
                // Parents are recorded before the target, so the returned list keeps folders ahead
                // of the files and folders inside them.
                addParents(result, targetDir, target.getParentFile());
                if (entry.isDirectory()) {
                    // The isDirectory test is needed because mkdirs returns false for a folder
                    // that already exists.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                } else {
                    // The parent folder already exists through addParents. An existing file at
                    // this path is truncated and overwritten.
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int len;
                        // Reading the ZipInputStream stops at the end of the current entry, so
                        // this loop copies only this entry's data.
                        while ((len = zis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                }
                result.add(target);
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        return new ArrayList<>(result);
    }

    private static void addParents(Set<File> result, File root, File dir) throws IOException {
        // Recursion stops at null, at the root itself (which is never recorded), or at a recorded
        // folder, because that folder's ancestors were recorded before it.
        if (dir == null || dir.equals(root) || result.contains(dir)) {
            return;
        }
        // Ancestors are handled first. For "a/b/c.txt", the set gains a, then a/b, then the file.
        addParents(result, root, dir.getParentFile());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        result.add(dir);
    }

    /**
     * Gzip of the UTF-8 bytes of a text; null on failure.
     */
    public static byte[] compressForGzip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            // Closing writes the gzip trailer. Without it, toByteArray would return a truncated
            // stream that fails to decompress.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "gzip failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The UTF-8 text of gzip data; null on failure.
     */
    public static String decompressForGzip(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // Data that is not gzip, or is corrupt, throws an IOException, so the method returns
            // null.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "gunzip failed: " + e.getMessage());
            return null;
        }
    }
}
