/*
 * Runs as a view-less fragment that launches the system screen-capture consent dialog as soon as
 * it attaches. It forwards the result to its listener and then removes itself from the activity.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment {
    /**
     * Used to match the consent result in onActivityResult.
     */
    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;
    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    private void onContextAttached(Context context) {
        requestRecordingPermission();
    }

    public void finish() {
        mProjectionManager = null;
        Activity activity = getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes are ignored, and the fragment stays attached.
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mListener != null) {
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            } else {
                if (mListener != null) {
                    String errorMsg = "Allow permission for screen capture to proceed.";
                    // The toast is shown only when a listener is set.
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                    mListener.onScreenRecordingPermissionDenied(errorMsg);
                }
            }
            // Removing the fragment after either outcome lets the next request add a fresh one.
            finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onContextAttached(activity);
    }

    public void requestRecordingPermission() {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The options bundle is null, so the dialog launches with default options.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener) {
        this.mListener = listener;
    }
}
