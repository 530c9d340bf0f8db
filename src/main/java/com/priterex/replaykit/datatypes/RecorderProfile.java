/*
 * Builds recorder settings from a CamcorderProfile quality level and a bit rate factor. The level
 * picks a fixed pair of sides, the current screen's orientation decides which side becomes the
 * width, and the bit rate follows from the pixel count, a fixed 30 frames per second and the
 * bits-per-pixel constant.
 */
package com.priterex.replaykit.datatypes;

import android.media.CamcorderProfile;
import android.util.DisplayMetrics;

import com.priterex.replaykit.utils.Helper;

/**
 * Size, bit rate and frame rate that the recorder and its virtual display are set up with.
 */
public class RecorderProfile {
    private static final int FRAME_RATE = 30;
    // Video bits for each pixel of each frame, before the caller's bit rate factor.
    private static final float BITS_PER_PIXEL = 0.15f;

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;

    /**
     * quality is one of CamcorderProfile's QUALITY_* levels: QUALITY_HIGH takes the largest size,
     * a level without a size here the smallest. The long side follows the screen's long side.
     */
    public static RecorderProfile getRecorderProfile(int quality, float bitRateFactor) {
        int longSide;
        int shortSide;
        // QUALITY_HIGH shares the 1080p case, and every level not listed, QUALITY_LOW included,
        // lands in default.
        switch (quality) {
            case CamcorderProfile.QUALITY_HIGH:
            case CamcorderProfile.QUALITY_1080P:
                longSide = 1920;
                shortSide = 1080;
                break;
            case CamcorderProfile.QUALITY_720P:
                longSide = 1280;
                shortSide = 720;
                break;
            case CamcorderProfile.QUALITY_480P:
                longSide = 720;
                shortSide = 480;
                break;
            case CamcorderProfile.QUALITY_CIF:
                longSide = 352;
                shortSide = 288;
                break;
            default:
                longSide = 176;
                shortSide = 144;
                break;
        }

        DisplayMetrics metrics = Helper.getCurrentContext().getResources().getDisplayMetrics();
        // A square screen counts as landscape, so the width gets the long side.
        boolean portrait = metrics.heightPixels > metrics.widthPixels;
        RecorderProfile profile = new RecorderProfile();
        profile.width = portrait ? shortSide : longSide;
        profile.height = portrait ? longSide : shortSide;
        profile.videoFrameRate = FRAME_RATE;
        // The 720p case gives 1280*720*30*0.15*factor, about 4,147,200 bits per second at factor
        // 1.0. The int product is taken first, then scaled in float and truncated.
        profile.videoBitRate = (int) (longSide * shortSide * FRAME_RATE * BITS_PER_PIXEL * bitRateFactor);
        return profile;
    }
}
