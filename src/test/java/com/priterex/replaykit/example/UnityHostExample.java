/*
 * Runs one full plug-in session the way a Unity game would, inside a Robolectric Activity:
 * initialise, record, stop, preview, share, save and discard. Each result is printed so a run can
 * be read from the console. UnityPlayer.currentActivity is set before the handler is first used,
 * and every prompt is answered yes.
 */
package com.priterex.replaykit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.priterex.replaykit.ReplayKitHandler;
import com.priterex.replaykit.utils.Helper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: what a Unity game does with the plug-in, with the device answering yes.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the stub's "Unity" messages, to the console.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;

        ReplayKitHandler replayKit = ReplayKitHandler.getInstance();
        replayKit.initialise(true, false, false);

        replayKit.startRecording(true, 1, 1.0f, false);
        Device.answerPermissions(game, true);
        Device.answerConsent(game, true);
        Device.encode();
        replayKit.stopRecording();

        System.out.println("previewRecording: " + replayKit.previewRecording());
        Device.idle();
        // getNextStartedActivity removes the oldest started intent, so each read takes the next
        // one in order.
        Intent view = shadowOf(game).getNextStartedActivity();
        System.out.println("started: " + view + " data=" + view.getData());

        replayKit.sharePreviewRecording("My clip", "Recorded in game");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // A chooser carries the wrapped send intent in EXTRA_INTENT; this two-argument
        // getParcelableExtra needs API 33 or later.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("started: " + chooser + " title=" + chooser.getStringExtra(Intent.EXTRA_TITLE) + " of " + send
                + " stream=" + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                + " subject=" + send.getStringExtra(Intent.EXTRA_SUBJECT) + " text=" + send.getStringExtra(Intent.EXTRA_TEXT));

        replayKit.savePreviewRecordingToGallery("my-clip");
        // Saving asks for permission again, and this answers it yes.
        Device.answerPermissions(game, true);
        File copy = new File(Helper.getRecordingsFolder(true), "my-clip.mp4");
        // File.length gives 0 when the copy was never written.
        System.out.println("saved copy: " + copy + " (" + copy.length() + " bytes)");

        System.out.println("discardRecording: " + replayKit.discardRecording());
    }
}
