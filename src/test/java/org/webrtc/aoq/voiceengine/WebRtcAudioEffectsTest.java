/*
 * Checks WebRtcAudioEffects against effects offered by ShadowAudioEffect: which setter requests
 * are accepted, which effect objects exist and are enabled after enable, and what the setter
 * returns after release. Setter results are collected in call order and compared as one list, and
 * the private effect fields are read by reflection.
 */
package org.webrtc.aoq.voiceengine;

import static org.junit.Assert.assertEquals;

import android.media.audiofx.AudioEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebRtcAudioEffectsTest {
    @Test
    public void platformEffectsFollowRequestsAndUuidExclusion() {
        // The support flags are static: start from a fresh platform query.
        ReflectionHelpers.setStaticField(WebRtcAudioEffects.class, "initialized", false);
        // Clearing the cached list makes create query the shadow effects added below, rather than
        // a list left over from an earlier test.
        ReflectionHelpers.setStaticField(WebRtcAudioEffects.class, "cachedEffects", null);
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "11111111-2222-3333-4444-555555555555", "Insert", "Vendor AEC", "vendor"));
        // The AOSP noise suppressor is offered but excluded by its UUID.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                "c06c8400-8e06-11e0-9cb6-0002a5d5c51b", "Insert", "AOSP NS", "aosp"));

        WebRtcAudioEffects effects = WebRtcAudioEffects.create();
        List<Boolean> results = new ArrayList<>();
        // Only AEC is accepted here; NS is refused because its only offered implementation is
        // excluded, and AGC has no offered effect at all.
        results.add(effects.setAEC(true));
        results.add(effects.setNS(true));
        results.add(effects.setAGC(true));
        effects.enable(5);
        // Once the effects have been created by enable, changing AEC is refused and returns false.
        results.add(effects.setAEC(false));
        List<Boolean> enabled = new ArrayList<>();
        for (String name : new String[] {"aec", "ns", "agc"}) {
            // A null field means the effect was never created, which is recorded as null rather
            // than false.
            AudioEffect effect = ReflectionHelpers.getField(effects, name);
            enabled.add(effect == null ? null : effect.getEnabled());
        }
        effects.release();
        // After release the setter accepts a request again and returns true.
        results.add(effects.setAEC(false));
        assertEquals(List.of(true, false, false, false, true), results);
        // AEC and NS are created whenever offered; AGC is never used.
        assertEquals(Arrays.asList(true, false, null), enabled);
    }
}
