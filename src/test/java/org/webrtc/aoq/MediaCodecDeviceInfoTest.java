/*
 * Checks under Robolectric that MediaCodecDeviceInfo's decoder and encoder maps list only
 * hardware-accelerated codecs, and that each map is produced once for an app. Codecs are
 * registered in the shadow codec list. The two static getters are then called by reflection with
 * the application context, and a repeated call returns null.
 */
package org.webrtc.aoq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecDeviceInfoTest {
    /**
     * Registers an AVC codec with a 1920x1080 format and the flexible YUV420 color format in the
     * shadow codec list, where the code under test finds it when it lists the device's codecs.
     */
    private static void codec(String name, boolean encoder, boolean hardware) {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(encoder)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    /**
     * Looks up the static method by name and its single Context parameter through reflection, so
     * it can be called whatever its visibility.
     */
    private static HashMap<String, String> info(String method, Context context) {
        return ReflectionHelpers.callStaticMethod(MediaCodecDeviceInfo.class, method, ClassParameter.from(Context.class, context));
    }

    @Test
    public void listsHardwareCodecsOncePerAppData() {
        Application app = RuntimeEnvironment.getApplication();
        codec("c2.hw.avc.decoder", false, true);
        // The software decoder must be left out, which the 'dn' count below checks.
        codec("c2.sw.avc.decoder", false, false);
        codec("c2.hw.avc.encoder", true, true);

        HashMap<String, String> decoders = info("getDecoderDeviceInfo", app);
        HashMap<String, String> encoders = info("getEncoderDeviceInfo", app);
        assertTrue(decoders.get("ddil").startsWith("[{'dmt':'video/avc','dn':'c2.hw.avc.decoder',"));
        // Splitting on 'dn' gives one more piece than there are matches. With only the hardware
        // decoder listed, two pieces minus one gives the expected 1.
        assertEquals(1, decoders.get("ddil").split("'dn'").length - 1);
        assertTrue(encoders.get("edil").startsWith("[{'emt':'video/avc','en':'c2.hw.avc.encoder',"));
        // Once each getter has run for this app, calling either again returns null instead of a
        // map.
        assertNull(info("getDecoderDeviceInfo", app));
        assertNull(info("getEncoderDeviceInfo", app));
    }
}
