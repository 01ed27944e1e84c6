/*
 * Resolves where recordings go, copies a bundled asset there, deletes files and probes media
 * files. GetStorageDirectory prefers the STORAGE_LOCATION setting and falls back to
 * GetDefaultStorageDirectory. The probe chain runs fileExists, getMetaDataRetriever,
 * getVideoMetaDataRetriever and isValidVideoFile, and each level releases any retriever it does
 * not return, so a caller that receives a retriever must release it.
 */
package com.cyletor.screenrecording.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.ScreenRecordingApp;
import com.cyletor.screenrecording.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtilities {

    public static File GetDefaultStorageDirectory() {
        String storageDirectory;
        // On API 29 and up the folder sits under the public Documents directory, otherwise under
        // the external storage root. The mkdirs result is ignored, so the returned folder may not
        // exist.
        if (Build.VERSION.SDK_INT >= 29) {
            File storageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            storageDirectory = String.format(Locale.US, "%s/ScreenRecordings", storageLocation);
        } else {
            storageDirectory = String.format(Locale.US, "%s/ScreenRecordings", Environment.getExternalStorageDirectory());
        }
        File storage = new File(storageDirectory);
        //noinspection ResultOfMethodCallIgnored
        storage.mkdirs();
        return storage;
    }

    public static File GetStorageDirectory() {
        File externalStorage = new File(Settings.STORAGE_LOCATION.get());
        // Creating the configured folder first means the check fails only when the folder cannot
        // be created, is not a directory or is not writable.
        externalStorage.mkdirs();
        boolean folderIsValid = externalStorage.exists() && externalStorage.isDirectory() && externalStorage.canWrite();
        return folderIsValid ? externalStorage : GetDefaultStorageDirectory();
    }

    /**
     * Looks for filename in the asset root listing and writes a file of the same name into the
     * storage directory, replacing any existing one. Returns true only when copyFile reports
     * success.
     */
    public static boolean CopyAsset(Context context, String filename) {
        String[] files = null;
        AssetManager assetManager = context.getAssets();
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("tag", "Failed to get asset file list.", e);
        }
        boolean copied = false;
        for (String file : files) {
            if (!file.equals(filename)) {
                continue;
            }
            // Both streams are closed however the copy ends.
            try (InputStream in = assetManager.open(file);
                 OutputStream out = new FileOutputStream(new File(GetStorageDirectory(), file))) {
                copied = copyFile(in, out);
                out.flush();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("tag", "Failed to copy asset file: " + file, e);
            }
        }
        return copied;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the
     * caller. On failure it records the exception and returns false, and any bytes already written
     * stay in out.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Returns false for null or a missing file, otherwise the result of delete.
     */
    public static boolean DeleteFile(File fileToDelete) {
        if (fileToDelete != null && fileToDelete.exists()) {
            return fileToDelete.delete();
        }
        return false;
    }

    public static boolean DeleteFile(String fileToDelete) {
        if (fileToDelete != null) {
            return DeleteFile(new File(fileToDelete));
        }
        return false;
    }

    public static boolean fileExists(String path) {
        if (path != null) {
            File file = new File(path);
            // File.length is 0 for a missing file, so missing and empty files both count as
            // absent.
            return file.length() > 0;
        }
        return false;
    }

    /**
     * Returns a retriever bound to path, or null when the file is empty or missing or when
     * setDataSource throws; in that case the retriever is released first.
     */
    public static MediaMetadataRetriever getMetaDataRetriever(String path) throws IOException {
        if (fileExists(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                return retriever;
            } catch (RuntimeException e) {
                retriever.release();
            }
        }
        return null;
    }

    public static MediaMetadataRetriever getVideoMetaDataRetriever(String path) throws IOException {
        MediaMetadataRetriever retriever = getMetaDataRetriever(path);
        if (retriever != null) {
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // A non-null METADATA_KEY_HAS_VIDEO value means the file reports a video track;
            // otherwise the retriever is released here.
            if (hasVideo != null) {
                return retriever;
            } else {
                retriever.release();
            }
        }
        return null;
    }

    //Returns whether or not the file can be read as a video file
    public static boolean isValidVideoFile(String mp4Path) {
        // The IOException declared below is rethrown unchecked through sneakyThrow, so this method
        // needs no throws clause.
        try {
            MediaMetadataRetriever retriever = getVideoMetaDataRetriever(mp4Path);
            if (retriever != null) {
                retriever.release();
                return true;
            }
            return false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static List<String> getSDCardPaths() {
        List<String> list = new ArrayList<>();
        // Null entries, which getExternalFilesDirs gives for unavailable volumes, are skipped, and
        // paths under primary external storage are left out, so only the other volumes remain.
        for (File file : ScreenRecordingApp.getInstance().getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) {
            if (file != null) {
                String path = file.getPath();
                if (!path.contains(Environment.getExternalStorageDirectory().getPath())) {
                    list.add(path);
                }
            }
        }
        return list;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T is unchecked, so the checked throwable is thrown
        // unchanged, and the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
