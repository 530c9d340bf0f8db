/*
 * Runs one screen capture by drawing a MediaProjection virtual display onto a MediaRecorder's
 * input surface. startRecording stores the settings and the consent Intent, then
 * startRecordingInternal builds the profile and a new recorder. startSession obtains the
 * projection, and startMediaRecorder configures and starts the recorder. Every failure, recorder
 * error, projection stop and explicit stop goes through cleanup, which releases the recorder, the
 * display and the projection in that order. mIsRecording and mRecordingPath are shared between
 * these steps and are read by the owning listener.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    private static final String TAG = "ScreenRecorderFragment";

    private boolean mIsMicEnabled;
    private IRecordingListener mListener;
    private int mPreferredQuality;
    private float mBitRateFactor;
    private boolean mRequestPermission;
    private RecorderProfile mRecorderProfile;
    /**
     * Becomes true in startRecordingInternal before the projection is obtained, so isRecording
     * reports true during setup; it is cleared by stopRecordingInternal.
     */
    private boolean mIsRecording;
    // used to send record media path on completion of recording
    private String mRecordingPath;
    private boolean mUseExternalStorage;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    // screen recording related
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private Intent mPermissionIntentResultData;

    public ScreenRecorderController(IRecordingListener listener) {

        mListener = listener;
    }

    /**
     * Guarded by mMediaRecorder, so a second call after a release does nothing. The display and
     * projection are released only inside that guard.
     */
    private void cleanup() {
        if (mMediaRecorder != null) {
            stopRecordingInternal();

            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // Unregistering first means stopping the projection does not call back into
                // cleanup through onStop.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            mIsRecording = false;
        }
    }

    /**
     * When the system ends the projection, this releases the recorder and the display.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            cleanup();
        }
    }

    /**
     * The setter order follows the MediaRecorder state rules. Sources must come before the output
     * format, the format before size and encoders, and prepare before getSurface, whose surface
     * the virtual display needs.
     */
    private void startMediaRecorder() {
        try {
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setOnErrorListener(this);

            // The file is named after the current time in milliseconds, inside the folder chosen
            // by mUseExternalStorage.
            mRecordingPath = Helper.getRecordingsFolder(mUseExternalStorage) + "/" + System.currentTimeMillis()
                    + ".mp4";
            Helper.makePathValid(mRecordingPath);
            mMediaRecorder.setOutputFile(mRecordingPath);

            if (mIsMicEnabled) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // A failure here is only logged, and configuration continues.
            try{
                mMediaRecorder.setVideoFrameRate(30);
            }catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception while setting framerate : " + e);
            }

            mMediaRecorder.setVideoSize(mRecorderProfile.width, mRecorderProfile.height);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);


            if (mIsMicEnabled) {
                // The audio encoder is set only together with the MIC source above, because an
                // encoder needs a matching source.
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            mMediaRecorder.setVideoEncodingBitRate(mRecorderProfile.videoBitRate);
            mMediaRecorder.setVideoFrameRate(mRecorderProfile.videoFrameRate);
            mMediaRecorder.prepare();
            // The display uses the profile's size and the device density and renders straight onto
            // the recorder's input surface.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording", mRecorderProfile.width,
                    mRecorderProfile.height, Helper.getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                    mMediaRecorder.getSurface(), null, null);

            mMediaRecorder.start();
            // The state and the started event follow a successful start(), so listeners see
            // onRecordingStarted only after frames can be captured.
            mIsRecording = true;
            if (mListener != null) {
                mListener.onRecordingStarted();
            }

            Log.d(TAG, "RecorderProfile : " + mRecorderProfile);

        } catch (final Exception e) {
            Log.e(TAG, "Exception : " + e);
            e.printStackTrace();

            //notify listener that recording is failed, and cleanup other resources
            if (mListener != null) {
                mListener.onRecordingFailed(e.getMessage());
            }

            cleanup();
        }
    }

    private void startRecordingInternal() {
        // Clearing the path first means a start that fails early reports a null path rather than
        // the previous file.
        mRecordingPath = null;
        mIsRecording = true;
        mRecorderProfile = RecorderProfile.getRecorderProfile(mPreferredQuality, mBitRateFactor);
        mMediaRecorder = new MediaRecorder();
        startSession();
    }

    private void startSession() {
        // A fresh callback is created per session; it is registered only once a projection has
        // been obtained.
        mMediaProjectionCallback = new MediaProjectionCallback();
        Context context = Helper.getCurrentContext();
        mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent Intent must come from an accepted capture dialog; it is paired here with
        // RESULT_OK.
        // A consent the system rejects fails the start like a recorder error, and cleanup releases
        // the new recorder.
        try {
            mMediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, mPermissionIntentResultData);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        } catch (final Exception e) {
            Log.e(TAG, "Exception : " + e);
            if (mListener != null) {
                mListener.onRecordingFailed(e.getMessage());
            }
            cleanup();
            return;
        }
        // The recorder is configured only after a projection exists, because the virtual display
        // depends on it.
        startMediaRecorder();
    }

    /**
     * MediaRecorder.stop throws when the recorder was not started or captured no data; catching
     * that lets cleanup still reset and release it.
     */
    private void stopRecordingInternal() {
        if (mMediaRecorder != null) {
            try {
                mIsRecording = false;
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "onError - what : " + what + " extra : " + extra);

        if (mListener != null) {
            mListener.onRecordingFailed("Failure while recording");
        }
        cleanup();
    }

    /**
     * Only the max-duration event stops the recording, and it does so through the public
     * stopRecording so listeners still get the stop and path events.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "onInfo - what : " + what + " extra : " + extra);

        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    public void startRecording(boolean isMicEnabled, int preferredQuality, float bitRateFactor,
                               boolean useExternalStorage, Intent screenRecorderPermissionIntentData,
                               boolean prioritiseAppAudioWhenUsingMicrophone) {

        // Releasing any earlier session first keeps a second start from leaking the previous
        // recorder and projection.
        cleanup();
        this.mIsMicEnabled = isMicEnabled;
        this.mPreferredQuality = preferredQuality;
        this.mBitRateFactor = bitRateFactor;
        this.mUseExternalStorage = useExternalStorage;
        this.mPermissionIntentResultData = screenRecorderPermissionIntentData;
        this.mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;

        startRecordingInternal();
    }

    /**
     * Reports the stop, then the path built in startMediaRecorder, which is null if startup never
     * reached that point.
     */
    public void stopRecording() {
        cleanup();
        if (mListener != null) {
            mListener.onRecordingStopped();
            mListener.onRecordingAvailable(mRecordingPath);
        }
    }

}
