package com.peldatix;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fwcom.print.WebViewPDFPrinter;

import org.apache.cordova.engine.SystemWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the page the web view shows: into a PDF file first (the listener hears the result), then
 * hands the file to the system print service.
 */
public class PrintAdapter {
    private static final String TAG = "PrintAdapter";

    private final SystemWebView webView;
    private final WebViewPDFPrinter printer;

    public PrintAdapter(SystemWebView webView, WebViewPDFPrinter.IWebViewPDFPrinterListener listener) {
        this.webView = webView;
        this.printer = new WebViewPDFPrinter(webView, listener);
    }

    /**
     * @param path          the PDF to write; empty for a new one in the PDF directory
     * @param pages         how many PDF pages the page is cut into
     * @param deleteOnFinish delete the PDF when the print service is done with it
     */
    public void print(String path, int pages, boolean deleteOnFinish) {
        Context context = webView.getContext();
        String pdfPath = getCorrectFormatFilePath(path);
        if (TextUtils.isEmpty(pdfPath)) {
            pdfPath = PdfFileManager.newPdfTempFileFullPath(context);
        }
        if (TextUtils.isEmpty(pdfPath) || !printer.print(pdfPath, pages)) {
            return;
        }
        try {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            File file = new File(pdfPath);
            printManager.print(file.getName(), new PdfDocumentAdapter(file, pages, deleteOnFinish), null);
        } catch (RuntimeException e) {
            Log.e(TAG, "print service failed: " + e.getMessage());
        }
    }

    /**
     * The page names files as "file://" URLs, maybe encoded; this gives the plain path.
     */
    public static String getCorrectFormatFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return Uri.decode(path);
    }

    /**
     * Serves an existing PDF file to the print service.
     */
    private static class PdfDocumentAdapter extends PrintDocumentAdapter {
        private final File file;
        private final int pages;
        private final boolean deleteOnFinish;

        PdfDocumentAdapter(File file, int pages, boolean deleteOnFinish) {
            this.file = file;
            this.pages = pages;
            this.deleteOnFinish = deleteOnFinish;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages > 0 ? pages : PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build(), true);
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }

        @Override
        public void onFinish() {
            if (deleteOnFinish && !file.delete()) {
                Log.e(TAG, "delete " + file + " failed");
            }
        }
    }
}
