/*
 * Wraps screen recording behind a singleton that checks the API level, asks for runtime
 * permissions and then screen-capture consent, and hands the work to ScreenRecorderController. A
 * start passes through three steps in order: startRecording requests permissions,
 * onPermissionGrantForRecording adds a consent fragment, and that fragment's grant callback starts
 * the controller. The controller reports back through this class's IRecordingListener methods,
 * which update shared state and forward each event to mListener. The shared state is
 * mRecordingPath: onRecordingAvailable sets it, failures and discardRecording clear it, and
 * preview, save, share and discard all read it.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener, IScreenRecorderPermissionRequestCallback {

    private static String TAG = "ReplayKitHandler";

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static ReplayKitHandler INSTANCE;
    /**
     * Captured once at construction; previewRecording later uses it as the FileProvider context.
     */
    private Context mContext;
    private IReplayKitListener mListener;
    /**
     * Null means there is no finished recording, so preview, save, share and discard have nothing
     * to act on.
     */
    private String mRecordingPath;
    /**
     * Decides whether RECORD_AUDIO is requested after consent is granted in
     * onScreenRecordingPermissionGranted.
     */
    private boolean mRequestMicrophonePermissionOnInit = false;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    private ScreenRecorderController screenRecorderController;
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;
    /**
     * Holds the consent Intent from the latest grant; it is passed to the controller, which needs
     * it to open a MediaProjection.
     */
    private Intent screenRecordingPermissionIntentData;

    public static ReplayKitHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReplayKitHandler();
        }

        return INSTANCE;
    }

    /**
     * The controller receives this handler as its listener, so recorder events pass through the
     * callbacks below before reaching mListener, which defaults to UnityReplayKitListener.
     */
    private ReplayKitHandler() {
        mContext = Helper.getCurrentContext();
        setListener(new UnityReplayKitListener());
        screenRecorderController = new ScreenRecorderController(this);
    }

    /**
     * Picks the text by the flags: both set gives the combined message, and mic alone gives the
     * microphone message. Every other case, including both flags false, falls through to the
     * storage message.
     */
    private String getPermissionDeniedForRecordingMessage(boolean isMicEnabled, boolean storagePermission) {
        String errorString = null;
        if (isMicEnabled && storagePermission) {
            errorString = "Please enable Microphone and Storage permissions from settings.";
        } else if (isMicEnabled) {
            errorString = "Please enable Microphone permission from settings.";
        } else {
            errorString = "Please enable Storage permission from settings.";
        }
        return errorString;
    }

    /**
     * With mic and storage both set the list has three entries; with both false it is empty.
     */
    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled, boolean storagePermission) {
        ArrayList<String> permissions = new ArrayList<>();
        if (isMicEnabled) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (storagePermission) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    /**
     * Runs after runtime permissions are granted and asks for screen-capture consent. A denial is
     * reported as a recording failure rather than an initialise failure.
     */
    private void onPermissionGrantForRecording(final boolean isMicEnabled, final int preferredQuality,
                                               final float bitRateFactor, final boolean useExternalStorage) {
        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback() {
            @Override
            public void onScreenRecordingPermissionDenied(String errorMessage) {
                if (mListener != null) {
                    mListener.onRecordingFailed(errorMessage);
                }
            }

            @Override
            public void onScreenRecordingPermissionGranted(Intent screenRecordingPermission) {
                // The quality is counted down from QUALITY_1080P. A preferredQuality of 0 asks for
                // 1080p, and 1 gives QUALITY_1080P - 1, which is QUALITY_720P.
                screenRecordingPermissionIntentData = screenRecordingPermission;
                // Call the internal api
                screenRecorderController.startRecording(isMicEnabled,
                        CamcorderProfile.QUALITY_1080P - preferredQuality, bitRateFactor, useExternalStorage,
                        screenRecordingPermissionIntentData, mPrioritiseAppAudioWhenUsingMicrophone);
            }
        });
    }

    /**
     * The stored Intent is cleared first, so each call adds a new consent fragment on top of the
     * activity's content view.
     */
    private void requestScreenRecordingPermissionFragment(final IScreenRecorderPermissionRequestCallback callback) {

        screenRecordingPermissionIntentData = null;
        if (screenRecordingPermissionIntentData == null) {
            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            // Requires the current context to be an Activity; any other context throws
            // ClassCastException here.
            Activity activity = (Activity) Helper.getCurrentContext();
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, screenRecorderPermissionFragment);
            // The listener is set before commit. The transaction runs later, so the fragment has
            // its callback by the time onAttach launches the consent dialog.
            screenRecorderPermissionFragment.setListener(callback);
            fragmentTransaction.commit();
        } else if (callback != null) {
            callback.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());
        }
    }

    /**
     * Returns true only when the API is available and a path was stored. Files under the external
     * storage root are removed through the MediaStore, and other files are deleted directly.
     */
    public boolean discardRecording() {
        boolean discarded = false;
        if (isRecordingApiAvailable()) {
            if (mRecordingPath != null) {
                File recording = new File(mRecordingPath);
                if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    Helper.deleteFileFromMediaStore(recording);
                } else {
                    if (recording.exists()) {
                        recording.delete();
                    }
                }

                // The path is cleared whether or not a file was found, so later preview or save
                // calls report no recording.
                mRecordingPath = null;
                discarded = true;
            }
        }
        return discarded;
    }

    public String getRecordingPath() {
        return mRecordingPath;
    }

    public void hideCameraPreview() {

    }

    /**
     * Stores the audio-priority flag for later starts and reports success at once, without
     * requesting any permission.
     */
    public void initialise(boolean requestMicrophonePermissionOnInit, boolean requestCameraPermissionOnInit, boolean prioritiseAppAudioWhenUsingMicrophone) {
        mRequestMicrophonePermissionOnInit = false;
        this.mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;
        onInitialiseSuccess();
    }

    /**
     * True whenever a path is stored; the file itself is not checked.
     */
    public boolean isPreviewAvailable() {
        return mRecordingPath != null;
    }

    public boolean isRecording() {
        if (screenRecorderController != null) {
            return screenRecorderController.isRecording();
        } else {
            return false;
        }
    }

    /**
     * MediaProjection screen capture exists from API 21 (Lollipop), so every recording entry point
     * checks this first.
     */
    public boolean isRecordingApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onInitialiseFailed(String errorMessage) {
        if (mListener != null) {
            mListener.onInitialiseFailed(errorMessage);
        }
    }

    @Override
    public void onInitialiseSuccess() {
        if (mListener != null) {
            mListener.onInitialiseSuccess();
        }
    }

    @Override
    public void onPreviewSaveFailed(String errorMessage) {
        if (mListener != null) {
            mListener.onPreviewSaveFailed(errorMessage);
        }
    }

    @Override
    public void onPreviewSaveSuccess() {
        if (mListener != null) {
            mListener.onPreviewSaveSuccess();
        }
    }

    /**
     * The path is stored before forwarding, so a listener that reacts by calling previewRecording
     * or savePreviewRecordingToGallery finds it set.
     */
    @Override
    public void onRecordingAvailable(String recordingPath) {
        mRecordingPath = recordingPath;
        Log.d(TAG, "onRecordingAvailable : " + recordingPath);
        if (mListener != null) {
            mListener.onRecordingAvailable(recordingPath);
        }
    }

    @Override
    public void onRecordingFailed(String errorMessage) {
        // Clearing the path keeps a failed attempt from leaving an earlier recording available for
        // preview.
        mRecordingPath = null;
        Log.d(TAG, "onRecordingFailed : " + errorMessage);
        if (mListener != null) {
            mListener.onRecordingFailed(errorMessage);
        }
    }

    @Override
    public void onRecordingStarted() {
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
    }

    @Override
    public void onRecordingStopped() {
        if (mListener != null) {
            mListener.onRecordingStopped();
        }
    }

    /**
     * In this role a consent denial is reported as an initialise failure.
     */
    @Override
    public void onScreenRecordingPermissionDenied(String errorMessage) {

        if (mListener != null) {
            mListener.onInitialiseFailed(errorMessage);
        }
    }

    /**
     * The listener can receive onInitialiseSuccess twice: once immediately, and again after the
     * microphone request is granted.
     */
    @Override
    public void onScreenRecordingPermissionGranted(Intent screenRecordingPermission) {
        // Handle screen recording permission first and then proceed with remaining permissions
        screenRecordingPermissionIntentData = screenRecordingPermission;
        onInitialiseSuccess();

        PermissionRequestFragment.requestPermissions(getRequiredPermissions(mRequestMicrophonePermissionOnInit,
                false), new IPermissionRequestCallback() {
            @Override
            public void onPermissionDeny() {
                String errorMessage = getPermissionDeniedForRecordingMessage(true, false);
                onInitialiseFailed(errorMessage);
            }

            @Override
            public void onPermissionGrant() {
                onInitialiseSuccess();
            }
        });
    }

    /**
     * Returns true once the view Intent is queued on the UI thread, not when a player actually
     * opens it.
     */
    public boolean previewRecording() {
        if (!isRecordingApiAvailable())
            return false;

        boolean previewOpened = true;
        if (mRecordingPath != null) {

            final Context context = Helper.getCurrentContext();

            File videoFile = new File(mRecordingPath);
            // A content URI with a read grant lets another app's player open a file held in this
            // app's storage.
            Uri videoURI = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthorityName(), videoFile);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(videoURI, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Keeps the player open after playback ends instead of closing it.
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

            Runnable startThread = new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            };

            Activity activity = (Activity) context;
            activity.runOnUiThread(startThread);

        } else {
            previewOpened = false;
            Log.e(TAG, "No recording found!");
        }
        return previewOpened;
    }

    /**
     * The outcome is reported only through onPreviewSaveSuccess or onPreviewSaveFailed. A missing
     * path gives PREVIEW_UNAVAILABLE and a denied permission gives PERMISSION_UNAVAILABLE. A null
     * or empty name becomes the current time in milliseconds, so the name "clip" saves as clip.mp4
     * in the recordings folder.
     */
    public void savePreviewRecordingToGallery(String fileName) {
        if (mRecordingPath != null && !mRecordingPath.equals("")) {

            if(fileName == null || fileName.equals("")){
                fileName =  "" + System.currentTimeMillis();
            }

            final String videoName = fileName;

            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "Need external storage access for saving video to gallery",
                    new IPermissionRequestCallback() {
                        @Override
                        public void onPermissionDeny() {
                            showMessage("Need external storage permission for saving video to gallery!");
                            onPreviewSaveFailed("PERMISSION_UNAVAILABLE");
                        }

                        @Override
                        public void onPermissionGrant() {
                            // The flag true selects the same folder that startRecording uses when
                            // useExternalStorage is set.
                            String saveFolderPath = Helper.getRecordingsFolder(true);
                            File saveFolder = new File(saveFolderPath);
                            // Creates the target folder before the copy; an existing folder is
                            // left as is.
                            saveFolder.mkdirs();

                            File currentVideoFile = new File(mRecordingPath);
                            File saveFile = new File(saveFolderPath + "/" + videoName + ".mp4");
                            Helper.copyFile(currentVideoFile, saveFile);
                            // Scanning registers the copy so that gallery apps list it.
                            Helper.scanMedia(saveFile.getAbsolutePath());

                            onPreviewSaveSuccess();
                        }
                    });
        } else {
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
        }
    }

    public void setListener(IReplayKitListener listener) {
        this.mListener = listener;
    }

    public void sharePreviewRecording(String title, String message) {
        if (mRecordingPath != null && !mRecordingPath.equals("")) {
            Helper.shareVideo(mRecordingPath, title, message);
        }
    }

    public boolean showCameraPreviewAt(int xOffset, int yOffset) {
        return false;
    }

    /**
     * Logs the message, then shows a toast on the UI thread; the toast is skipped when there is no
     * current activity.
     */
    public void showMessage(final String message) {
        Log.w(TAG, message);

        final Activity activity = (Activity) Helper.getCurrentContext();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Does nothing while a recording is running. With internal storage the previous recording is
     * discarded first. Failures at any step reach the listener as onRecordingFailed.
     */
    public void startRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor,
                               final boolean useExternalStorage) {

        // Check whether recording is in progress or not
        if (isRecording()) {
            return;
        }

        if (isRecordingApiAvailable()) {
            // Discard the old recordings if user wants to store internally
            if (!useExternalStorage) {
                // Discard existing recording.
                discardRecording();
            }

            // The permission list can be empty when the mic is off and storage is internal.
            PermissionRequestFragment.requestPermissions(getRequiredPermissions(isMicEnabled, useExternalStorage), new IPermissionRequestCallback() {
                @Override
                public void onPermissionGrant() {
                    onPermissionGrantForRecording(isMicEnabled, preferredQuality, bitRateFactor, useExternalStorage);
                }

                @Override
                public void onPermissionDeny() {
                    String errorMessage = getPermissionDeniedForRecordingMessage(isMicEnabled, useExternalStorage);
                    if (mListener != null) {
                        mListener.onRecordingFailed(errorMessage);
                    }
                }
            });

        } else if (mListener != null) {
            mListener.onRecordingFailed("Recording API not available!");
        }
    }

    /**
     * The controller then reports onRecordingStopped followed by onRecordingAvailable through this
     * handler's callbacks.
     */
    public void stopRecording() {

        if (isRecordingApiAvailable()) {
            if (screenRecorderController != null) {
                screenRecorderController.stopRecording();
            }
        } else if (mListener != null) {
            mListener.onRecordingFailed("Recording API not available!");
        }
    }
}
