/*
 * Static helpers that all resolve their Context through UnityPlayer.currentActivity, so the host
 * must set it before any call. They cover where recordings live, creating a file's folders,
 * copying, media scanning and media store removal, sharing through the FileProvider, and a
 * one-permission request that goes through PermissionRequestFragment.
 */
package com.priterex.replaykit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.PermissionRequestFragment;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Context, file, media and permission helpers shared by the handler and the recorder.
 */
public class Helper {
    private static final String TAG = "Helper";
    private static final String RECORDINGS_FOLDER = "Recordings";

    /**
     * The host's current Activity.
     */
    public static Context getCurrentContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * External: under the external storage root, where the gallery copies go too. Internal: in
     * the app's own files folder.
     */
    public static String getRecordingsFolder(boolean useExternalStorage) {
        // getExternalStorageDirectory is the shared root. getFilesDir is private to the app and
        // needs no storage permission.
        File root = useExternalStorage ? Environment.getExternalStorageDirectory() : getCurrentContext().getFilesDir();
        return new File(root, RECORDINGS_FOLDER).getAbsolutePath();
    }

    /**
     * Creates any missing parent folders of the given file path. A bare name with no parent, or a
     * folder that already exists, leaves things as they are, and the result of mkdirs is not
     * checked.
     */
    public static void makePathValid(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static int getDensityDpi() {
        return getCurrentContext().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The authority under which the manifest declares the FileProvider.
     */
    public static String getFileProviderAuthorityName() {
        // Must equal the authority in the manifest's provider entry, or getUriForFile cannot find
        // the provider.
        return getCurrentContext().getPackageName() + ".fileprovider";
    }

    public static void copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read reports the end of the stream. Both streams close
            // through try-with-resources, even when a write throws.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The exception ends here with a log line and is not rethrown to the caller.
            Log.e(TAG, "copyFile failed : " + e);
        }
    }

    public static void scanMedia(String path) {
        // No MIME type and no completion callback are passed, so the caller is not told when the
        // scan ends.
        MediaScannerConnection.scanFile(getCurrentContext(), new String[]{path}, null, null);
    }

    /**
     * Removes the file's video row from the media store, then the file itself.
     */
    public static void deleteFileFromMediaStore(File file) {
        String path = file.getAbsolutePath();
        // Matches rows whose DATA column equals the absolute path. The file is then deleted
        // whether or not a row matched.
        getCurrentContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        file.delete();
    }

    public static void shareVideo(String path, String title, String message) {
        Context context = getCurrentContext();
        // getUriForFile throws IllegalArgumentException when the file is not under a root listed
        // in the provider's paths configuration.
        Uri videoURI = FileProvider.getUriForFile(context, getFileProviderAuthorityName(), new File(path));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, videoURI);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Lets the app picked in the chooser read the content Uri without a storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shows rationale when the system says one is due, then asks through
     * PermissionRequestFragment, which grants at once when the permission is held.
     */
    public static void requestPermission(String permission, String rationale, IPermissionRequestCallback callback) {
        Activity activity = (Activity) getCurrentContext();
        // The rationale check exists only from API 23. It is true after an earlier plain denial,
        // and the toast does not hold back the request that follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(permission);
        PermissionRequestFragment.requestPermissions(permissions, callback);
    }
}
