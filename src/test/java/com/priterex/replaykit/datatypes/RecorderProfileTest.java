/*
 * Checks RecorderProfile's sizes for each quality level in landscape, the swap in portrait, and
 * how the bit rate scales, against a real Activity's display metrics.
 */
package com.priterex.replaykit.datatypes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.CamcorderProfile;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Landscape by default, so the long side is the width in every test that does not override it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RecorderProfileTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private static String size(int quality) {
        RecorderProfile profile = RecorderProfile.getRecorderProfile(quality, 1.0f);
        return profile.width + "x" + profile.height + "@" + profile.videoFrameRate;
    }

    @Test
    public void levelsGiveTheirSizes() {
        assertEquals("1920x1080@30", size(CamcorderProfile.QUALITY_1080P));
        assertEquals("1280x720@30", size(CamcorderProfile.QUALITY_720P));
        assertEquals("720x480@30", size(CamcorderProfile.QUALITY_480P));
        assertEquals("352x288@30", size(CamcorderProfile.QUALITY_CIF));
        assertEquals("176x144@30", size(CamcorderProfile.QUALITY_QCIF));
        assertEquals("1920x1080@30", size(CamcorderProfile.QUALITY_HIGH));
        assertEquals("176x144@30", size(CamcorderProfile.QUALITY_LOW));
        // 7 has no case of its own and falls to default, as QUALITY_LOW does.
        assertEquals("176x144@30", size(7));
    }

    @Test
    @Config(qualifiers = "port")
    public void longSideFollowsThePortraitScreen() {
        // Overrides the class qualifier, so the same level now puts 720 across and 1280 down.
        assertEquals("720x1280@30", size(CamcorderProfile.QUALITY_720P));
    }

    @Test
    public void bitRateGrowsWithSizeAndFactor() {
        int small = RecorderProfile.getRecorderProfile(CamcorderProfile.QUALITY_480P, 1.0f).videoBitRate;
        int large = RecorderProfile.getRecorderProfile(CamcorderProfile.QUALITY_1080P, 1.0f).videoBitRate;
        int doubled = RecorderProfile.getRecorderProfile(CamcorderProfile.QUALITY_1080P, 2.0f).videoBitRate;
        // About 9,331,200 over about 1,555,200 bits per second gives 6 in integer division, the
        // ratio of the two pixel counts.
        assertEquals(6, large / small);
        // The factor is the last multiplier, so 2.0 doubles the rate.
        assertEquals(2 * large, doubled);
    }
}
