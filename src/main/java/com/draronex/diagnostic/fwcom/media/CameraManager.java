package com.draronex.diagnostic.fwcom.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles camera capture and gallery picking. The URIs of the last capture live in fields, so one
 * instance serves one capture at a time.
 */
public class CameraManager {

    private final IStartActivityForResultProxy startActivityForResultProxy;
    private final Activity context;

    /**
     * Set by capturePhoto. On API 24+ it is a FileProvider content URI, otherwise the same file
     * URI as captureImageOrigUri. It stays null until a capture starts.
     */
    private Uri captureImageUri;
    private Uri captureImageOrigUri;
    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
     * authority is declared.
     */
    public static final String FILE_PROVIDER_AUTHORITY
            = "com.peldatix";

    public CameraManager(Activity context, IStartActivityForResultProxy startActivityForResultProxy) {
        this.context = context;
        this.startActivityForResultProxy = startActivityForResultProxy;
    }

    /**
     * Start capture photo using default camera app. Captured image will be saved in URI for you
     * to access. Call getImageAfterCapture() later to load it into ImageView
     *
     * @param tag A code that identifies this request. Later when onActivityResult is called,
     *            this tag can be identified
     * @return true if the camera activity was started; false otherwise
     */
    public boolean capturePhoto(int tag) {
        //try to save taken photo on high capacity storaget beforehand
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture, no file is created and false is returned.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Both URIs are stored before launching so the result handler can read them after
                // the camera returns.
                captureImageOrigUri = Uri.fromFile(photoFile);
                /*
                 * Android 7.0以上直接使用FileProvider
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    captureImageUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, photoFile);
                } else {
                    captureImageUri = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
                if (startActivityForResultProxy != null) {
                    startActivityForResultProxy.startActivityForResult(takePictureIntent, tag);
                } else {
                    context.startActivityForResult(takePictureIntent, tag);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Load captured image as Bitmap. For camera only.
     *
     * @return Bitmap of that image; null if loading failed
     */
    public Bitmap getImageAfterCapture(boolean isInformGallery) {
        Bitmap captureBmp = null;
        //通过uri读取bitmap数据，可运行在Android 7.0以上的真机环境上
        try (InputStream in = context.getContentResolver().openInputStream(captureImageUri)) {
            // decodeStream returns null when the camera wrote nothing decodable, so a null bitmap
            // can come back without an exception.
            captureBmp = BitmapFactory.decodeStream(in);
            // Notify Android Gallery to show this image
            if (isInformGallery) scanMediaForGallery(captureImageOrigUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return captureBmp;
    }


    public Uri getFileUriAfterCapture(boolean isInformGallery) {
        // Notify Android Gallery to show this image
        if (isInformGallery) scanMediaForGallery(captureImageOrigUri);
        // Returns the file URI, not the provider URI.
        return captureImageOrigUri;
    }

    public Uri getProviderUriAfterCapture(boolean isInformGallery) {
        if (isInformGallery) scanMediaForGallery(captureImageOrigUri);
        return captureImageUri;
    }

    /**
     * Start pick image from gallery. Call getFileUriFromAlbum() later to get its path
     *
     * @param tag A code that identifies this request. Later when onActivityResult is called,
     *            this tag can be identified, and photo will be returned in URI format in intent "data" extra
     */
    public void openAlbum(int tag) {
        // The picked image comes back as a URI in the result Intent. Pass that Intent to
        // getFileUriFromAlbum.
        Intent picturePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        picturePickIntent.setType("image/*");
        if (startActivityForResultProxy != null) {
            startActivityForResultProxy.startActivityForResult(picturePickIntent, tag);
        } else {
            context.startActivityForResult(picturePickIntent, tag);
        }
    }

    /**
     * Returns a file-system path, not a URI. It is null when data is null or no path can be
     * resolved.
     */
    public String getFileUriFromAlbum(Intent data) {
        if(data == null)
            return null;
        // Document URIs exist only from KitKat on, so older releases query the returned URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return handleImageOnKitKat(data);
        } else {
            return handleImageBeforeKitKat(data);
        }
    }

    /**
     * Create an image file for Intent to save image into
     *
     * @return A temp file; null if it could not be created
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random digits after this prefix, giving
        // "lxh_<yyyyMMdd_HHmmss>_<digits>.jpg". Two captures in the same second still get distinct
        // names.
        String imageFileName = "lxh_" + timeStamp + "_";
        String path = Environment
                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getPath() + "/Diagnosis";
        File storageDir = new File(path);

        // createTempFile throws IOException when the directory is missing. In that case this
        // method returns null and capturePhoto returns false.
        FileUtils.createDir(path);

        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Broadcast a media scanner intent to tell Android's media manager to scan and show
     * a new image.
     *
     * @param fileUri The image file that is just created
     */
    public void scanMediaForGallery(Uri fileUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(fileUri);
        context.sendBroadcast(mediaScanIntent);

    }

    private String handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        return getImagePath(uri, null);
    }

    /**
     * Get real file path using Android's file URI
     *
     * @param data Data intent from Android that contain the photo
     * @return Photo real file path
     */
    private String handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // If it is a Document URI, handle it the Document way
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document IDs look like "image:42"; the part after the colon, 42, is the
                // _ID in the Images table.
                String id = docId.split(":")[1];//take the 2nd part
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document IDs are parsed as numbers here. A non-numeric ID throws
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // If it is a Content URI, handle it the normal way
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Get image real path if possible
     *
     * @param uri       content URI to query
     * @param selection optional selection clause
     * @return the "_data" column of the first row, or null
     */
    public String getImagePath(Uri uri, String selection) {
        String path = null;
        // A null projection returns every column, including "_data" when the provider has it.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read. A selection by _ID matches at most one row.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
