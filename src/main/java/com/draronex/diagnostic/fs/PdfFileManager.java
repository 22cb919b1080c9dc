/*
 * Locates, creates and clears the directory for generated PDF files, and builds timestamped PDF
 * paths inside it. The root is shared external storage, or internal files when removable external
 * storage is unmounted. Unlike the diagnostic managers, there is no secure-partition branch.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PdfFileManager {

    public static final String PDF_DIR = "Pdf";


    public static String getPdfDir(String root) {
        if (root.endsWith("/")) {
            return root + "Diagnosis" + "/" + PDF_DIR;
        } else {
            return root + "/Diagnosis" + "/" + PDF_DIR;
        }
    }

    public static String getPdfDir(final Context context) {
        String root = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
            Environment.isExternalStorageRemovable()) {
            root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getFilesDir().getPath() : context.getFilesDir().getAbsoluteFile().getPath();
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }
        return getPdfDir(root);
    }

    /**
     * Returns whatever FileUtils.createDir gives for the PDF directory; newPdfTempFileFullPath
     * treats an empty result as failure.
     */
    public static String makeSurePdfDir(final Context context) {
        String dir = getPdfDir(context);
        return FileUtils.createDir(dir);
    }

    /**
     * Deletes the PDF directory through FileUtils.deleteDirectory, so makeSurePdfDir must run
     * again before a new PDF is written.
     */
    public static void clearPdfDir(final Context context) {
        String dir = getPdfDir(context);
        FileUtils.deleteDirectory(dir);
    }

    /**
     * Returns null when directory creation gives an empty result, otherwise
     * <dir>/<yyMMddHHmmss>.pdf, which repeats within the same second.
     */
    public static String newPdfTempFileFullPath(final Context context) {
        String dir = makeSurePdfDir(context);
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        return dir + "/" + getPdfFileName();
    }

    private static String getPdfFileName() {
        Date date = new Date();

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
        String fileName = sdf1.format(date) + ".pdf";

        return fileName;
    }

}
