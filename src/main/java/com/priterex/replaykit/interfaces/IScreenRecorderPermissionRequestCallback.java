/*
 * Reports screen capture consent: a grant hands over the dialog's result Intent, and a denial
 * hands over a message.
 */
package com.priterex.replaykit.interfaces;

import android.content.Intent;

/**
 * Answer to the screen capture consent request; a grant carries the consent's result Intent.
 */
public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent screenRecordingPermission);

    void onScreenRecordingPermissionDenied(String errorMessage);
}
