/*
 * Tests CloudEnrollment's frame filter and its fixed-length collection. frame() builds a
 * 320-sample frame of one constant value, with its first clipped samples at full scale 32767. The
 * first test refuses frames that are too quiet, too clipped, flagged as echo, empty or added
 * before start. The second fills exactly 96,000 samples and then builds the WAV.
 */
package com.sybezo.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CloudEnrollmentTest {
    /**
     * Because every sample shares one value, the level of a frame is that value, which makes the
     * level limit easy to find.
     */
    private static short[] frame(int value, int clipped) {
        short[] frame = new short[320];
        Arrays.fill(frame, (short) value);
        Arrays.fill(frame, 0, clipped, (short) 32767);
        return frame;
    }

    @Test
    public void quietClippedEchoAndUnstartedFramesAreRefused() {
        CloudEnrollment enrollment = new CloudEnrollment();
        enrollment.add(frame(1000, 0), false);
        assertEquals("not started", 0, enrollment.samples());
        enrollment.start();
        // 219 is refused and 220 below is accepted, so the level limit lies between them.
        enrollment.add(frame(219, 0), false);
        // 65 of 320 samples clipped is refused; 64, exactly 20%, is accepted below.
        enrollment.add(frame(1000, 65), false);
        enrollment.add(frame(1000, 0), true);
        enrollment.add(new short[0], false);
        assertEquals(0, enrollment.samples());
        enrollment.add(frame(220, 0), false);
        enrollment.add(frame(1000, 64), false);
        // Only the two accepted frames count: 2 * 320 = 640 samples.
        assertEquals(640, enrollment.samples());
        enrollment.clear();
        enrollment.add(frame(1000, 0), false);
        assertEquals("clear stops collecting", 0, enrollment.samples());
    }

    @Test
    public void collectsSixSecondsThenStops() {
        CloudEnrollment enrollment = new CloudEnrollment();
        enrollment.start();
        // 299 * 320 = 95,680 samples, 320 short of the 96,000 target, so the WAV is not ready yet.
        for (int i = 0; i < 299; i++) enrollment.add(frame(1000, 0), false);
        assertFalse(enrollment.ready());
        assertThrows(IllegalStateException.class, enrollment::wav);
        // A longer frame fills only what is missing; later frames are not taken.
        enrollment.add(Arrays.copyOf(frame(1000, 0), 500), false);
        enrollment.add(frame(1000, 0), false);
        assertTrue(enrollment.ready());
        assertEquals(96000, enrollment.samples());
        byte[] wav = enrollment.wav();
        // 44 header bytes plus 2 bytes per 16-bit sample: 44 + 192,000 = 192,044.
        assertEquals(44 + 96000 * 2, wav.length);
    }
}
