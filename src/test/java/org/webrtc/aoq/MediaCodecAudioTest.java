/*
 * Tests the Java sides of MediaCodecAudioDemuxer and MediaCodecAudioDecoder under Robolectric,
 * with their native methods replaced by shadows that record what they receive. The demuxer reads
 * packets from a file registered with ShadowMediaExtractor. Those packets go through a decoder
 * registered with ShadowMediaCodec, and the recorded PCM, piece sizes and init string are compared
 * with values computed from the input. The recording fields are static and shared by all tests, so
 * setUp clears them before each test.
 */
package org.webrtc.aoq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaCodecAudioTest.DemuxerNatives.class, MediaCodecAudioTest.DecoderNatives.class,
        MediaCodecAudioTest.Extractor.class})
public class MediaCodecAudioTest {
    /** Like the platform, takes unselectTrack() of a track that is not selected as a no-op. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        /**
         * selectedTrackIndex is a private field of ShadowMediaExtractor, read by reflection; any
         * other index returns without effect.
         */
        @Implementation @Override protected void unselectTrack(int index) {
            if (index == (int) ReflectionHelpers.getField(this, "selectedTrackIndex")) super.unselectTrack(index);
        }
    }

    /** Native sides: keep each packet and each decoded piece from the shared buffers. */
    @Implements(MediaCodecAudioDemuxer.class)
    public static class DemuxerNatives {
        static String init;
        static ByteBuffer buffer;
        static final List<byte[]> packets = new ArrayList<>();
        /**
         * Joins the arguments into one string so a test can compare them in a single assertion.
         */
        @Implementation protected void nativeDemuxerInit(String mime, int rate, int channels, long length, long h) { init = mime + " " + rate + " " + channels + " " + length; }
        @Implementation protected void nativeCacheDirectBufferAddress(ByteBuffer b, long h) { buffer = b; }
        /**
         * Packets flagged as end of stream are not recorded. Others are copied out at once, since
         * the next packet reuses the shared buffer.
         */
        @Implementation protected void nativeDataBufferIsReady(int len, long time, int flags, int eos, long h) { if (eos == 0) packets.add(copy(buffer, len)); }
    }

    @Implements(MediaCodecAudioDecoder.class)
    public static class DecoderNatives {
        static ByteBuffer buffer;
        static final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        static final List<Integer> sizes = new ArrayList<>();
        @Implementation protected void nativeCacheDirectBufferAddress(ByteBuffer b, long h) { buffer = b; }
        /**
         * Logs each piece's size so a test can check how decoded output was split.
         */
        @Implementation protected void nativeDataBufferIsReady(int size, int rate, int channels, long h) { sizes.add(size); pcm.writeBytes(copy(buffer, size)); }
    }

    // Reads len bytes from position 0 of a duplicate, leaving the shared buffer's own position and
    // limit unchanged.
    static byte[] copy(ByteBuffer b, int len) {
        byte[] out = new byte[len];
        b.duplicate().position(0).get(out);
        return out;
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // ContextUtils gets the application before any demuxer or decoder is created.
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        DemuxerNatives.packets.clear();
        DecoderNatives.pcm.reset();
        DecoderNatives.sizes.clear();
    }

    /** Feeds the packets, then end of stream, and drains the decoder. */
    private static void decode(MediaCodecAudioDecoder decoder, List<byte[]> packets) {
        for (byte[] packet : packets) {
            // Every packet must be accepted with a result of 0.
            assertEquals(0, decoder.decodeDataInputOutput(packet, 0, 0, true));
        }
        // Drains with empty input until the first nonzero result, for at most 100 rounds, so a
        // decoder that keeps returning 0 cannot hang the test.
        for (int i = 0; i < 100 && decoder.decodeDataInputOutput(new byte[0], 0, 0, false) == 0; i++) { }
    }

    @Test
    public void demuxesAndDecodesAFile() throws Exception {
        File file = tmp.newFile("tone.aac");
        byte[] data = new byte[1500];
        // The bytes follow multiples of 7, so a lost or misplaced byte changes the output.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(file.toPath(), data);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 93_750);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, Files.readAllBytes(file.toPath()));
        // A stand-in decoder that turns each byte into one 16-bit sample.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 8192, (in, out) -> {
            // Each input byte b becomes the sample bytes 0 then b. The expected PCM is therefore
            // twice as long, with the data at odd offsets.
            while (in.hasRemaining()) { byte b = in.get(); out.put((byte) 0).put(b); }
        }));

        MediaCodecAudioDemuxer demuxer = new MediaCodecAudioDemuxer();
        // The init string carries the mime type, rate, channel count and the KEY_DURATION value
        // 93750 set above.
        assertEquals(0, demuxer.initDemuxer(file.getPath(), 0, 7));
        assertEquals("audio/mp4a-latm 16000 1 93750", DemuxerNatives.init);
        // Reads packets until readNextPacket returns nonzero at the end of the data.
        while (demuxer.readNextPacket() == 0) { }
        MediaCodecAudioDecoder decoder = new MediaCodecAudioDecoder();
        assertEquals(0, decoder.initDecoder("audio/mp4a-latm", 16000, 1, 7));
        decode(decoder, DemuxerNatives.packets);
        decoder.releaseDecoder();
        demuxer.releaseDemuxer();
        // After release, nothing is registered under 7, the number passed to initDemuxer.
        assertNull(MediaCodecAudioDemuxer.getMediaFormat(7));

        byte[] expected = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) expected[2 * i + 1] = data[i];
        assertArrayEquals(expected, DecoderNatives.pcm.toByteArray());
        // A file with no registered track fails init with -6.
        assertEquals(-6, new MediaCodecAudioDemuxer().initDemuxer(tmp.newFile("empty.aac").getPath(), 0, 8));
    }

    @Test
    public void decodedOutputIsHandedOnIn96KiBPieces() {
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(16, 200_000, (in, out) -> {
            if (!in.hasRemaining()) return;
            // Consumes the whole input, then fills the output to 200000 bytes with positions mod
            // 251.
            in.position(in.limit());
            while (out.position() < 200_000) out.put((byte) (out.position() % 251));
        }));
        MediaCodecAudioDecoder decoder = new MediaCodecAudioDecoder();
        assertEquals(0, decoder.initDecoder("audio/x-test", 16000, 1, 0));
        decode(decoder, List.of(new byte[] {1}));
        // The 200000 bytes are handed on as 98304 (96 KiB), 98304, then 3392, since 200000 − 2 ×
        // 98304 = 3392.
        assertEquals(List.of(98304, 98304, 3392), DecoderNatives.sizes);
        // The last byte equals 199999 mod 251, so the final piece landed in order.
        assertEquals((byte) (199_999 % 251), DecoderNatives.pcm.toByteArray()[199_999]);
    }

    @Test
    public void aFrameThatFindsNoFreeInputBufferIsReported() {
        ShadowMediaCodec.addDecoder("audio/x-busy", new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> out.put(in)));
        MediaCodecAudioDecoder decoder = new MediaCodecAudioDecoder();
        assertEquals(0, decoder.initDecoder("audio/x-busy", 16000, 1, 0));
        // Every input buffer is taken, as while the codec is busy.
        MediaCodec codec = ReflectionHelpers.getField(decoder, "mediaCodec_");
        // Dequeuing without queueing takes every input buffer, so the next frame finds none and
        // the decoder returns -1.
        while (codec.dequeueInputBuffer(0) >= 0) { }
        assertEquals(-1, decoder.decodeDataInputOutput(new byte[] {1}, 0, 0, true));
    }
}
