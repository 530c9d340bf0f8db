/*
 * Asks for whichever runtime permissions in a list the current Activity does not yet hold, and
 * reports a single answer. The static requestPermissions filters the list and answers grant at
 * once if nothing is missing. Otherwise it attaches a new instance to the Activity's content view.
 * onAttach then starts the system request, and onRequestPermissionsResult decides grant or deny,
 * removes the fragment and calls the listener. Both fields are set before the add is committed,
 * because onAttach reads mPermissions.
 */
package com.priterex.replaykit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

/**
 * Headless fragment: attaching it asks for the runtime permissions that are not held yet. It
 * reports grant only when every one was granted, else deny, then removes itself.
 */
public class PermissionRequestFragment extends Fragment {
    /**
     * Tags this fragment's request; results that carry any other code are returned from unread.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1112;
    private String[] mPermissions;
    private IPermissionRequestCallback mListener;

    /**
     * Grants at once when nothing is missing or the API has no runtime permissions (below 23).
     */
    public static void requestPermissions(ArrayList<String> permissions, IPermissionRequestCallback callback) {
        Activity activity = (Activity) Helper.getCurrentContext();
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGrant();
            return;
        }

        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.mPermissions = missing.toArray(new String[0]);
        fragment.mListener = callback;
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        requestPermissions(mPermissions, REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS_CODE) {
            return;
        }
        // A cancelled request delivers an empty array, which never matches the nonempty missing
        // list and so denies. With two asked and results GRANTED, DENIED, the lengths match but
        // the second result clears granted.
        boolean granted = grantResults.length == mPermissions.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // Removal is queued before the listener runs, whichever way the answer goes.
        getFragmentManager().beginTransaction().remove(this).commit();
        if (granted) {
            mListener.onPermissionGrant();
        } else {
            mListener.onPermissionDeny();
        }
    }
}
