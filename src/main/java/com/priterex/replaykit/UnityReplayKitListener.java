/*
 * Forwards each recording event to a Unity object through UnityPlayer.UnitySendMessage, passing a
 * method name and one string argument. Null or boolean values are turned into strings before
 * sending.
 */
package com.priterex.replaykit;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener {
    // name of the object in the Unity project that acts like a GameObject holder and will receive all inbound messages.
    static final String NativeGameObjectName = "ReplayKitInternal";

    private void SendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage(NativeGameObjectName, methodName, message);
    }

    /**
     * Unity messages carry a string, so a null error is sent as an empty string.
     */
    public void onInitialiseFailed(String errorMessage) {
        if (errorMessage == null) {
            errorMessage = "";
        }
        SendMessage("OnReplayKitInitialiseFailed", errorMessage);
    }

    public void onInitialiseSuccess() {
        SendMessage("OnReplayKitInitialiseSuccess", "");
    }

    public void onPreviewClosed() {
        SendMessage("OnReplayKitPreviewClosed", "");
    }

    public void onPreviewOpened() {
        SendMessage("OnReplayKitPreviewOpened", "");
    }

    public void onPreviewSaveFailed(String errorMessage) {
        SendMessage("OnReplayKitPreviewSaveFailed", errorMessage);
    }

    public void onPreviewSaveSuccess() {
        SendMessage("OnReplayKitPreviewSaveSuccess", "");
    }

    /**
     * The flag travels as the text "true" or "false".
     */
    public void onPreviewShared(boolean status) {
        SendMessage("OnReplayKitPreviewShared", (status ? "true" : "false"));
    }

    public void onRecordingAvailable(String recordingPath) {
        SendMessage("OnReplayKitRecordingAvailable", recordingPath);
    }

    /**
     * Exception messages passed in by the recorder can be null, so they are sent as "Unknown
     * Error".
     */
    public void onRecordingFailed(String errorMessage) {
        if (errorMessage == null) {
            errorMessage = "Unknown Error";
        }

        SendMessage("OnReplayKitRecordingFailed", errorMessage);
    }

    public void onRecordingStarted() {
        SendMessage("OnReplayKitRecordingStarted", "");
    }

    public void onRecordingStopped() {
        SendMessage("OnReplayKitRecordingStopped", "");
    }
}
