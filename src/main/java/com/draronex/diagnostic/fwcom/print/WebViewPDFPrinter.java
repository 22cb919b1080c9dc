package com.draronex.diagnostic.fwcom.print;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints what a web view shows into a PDF file: the page's whole height cut into the given number
 * of equal PDF pages, each as wide as the view. Runs on the main thread, where the view draws.
 */
public class WebViewPDFPrinter {
    private static final String TAG = "WebViewPDFPrinter";

    private final WebView webView;
    private final IWebViewPDFPrinterListener listener;

    public WebViewPDFPrinter(WebView webView, IWebViewPDFPrinterListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Writes the PDF and tells the listener the result.
     *
     * @return true when the file was written
     */
    @SuppressWarnings("deprecation")
    public boolean print(String pdfPath, int pages) {
        int width = webView.getWidth();
        int height = (int) (webView.getContentHeight() * webView.getScale());
        if (pages <= 0) {
            pages = 1;
        }
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "nothing to print, view " + width + "x" + height);
            listener.onPrintFailed();
            return false;
        }
        int pageHeight = (height + pages - 1) / pages;
        PdfDocument document = new PdfDocument();
        File file = new File(pdfPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            for (int index = 0; index < pages; index++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, pageHeight, index + 1).create());
                Canvas canvas = page.getCanvas();
                canvas.translate(0, -index * pageHeight);
                webView.draw(canvas);
                document.finishPage(page);
            }
            document.writeTo(out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "print " + pdfPath + " failed: " + e.getMessage());
            file.delete();
            listener.onPrintFailed();
            return false;
        } finally {
            document.close();
        }
        listener.onPrintSuccess(pdfPath);
        return true;
    }

    public interface IWebViewPDFPrinterListener {
        void onPrintSuccess(String pdfPath);

        void onPrintFailed();
    }
}
