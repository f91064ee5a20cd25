/*
 * Creates empty, timestamp-named media files for captured images, signatures, videos and voice
 * notes, and looks up the file path behind an image content URI. createFile picks a per-kind
 * creator from an integer capture mode. Each creator formats the current device-local time, gets
 * its folder from getStorageDirForPath, and asks File.createTempFile for a unique file there.
 * getStorageDirForPath builds YottaGuardRecords/YottaGuard/<kind> under the external storage root
 * and creates any missing folders. Failures are logged through YLog and come back as a null File,
 * so callers must check for null.
 */
package net.brilazo.yottaguard.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();

    private static final String IMAGE_DIR = "Images";
    private static final String SIGN_DIR = "Signature";
    private static final String VIDEO_DIR = "Video";
    private static final String VOICE_DIR = "Voice";
    private static final String FILE_NAME_FORMAT_DATE_PREFIX = "yyyyMMdd_HHmmss";

    private static final String PUBLIC_DIR = "YottaGuard";

    /**
     * Modes 1 to 4 map to image, voice (.m4a), video and signature files. Any other value,
     * including 0 or a negative number, falls through the switch and gives an image file.
     */
    public static File createFile(Context context, int captureMode) {
        switch (captureMode) {
            case 1:
                return createImageFile(context);
            case 2:
                return createVoiceFile(context, ".m4a");
            case 3:
                return createVideoFile(context);
            case 4:
                return createSignFile(context);
        }
        return createImageFile(context);
    }

    private static File createImageFile(Context context) {
        // The pattern yields a 15-character stamp, which also meets createTempFile's rule that a
        // prefix has at least 3 characters.
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String imageFileFileName = timeStamp;
        File storageDir = getStorageDirForPath(context, IMAGE_DIR);
        File image = null;
        try {
            // createTempFile adds its own random digits after the stamp, so two captures in the
            // same second still get different names. It also creates the empty file on disk, and
            // an IOException leaves the method returning null.
            image = File.createTempFile(imageFileFileName, ".jpg", storageDir);
        } catch (IOException e) {
            YLog.e(TAG, "createImageFile() " + e.getMessage());
        }
        return image;
    }

    /**
     * Signatures are stored as .jpg files, like images, but in their own Signature folder.
     */
    private static File createSignFile(Context context) {
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String signFileName = timeStamp;
        File storageDir = getStorageDirForPath(context, SIGN_DIR);
        File sign = null;
        try {
            sign = File.createTempFile(signFileName, ".jpg", storageDir);
        } catch (IOException e) {
            YLog.e(TAG, "createImageFile() " + e.getMessage());
        }
        return sign;
    }

    private static String getHomeFolderPath(Context context) {
        YLog.e(TAG, "UPDATE TO PROPER PATH");
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static File createVideoFile(Context context) {
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String videoFileFileName = timeStamp;
        File storageDir = getStorageDirForPath(context, VIDEO_DIR);
        File video = null;
        try {
            video = File.createTempFile(videoFileFileName, ".mp4", storageDir);
        } catch (IOException e) {
            YLog.e(TAG, "createVideoFile() " + e.getMessage());
        }
        return video;
    }

    /**
     * The extension is passed in, so the same code could create voice files of another type. The
     * only caller passes ".m4a".
     */
    private static File createVoiceFile(Context context, String fileExt) {
        String timeStamp = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String voiceFileFileName = timeStamp;
        File storageDir = getStorageDirForPath(context, VOICE_DIR);
        File voice = null;
        try {
            voice = File.createTempFile(voiceFileFileName, fileExt, storageDir);
        } catch (IOException e) {
            YLog.e(TAG, "createVoiceFile() " + e.getMessage());
        }
        return voice;
    }

    /**
     * Every creator calls this before createTempFile, so the target folder exists before the file
     * is made. The path is always relative to getHomeFolderPath, for example <external
     * root>/YottaGuardRecords/YottaGuard/Video.
     */
    private static File getStorageDirForPath(Context context, String subDirPath) {
        String mainDirPath = getHomeFolderPath(context);
        File mainDir = new File(mainDirPath, String.format("YottaGuardRecords/%s/%s", PUBLIC_DIR, subDirPath));
        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }
        return mainDir;
    }

    /**
     * Queries only the MediaStore DATA column and reads the first row. A null cursor, an empty
     * result or a missing column gives null. The finally block closes the cursor on every path.
     */
    public static String getRealImagePathFromUri(ContentResolver contentResolver, Uri uri) {
        int columnIndex = 0;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        String result = null;
        try {
            cursor = contentResolver.query(uri, proj, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(columnIndex);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
