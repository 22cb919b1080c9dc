/*
 * Turns the Uri in an image-pick result Intent into a file path. Both public entry points end in
 * getImagePath, which returns a file Uri's path at once and otherwise asks the content resolver
 * for the DATA column of the first matching row. From 4.4 on, document Uris are mapped first: a
 * media document by the id after its colon, a download document by a "raw:" path or a numeric id.
 * Other document authorities, non-numeric download ids and queries with no row all give null.
 */
package com.peldatix.opera;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri an image picker returns into the image's file path.
 */
public class UriUtil {

    /**
     * Before Android 4.4 the picker gives a media Uri.
     */
    public static String handleImageBeforeKitKat(Intent data, Context context) {
        // A null data Uri reaches getImagePath, which returns null for it.
        return getImagePath(context, data.getData(), null, null);
    }

    /**
     * From Android 4.4 the picker may also give a document Uri.
     */
    public static String handleImageOnKitKat(Intent data, Context context) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // "image:<id>"
                String id = docId.split(":")[1];
                // For a docId of "image:42" the id is "42", so the query becomes "_id=?" with
                // argument "42" on the external images table.
                return getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{id});
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // Drops the four characters of "raw:" and returns the rest unchanged as the
                    // path.
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getImagePath(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getImagePath(context, uri, null, null);
    }

    private static String getImagePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested and no sort order is given, so the first row decides
        // the path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                // Runs even when getColumnIndexOrThrow throws, so the cursor is always released.
                cursor.close();
            }
        }
        return path;
    }
}
