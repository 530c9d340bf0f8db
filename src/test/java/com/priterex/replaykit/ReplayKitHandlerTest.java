/*
 * Runs ReplayKitHandler's public calls end to end under Robolectric, with Device playing the
 * user's and the system's answers. Each test starts from a new handler and a new Activity. The
 * helpers start a recording with microphone and consent granted, then write fake encoded bytes to
 * the recorder's output, so later checks can compare files and content Uris byte for byte. Unity's
 * side is read back as the messages logged under the tag Unity, in order.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.example.Device;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.utils.Helper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each job through ReplayKitHandler as Unity calls it, reading what Unity and Android receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest {
    private Activity game;
    private ReplayKitHandler replayKit;
    private byte[] encoded;

    @Before
    public void setUp() {
        // Clears the singleton so getInstance builds a new handler for this test's Activity,
        // instead of returning one that still holds an earlier test's state.
        ReflectionHelpers.setStaticField(ReplayKitHandler.class, "INSTANCE", null);
        // FileProvider keeps the roots it resolved, and each test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        replayKit = ReplayKitHandler.getInstance();
    }

    /**
     * Messages sent to Unity, in send order, read from Robolectric's log under the tag Unity.
     */
    private List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private String lastUnity() {
        List<String> messages = unity();
        // Throws if nothing has been sent yet.
        return messages.get(messages.size() - 1);
    }

    private String[] startWithConsent(boolean useExternalStorage) throws Exception {
        // The first flag asks for the microphone and the last selects external storage, as the
        // denial messages further down show.
        replayKit.startRecording(true, 1, 1.0f, useExternalStorage);
        // The permission request comes before the consent, so the answers must follow that order.
        String[] asked = Device.answerPermissions(game, true);
        Device.answerConsent(game, true);
        // Robolectric's recorder writes nothing, so the bytes are written here while the recorder
        // is live.
        encoded = Device.encode();
        return asked;
    }

    private String record(boolean useExternalStorage) throws Exception {
        startWithConsent(useExternalStorage);
        // The path is read back only after stopping.
        replayKit.stopRecording();
        return replayKit.getRecordingPath();
    }

    @Test
    public void initialiseReportsSuccess() {
        // Success reaches Unity with no looper run in between.
        replayKit.initialise(true, false, false);
        assertEquals("ReplayKitInternal.OnReplayKitInitialiseSuccess()", lastUnity());
        assertTrue(replayKit.isRecordingApiAvailable());
    }

    @Test
    public void startRecordingSetsUpRecorderAndDisplay() throws Exception {
        assertFalse(replayKit.isRecording());
        String[] asked = startWithConsent(false);

        // With internal storage, only the microphone is asked for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingStarted()", lastUnity());
        assertTrue(replayKit.isRecording());
        // The recorder must be set to RecorderProfile's own size and bit rate for QUALITY_720P at
        // factor 1.0.
        RecorderProfile profile = RecorderProfile.getRecorderProfile(CamcorderProfile.QUALITY_720P, 1.0f);
        ShadowMediaRecorder recorder = shadowOf(Device.recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(profile.width, recorder.getVideoWidth());
        assertEquals(profile.height, recorder.getVideoHeight());
        assertEquals(profile.videoBitRate, recorder.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // Private fields are read by reflection, so renaming them breaks this test.
        Object controller = ReflectionHelpers.getField(replayKit, "screenRecorderController");
        VirtualDisplay display = ReflectionHelpers.getField(controller, "mVirtualDisplay");
        Point size = new Point();
        display.getDisplay().getRealSize(size);
        assertEquals(new Point(profile.width, profile.height), size);
        // The virtual display renders into the recorder's input surface, so the screen is what
        // gets encoded.
        assertEquals(Device.recorder().getSurface(), display.getSurface());
    }

    @Test
    public void stopRecordingMakesTheRecordingAvailable() throws Exception {
        String path = record(false);

        List<String> messages = unity();
        // Stopped is sent just before Available, which carries the file path.
        assertEquals("ReplayKitInternal.OnReplayKitRecordingStopped()", messages.get(messages.size() - 2));
        assertEquals("ReplayKitInternal.OnReplayKitRecordingAvailable(" + path + ")", lastUnity());
        // Internal storage puts the file directly in the app's own Recordings folder.
        assertEquals(Helper.getRecordingsFolder(false), new File(path).getParent());
        assertTrue(path.endsWith(".mp4"));
        assertTrue(replayKit.isPreviewAvailable());
        assertFalse(replayKit.isRecording());
    }

    @Test
    public void previewOpensTheRecordingThroughTheFileProvider() throws Exception {
        // Returns false while there is no recording to show.
        assertFalse(replayKit.previewRecording());
        record(false);

        assertTrue(replayKit.previewRecording());
        // The view Intent is started only once the main looper runs.
        Device.idle();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // Reading through the content resolver proves that the Uri resolves, by way of the
        // FileProvider, to the recorded file.
        try (InputStream in = game.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(encoded, in.readAllBytes());
        }
    }

    @Test
    public void shareStartsAChooserForTheRecording() throws Exception {
        record(false);

        replayKit.sharePreviewRecording("My clip", "Recorded in game");
        // No looper run is needed here, because the chooser is started directly on this thread.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("My clip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Recorded in game", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream Uri must open to the same bytes that were written as the encoder's output.
        try (InputStream in = game.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(encoded, in.readAllBytes());
        }
    }

    @Test
    public void saveToGalleryCopiesAndScans() throws Exception {
        record(false);

        replayKit.savePreviewRecordingToGallery("clip");
        // Saving asks for write access to external storage even though this recording is internal.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Device.answerPermissions(game, true));
        File copy = new File(Helper.getRecordingsFolder(true), "clip.mp4");
        assertArrayEquals(encoded, Files.readAllBytes(copy.toPath()));
        // The copy is handed to the media scanner so the gallery can list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveSuccess()", lastUnity());

        // The permission is held now, so an empty name saves at once under a time stamp.
        replayKit.savePreviewRecordingToGallery("");
        // Exactly one file named by digits alone exists, so the empty name produced one
        // time-stamped copy.
        String[] saved = new File(Helper.getRecordingsFolder(true)).list((dir, name) -> name.matches("\\d+\\.mp4"));
        assertEquals(1, saved.length);
    }

    @Test
    public void saveToGalleryFailures() throws Exception {
        replayKit.savePreviewRecordingToGallery("clip");
        // Without a recording, the save fails at once.
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(PREVIEW_UNAVAILABLE)", lastUnity());

        record(false);
        replayKit.savePreviewRecordingToGallery("clip");
        Device.answerPermissions(game, false);
        assertEquals("ReplayKitInternal.OnReplayKitPreviewSaveFailed(PERMISSION_UNAVAILABLE)", lastUnity());
        // A denied permission leaves no copy behind.
        assertFalse(new File(Helper.getRecordingsFolder(true), "clip.mp4").exists());
    }

    @Test
    public void discardRemovesTheRecording() throws Exception {
        File internal = new File(record(false));
        assertTrue(replayKit.discardRecording());
        assertFalse(internal.exists());
        // A second discard finds nothing left and returns false.
        assertFalse(replayKit.discardRecording());

        File external = new File(record(true));
        assertTrue(replayKit.discardRecording());
        assertFalse(external.exists());
        // Index 0 is the external discard's delete, so discarding the internal file never touched
        // the media store.
        ShadowContentResolver.DeleteStatement delete = shadowOf(game.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, delete.getUri());
        assertArrayEquals(new String[]{external.getAbsolutePath()}, delete.getSelectionArgs());
    }

    @Test
    public void deniedPermissionsFailWithTheFlagsMessage() {
        replayKit.startRecording(true, 1, 1.0f, false);
        Device.answerPermissions(game, false);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Please enable Microphone permission from settings.)", lastUnity());

        replayKit.startRecording(false, 1, 1.0f, true);
        Device.answerPermissions(game, false);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Please enable Storage permission from settings.)", lastUnity());

        replayKit.startRecording(true, 1, 1.0f, true);
        Device.answerPermissions(game, false);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Please enable Microphone and Storage permissions from settings.)", lastUnity());
        // None of the denied starts leaves a recording running.
        assertFalse(replayKit.isRecording());
    }

    @Test
    public void declinedConsentFails() {
        // With neither the microphone nor external storage, no permission is asked and the consent
        // dialog comes first.
        replayKit.startRecording(false, 1, 1.0f, false);
        Device.answerConsent(game, false);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Allow permission for screen capture to proceed.)", lastUnity());
        assertFalse(replayKit.isRecording());
    }

    @Test
    public void rejectedConsentTokenFailsAndReleasesTheRecorder() throws Exception {
        replayKit.startRecording(false, 1, 1.0f, false);
        Device.idle();
        // Accepted, but without a projection token the system would take.
        Intent consent = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Device.idle();
        assertTrue(lastUnity().startsWith("ReplayKitInternal.OnReplayKitRecordingFailed("));
        assertFalse(replayKit.isRecording());
        // No recorder is left behind, and the next start below works normally.
        assertNull(Device.recorder());

        startWithConsent(false);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingStarted()", lastUnity());
    }

    @Test
    public void systemEndingTheCaptureTearsDown() throws Exception {
        startWithConsent(false);
        // Plays the system ending the projection, through the callback that the fake token saved
        // at start.
        Device.projectionCallback.onStop();
        Device.idle();
        assertFalse(replayKit.isRecording());
        assertNull(Device.recorder());
    }

    @Test
    public void recorderErrorFails() throws Exception {
        startWithConsent(false);
        MediaRecorder recorder = Device.recorder();
        // An unknown recorder error ends the recording with a fixed message.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(Failure while recording)", lastUnity());
        assertFalse(replayKit.isRecording());
    }

    @Test
    public void maxDurationStopsTheRecording() throws Exception {
        startWithConsent(false);
        MediaRecorder recorder = Device.recorder();
        // The output path is read while the recorder is still live.
        String path = shadowOf(recorder).getOutputPath();
        // Reaching the maximum duration ends the recording like a stop, and makes that same file
        // available.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("ReplayKitInternal.OnReplayKitRecordingAvailable(" + path + ")", lastUnity());
        assertEquals(path, replayKit.getRecordingPath());
        assertFalse(replayKit.isRecording());
    }

    @Test
    public void ownListenerAndMessage() {
        List<String> calls = new ArrayList<>();
        // A proxy records each listener method that is called; while it is set, nothing reaches
        // Unity.
        replayKit.setListener((IReplayKitListener) Proxy.newProxyInstance(IReplayKitListener.class.getClassLoader(),
                new Class<?>[]{IReplayKitListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        replayKit.initialise(false, false, false);
        assertEquals(List.of("onInitialiseSuccess"), calls);
        assertTrue(unity().isEmpty());

        replayKit.showMessage("Hello");
        // The toast is shown only after the main looper runs.
        Device.idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
