/*
 * Stands in for the user and the system in tests. It finds the request that the code under test
 * started as an activity for result and answers it the way the system's dialog would. It runs the
 * main looper before and after, so commits and posted work finish. The consent answer carries a
 * Binder-backed fake projection that records the system callback, while recorder() and encode()
 * reach into the handler's live MediaRecorder.
 */
package com.priterex.replaykit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Looper;

import com.priterex.replaykit.ReplayKitHandler;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The device's part, which the system and the user play on a phone: answers to the runtime
 * permission requests, the screen capture consent, and the bytes that the encoder would write.
 */
public class Device {
    /**
     * Action of the intent through which the framework asks for runtime permissions; it tells a
     * permission request apart from the screen capture consent.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The system's callback of the last projection started, through which it ends the capture. */
    public static IMediaProjectionCallback projectionCallback;

    /** Runs what is posted to the main thread: fragment commits, runOnUiThread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the pending runtime permission request: a grant also makes the system hold them.
     * Returns the permissions that were asked for.
     */
    public static String[] answerPermissions(Activity activity, boolean grant) {
        // Lets a pending fragment commit run first, so its request has been started.
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Throws when the next started activity is missing or is the consent, so a test fails at
        // the step that went wrong.
        if (request == null || !REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            throw new IllegalStateException("no permission request pending");
        }
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Without this, a later checkSelfPermission would still find them missing and ask
            // again.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Runs what the answer posts, such as the fragment removal.
        idle();
        return names;
    }

    /**
     * Answers the pending screen capture consent. An accepted one carries the projection token
     * that the system's dialog hands out.
     */
    public static void answerConsent(Activity activity, boolean accept) {
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Anything but a permission request counts as the consent here.
        if (request == null || REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            throw new IllegalStateException("no screen capture consent pending");
        }
        // A cancelled consent carries no data.
        shadow.receiveResult(request.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accept ? projectionToken() : null);
        idle();
    }

    private static Intent projectionToken() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    // Answers only these methods: valid, allowed to project video, flags passed
                    // through unchanged, asBinder returning the Binder, and start saving the
                    // callback. Everything else returns null.
                    switch (method.getName()) {
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "asBinder":
                            return binder;
                        case "start":
                            projectionCallback = (IMediaProjectionCallback) args[0];
                            return null;
                        default:
                            return null;
                    }
                });
        // attachInterface lets queryLocalInterface on this Binder return the proxy in-process, so
        // no real IPC takes place.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /** The recorder that the handler's controller set up, or null when none is live. */
    public static MediaRecorder recorder() {
        Object controller = ReflectionHelpers.getField(ReplayKitHandler.getInstance(), "screenRecorderController");
        // The field names must match the handler's and the controller's private fields; a rename
        // breaks every test that uses this.
        return ReflectionHelpers.getField(controller, "mMediaRecorder");
    }

    /** What a device's encoder does and Robolectric's does not: writes to the recorder's output path. */
    public static byte[] encode() throws IOException {
        byte[] bytes = "a few encoded frames".getBytes();
        // Needs a live recorder with its output path set, so it can be called only between a
        // recording's start and its stop.
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder()).getOutputPath())) {
            out.write(bytes);
        }
        return bytes;
    }
}
