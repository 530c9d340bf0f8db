/*
 * Drives PermissionRequestFragment under Robolectric with one permission already held and two
 * missing, then answers the system request with a mixed result. It checks that only the missing
 * ones are asked for, that a partial grant is reported as deny, and that the fragment removes
 * itself. The callback records each answer in order, so the list also proves that exactly one
 * answer was given.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.priterex.replaykit.example.Device;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFragmentTest {
    private Activity game;
    private final List<String> answers = new ArrayList<>();
    private final IPermissionRequestCallback callback = new IPermissionRequestCallback() {
        @Override
        public void onPermissionGrant() {
            answers.add("grant");
        }

        @Override
        public void onPermissionDeny() {
            answers.add("deny");
        }
    };

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
        // Helper and the fragment find the Activity through this static field.
        UnityPlayer.currentActivity = game;
    }

    @Test
    public void asksForTheMissingOnesAndDeniesUnlessAllAreGranted() {
        // Held in advance, so the request must leave it out.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequestFragment.requestPermissions(new ArrayList<>(List.of(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)), callback);
        // The fragment add is committed asynchronously; running the main looper attaches the
        // fragment and starts its request.
        Device.idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // Robolectric records the framework's permission request as an activity started for
        // result, with the names in this extra.
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Delivering the result to the Activity routes it to the fragment's
        // onRequestPermissionsResult.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Device.idle();
        assertEquals(List.of("deny"), answers);
        // The removal queued before the callback has run by now.
        assertEquals(0, game.getFragmentManager().getFragments().size());
    }
}
