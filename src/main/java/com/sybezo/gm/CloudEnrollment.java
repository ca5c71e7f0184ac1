/*
 * Keeps voiced frames only after start, dropping quiet or heavily clipped frames and frames the
 * caller marks excluded, until 96 000 samples are held. wav then packages them as 16-bit mono PCM
 * WAV. Every method synchronizes on the instance.
 */
package com.sybezo.gm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 累积可用于声纹注册的 16 kHz 单声道语音；已达 6 秒即停止累积。
 */
public final class CloudEnrollment {
    private static final int TARGET = 96000;
    private final short[] audio = new short[TARGET];
    private boolean started;
    private int used;

    public synchronized void start() { started = true; }

    public synchronized void add(short[] frame, boolean excluded) {
        if (!started || excluded || used >= TARGET || frame.length == 0) return;
        double energy = 0; int clipped = 0;
        for (short sample : frame) {
            energy += (double) sample * sample;
            if (Math.abs(sample) > 32000) clipped++;
        }
        // A frame counts when its RMS is at least 220 and at most a fifth of its samples exceed
        // 32000 in magnitude; 320 samples allow up to 64 clipped.
        boolean usable = Math.sqrt(energy / frame.length) >= 220 && clipped <= frame.length / 5;
        if (!usable) return;
        // The last frame is cut to fit: with 95 900 used, a 320-sample frame adds 100.
        int count = Math.min(frame.length, TARGET - used);
        System.arraycopy(frame, 0, audio, used, count); used += count;
    }

    public synchronized int samples() { return used; }

    public synchronized boolean ready() { return used >= TARGET; }

    public synchronized byte[] wav() {
        if (!ready()) throw new IllegalStateException("请继续自然聊天");
        // A 44-byte header plus two bytes per sample; 96 000 samples give a 192 044-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(44 + used * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{}).putInt(36 + used * 2).put(new byte[]{})
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put(new byte[]{}).putInt(used * 2);
        for (int i = 0; i < used; i++) buffer.putShort(audio[i]);
        return buffer.array();
    }

    /**
     * Zeroes the samples and requires start again before new frames are kept.
     */
    public synchronized void clear() { Arrays.fill(audio, (short) 0); used = 0; started = false; }
}
