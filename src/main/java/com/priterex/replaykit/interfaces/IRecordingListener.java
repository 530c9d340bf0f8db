/*
 * Callbacks for initialise, gallery save, and a recording's start, stop and result. Failures carry
 * a message, and onRecordingAvailable carries the recording file's path.
 */
package com.priterex.replaykit.interfaces;

/**
 * Events of the recorder, sent by ScreenRecorderController and relayed by ReplayKitHandler.
 */
public interface IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String errorMessage);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String errorMessage);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String recordingPath);

    void onRecordingFailed(String errorMessage);
}
