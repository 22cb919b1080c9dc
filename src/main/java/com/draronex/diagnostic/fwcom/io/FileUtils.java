package com.draronex.diagnostic.fwcom.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File and folder helpers. Paths are plain strings; failures are logged and reported through the
 * return value.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Free space needed before an application package is downloaded.
     */
    private static final long DOWNLOAD_SPACE_MIN = 50L * 1024 * 1024;

    /**
     * Offset of the little-endian firmware version word in a VCI bin file.
     */
    private static final int VCI_VERSION_OFFSET = 4098;

    public enum FileUnits {
        B,
        KB,
        MB,
        GB
    }

    // size types of getFileSize
    private static final int SIZE_TYPE_B = 1;
    private static final int SIZE_TYPE_KB = 2;
    private static final int SIZE_TYPE_MB = 3;
    private static final int SIZE_TYPE_GB = 4;

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Creates the folder and its parents; returns its path, or null when it cannot be made.
     */
    public static String createDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            Log.e(TAG, "cannot create dir " + path);
            return null;
        }
        return path;
    }

    public static boolean createFile(String path) {
        return !TextUtils.isEmpty(path) && createFile(new File(path));
    }

    /**
     * Creates an empty file and its folders; true when the file exists afterwards.
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file or a whole folder; true when nothing is left at the path.
     */
    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isDirectory() ? deleteDirectory(path) : deleteFile(path);
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static boolean deleteDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file, creating the target's folders; returns the target path, or "" on failure.
     */
    public static String copyFile(String sourcePath, String targetPath) {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            return "";
        }
        File source = new File(sourcePath);
        if (!source.isFile()) {
            Log.e(TAG, "copy source missing: " + sourcePath);
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            return saveStream(in, targetPath);
        } catch (IOException e) {
            Log.e(TAG, "copy " + sourcePath + " failed: " + e.getMessage());
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies a folder's content into another folder, recursively.
     */
    public static boolean copyFolder(String sourceDir, String targetDir) {
        File source = new File(sourceDir);
        File[] children = source.listFiles();
        if (children == null || createDir(targetDir) == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            String target = targetDir + File.separator + child.getName();
            if (child.isDirectory()) {
                ok &= copyFolder(child.getPath(), target);
            } else {
                ok &= !copyFile(child.getPath(), target).isEmpty();
            }
        }
        return ok;
    }

    /**
     * Copies an asset to targetDir/fileName.
     */
    public static boolean copyAssetsFile(AssetManager assets, String assetName, String targetDir, String fileName) {
        InputStream in = null;
        try {
            in = assets.open(assetName);
            return !saveStream(in, targetDir + File.separator + fileName).isEmpty();
        } catch (IOException e) {
            Log.e(TAG, "copy asset " + assetName + " failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes a stream to a file (the stream is read to its end, not closed); returns the file's
     * path.
     */
    public static String saveStream(InputStream in, String targetPath) throws IOException {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return targetPath;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Moves a file, replacing the target; copies and deletes when a plain rename is not possible.
     */
    public static boolean renameFile(String sourcePath, String targetPath) {
        if (renameFileFast(sourcePath, targetPath)) {
            return true;
        }
        if (!copyFile(sourcePath, targetPath).isEmpty()) {
            return deleteFile(sourcePath);
        }
        return false;
    }

    /**
     * Renames a file or folder in place, replacing a target file; a file renamed to its own path is
     * kept.
     */
    public static boolean renameFileFast(String sourcePath, String targetPath) {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            return false;
        }
        File source = new File(sourcePath);
        File target = new File(targetPath);
        if (!source.exists()) {
            return false;
        }
        if (target.isFile() && !target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            target.delete();
        }
        return source.renameTo(target);
    }

    /**
     * The whole text of a file; an empty charset means UTF-8. Null when the file cannot be read.
     */
    public static String readAllText(File file, String charsetName) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), Integer.MAX_VALUE - 8));
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), charsetOf(charsetName));
        } catch (Exception e) {
            Log.e(TAG, "read " + file + " failed: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The UTF-8 lines of a file, or null when it cannot be read.
     */
    public static List<String> readAllLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            Log.e(TAG, "read " + path + " failed: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Writes or appends text, creating the file and its folders; an empty charset means UTF-8.
     */
    public static boolean writeFile(String path, String text, boolean append, String charsetName) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append), charsetOf(charsetName));
            writer.write(text == null ? "" : text);
            writer.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "write " + path + " failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Files directly in dir whose name starts with prefix and ends with ext (case ignored; ext with
     * or without its dot; null or empty matches any).
     */
    public static File[] findFiles(String dir, String prefix, String ext) {
        if (TextUtils.isEmpty(dir)) {
            return new File[0];
        }
        final String p = TextUtils.isEmpty(prefix) ? "" : prefix.toLowerCase(Locale.ENGLISH);
        String e = TextUtils.isEmpty(ext) ? "" : ext.toLowerCase(Locale.ENGLISH);
        if (!e.isEmpty() && !e.startsWith(".")) {
            e = "." + e;
        }
        final String suffix = e;
        File[] files = new File(dir).listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            return file.isFile() && name.startsWith(p) && name.endsWith(suffix);
        });
        return files != null ? files : new File[0];
    }

    /**
     * Every folder below path, recursively, added to list (a new list for null).
     */
    public static List<File> getDirs(String path, List<File> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    list.add(child);
                    getDirs(child.getPath(), list);
                }
            }
        }
        return list;
    }

    /**
     * Every file below path, recursively, added to list (a new list for null).
     */
    public static ArrayList<File> getListFiles(String path, ArrayList<File> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        if (TextUtils.isEmpty(path)) {
            return list;
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    getListFiles(child.getPath(), list);
                } else {
                    list.add(child);
                }
            }
        }
        return list;
    }

    /**
     * The last part of a path or URL.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    public static boolean isCfgFile(File file) {
        return file != null && file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".cfg");
    }

    /**
     * Size of a file or folder (all files in it) in the size type 1 B, 2 KB, 3 MB or 4 GB; 0 when
     * missing.
     */
    public static double getFileSize(String path, int sizeType) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        long size = sizeOf(new File(path));
        switch (sizeType) {
            case SIZE_TYPE_KB:
                return ConvertSize(size, FileUnits.KB);
            case SIZE_TYPE_MB:
                return ConvertSize(size, FileUnits.MB);
            case SIZE_TYPE_GB:
                return ConvertSize(size, FileUnits.GB);
            case SIZE_TYPE_B:
            default:
                return size;
        }
    }

    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Converts a byte count to the unit.
     */
    public static double ConvertSize(long bytes, FileUnits unit) {
        switch (unit) {
            case KB:
                return bytes / 1024d;
            case MB:
                return bytes / (1024d * 1024d);
            case GB:
                return bytes / (1024d * 1024d * 1024d);
            case B:
            default:
                return bytes;
        }
    }

    /**
     * Bytes free for this app on the volume holding path (or its nearest existing parent); -1 when
     * unknown.
     */
    public static long queryStorageAvailableSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return -1;
        }
        return file.getUsableSpace();
    }

    /**
     * Whether the app's download folder has room for an application package.
     */
    public static boolean isHaveDownloadSpace(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        long free = queryStorageAvailableSpace(dir.getPath());
        return free == -1 || free >= DOWNLOAD_SPACE_MIN;
    }

    /**
     * Lower-case hex MD5 of a file, or "" when it cannot be read.
     */
    public static String calculateFileMD5(File file, int bufferSize) {
        if (file == null || !file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[bufferSize > 0 ? bufferSize : BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Log.e(TAG, "md5 of " + file + " failed: " + e.getMessage());
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of a text.
     */
    public static String getMD5FromString(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "md5 failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Firmware version of a VCI bin file: the little-endian word at offset 4098; 0 when the file is
     * missing or too short.
     */
    public static int getVciLocalVersion(String path) {
        if (!fileExists(path)) {
            return 0;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            if (file.length() < VCI_VERSION_OFFSET + 2) {
                return 0;
            }
            file.seek(VCI_VERSION_OFFSET);
            int low = file.read();
            int high = file.read();
            return ((high & 0xFF) << 8) | (low & 0xFF);
        } catch (IOException e) {
            Log.e(TAG, "read version of " + path + " failed: " + e.getMessage());
            return 0;
        } finally {
            closeQuietly(file);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static Charset charsetOf(String charsetName) {
        return TextUtils.isEmpty(charsetName) ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads and edits a file page by page; edits are written to the file at once.
     */
    public static class PagedFileHelper {
        private final File sourceFile;
        private final int pageSize;
        private RandomAccessFile file;

        public PagedFileHelper(String sourceFile, int pageSize) {
            this.sourceFile = new File(sourceFile);
            this.pageSize = pageSize;
        }

        public File getSourceFile() {
            return sourceFile;
        }

        /**
         * Opens the file; true when it is open.
         */
        public synchronized boolean start() {
            if (file != null) {
                return true;
            }
            if (!sourceFile.isFile() || pageSize <= 0) {
                return false;
            }
            try {
                file = new RandomAccessFile(sourceFile, "rw");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "open " + sourceFile + " failed: " + e.getMessage());
                return false;
            }
        }

        public synchronized void stop() {
            closeQuietly(file);
            file = null;
        }

        public synchronized int getPageCount() {
            if (file == null) {
                return 0;
            }
            try {
                return (int) ((file.length() + pageSize - 1) / pageSize);
            } catch (IOException e) {
                return 0;
            }
        }

        /**
         * The bytes of a page (the last one may be shorter), or null when there is no such page.
         */
        public synchronized byte[] readPage(int pageIndex) {
            if (file == null || pageIndex < 0) {
                return null;
            }
            try {
                long start = (long) pageIndex * pageSize;
                long length = file.length();
                if (start >= length) {
                    return null;
                }
                byte[] data = new byte[(int) Math.min(pageSize, length - start)];
                file.seek(start);
                file.readFully(data);
                return data;
            } catch (IOException e) {
                Log.e(TAG, "read page " + pageIndex + " failed: " + e.getMessage());
                return null;
            }
        }

        /**
         * Writes the low byte of value at index; an index outside the file is ignored.
         */
        public synchronized boolean modifyByte(long index, long value) {
            if (file == null) {
                return false;
            }
            try {
                if (index < 0 || index >= file.length()) {
                    return false;
                }
                file.seek(index);
                file.write((int) (value & 0xFF));
                return true;
            } catch (IOException e) {
                Log.e(TAG, "write byte " + index + " failed: " + e.getMessage());
                return false;
            }
        }
    }
}
