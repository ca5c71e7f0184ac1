/*
 * Wraps an Android MediaCodec audio decoder that takes compressed frames from a caller, decodes
 * them, and hands the PCM output to native code through one shared direct buffer. initDecoder must
 * run first: it configures and starts the codec and registers that buffer's address with native
 * code. decodeDataInputOutput then queues one frame, or an end-of-stream marker, and tries to pull
 * one output buffer. copyToReadBuffer splits each output buffer into chunks of at most 96 KB and
 * reports them to native code one at a time. flushCache and releaseDecoder reset or tear down the
 * codec.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

import org.webrtc.aoq.utils.AlivcLog;

public class MediaCodecAudioDecoder {
    private static String TAG = MediaCodecAudioDecoder.class.getSimpleName();
    /**
     * Number of consecutive INFO_TRY_AGAIN_LATER results tolerated on Meizu or Vivo devices before
     * the output is treated as ended.
     */
    private static int MAX_DECODER_RETRY_COUNT = 64;
    /**
     * Largest chunk handed to native code at once; larger decoded buffers are split into pieces of
     * this size.
     */
    private static int DECODE_READ_BUFFER_SIZE = 1024 * 96; // 96K

    private MediaCodec mediaCodec_;
    private ByteBuffer[] inputBuffers_;
    private ByteBuffer[] outputBuffers_;
    private int sampleRate_;
    private int channels_;
    private boolean inputStreamEnd_ = false;
    private boolean outputStreamEnd_ = false;

    /**
     * Direct so native code can read it by address; the address is registered in initDecoder and
     * every decoded chunk is written here.
     */
    private ByteBuffer decodeReadBuffer_;

    /**
     * Counts consecutive empty output dequeues and goes back to 0 whenever an output buffer
     * arrives.
     */
    private int retryCount_;
    private long nativeAudioCodec_;
    private Context context_ = null;

    private boolean isMeizu_ = false;
    private boolean isVivo_ = false;
    private boolean isMeizuMX4_ = false;

    public MediaCodecAudioDecoder() {
        context_ = ContextUtils.getApplicationContext();
        decodeReadBuffer_ = ByteBuffer.allocateDirect(DECODE_READ_BUFFER_SIZE);
        mediaCodec_ = null;
        sampleRate_ = 48000;
        channels_ = 2;
        retryCount_ = 0;
        nativeAudioCodec_ = 0;

        // Case-insensitive substring match on either brand or manufacturer, so one hit is enough
        // to set the flag.
        isMeizu_ = Build.BRAND.toLowerCase().contains("meizu") || Build.MANUFACTURER.toLowerCase().contains("meizu");
        isVivo_ = Build.BRAND.toLowerCase().contains("vivo") || Build.MANUFACTURER.toLowerCase().contains("vivo");

        isMeizuMX4_ = isMeizu_ && Build.MODEL.equals("MX4");
    }

    /**
     * Returns 0 on success, -6 if no codec was created, and -7 on any exception. A format cached
     * by the demuxer under mediaKey takes priority over one built from mime, rate and channels.
     */
    public int initDecoder(String mime, int sampleRate, int channels,int mediaKey) {
        try {
            retryCount_ = 0;
            decodeReadBuffer_.clear();
            AlivcLog.d(TAG, "Init Audio MediaCodec Decoder with mimeType:" + mime);
            MediaFormat mediaFormat = MediaCodecAudioDemuxer.getMediaFormat(mediaKey);
            if(mediaFormat == null){
                mediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, channels);
            }
            mediaCodec_ = MediaCodec.createDecoderByType(mime);
            if (mediaCodec_ == null) {
                AlivcLog.d(TAG, "Init Audio MediaCodec failed!!!");
                return -6;
            }
            // Cleared so a re-initialized decoder accepts input again; outputStreamEnd_ is cleared
            // in releaseDecoder instead.
            inputStreamEnd_ = false;
            // These are only starting values; checkAudioFormatChange replaces them with the
            // codec's real output format before data reaches native code.
            sampleRate_ = sampleRate;
            channels_ = channels;
            mediaCodec_.configure(mediaFormat, null, null, 0);
            mediaCodec_.start();
            nativeCacheDirectBufferAddress(decodeReadBuffer_, nativeAudioCodec_);
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -7;
    }

    /**
     * Exceptions from stop or release are logged, not thrown. The output end flag is still cleared
     * afterwards, so the next initDecoder starts with output open.
     */
    public void releaseDecoder() {
        try {
            if (mediaCodec_ != null) {
                mediaCodec_.stop();
                mediaCodec_.release();
                mediaCodec_ = null;
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "Failed to releaseDecoder file!");
            e.printStackTrace();
        }
        AlivcLog.d(TAG, "releaseDecoder!");
        outputStreamEnd_ = false;
    }

    /**
     * out_data carries the compressed input frame, and frameType is passed on as the
     * queueInputBuffer flags. Once end of stream has been queued and hasData is false, input is
     * skipped and each call only drains output. Returns -1 when the frame was not queued or on
     * error, otherwise the result of decodeDataOutput.
     */
    public int decodeDataInputOutput(byte[] out_data, long pts, int frameType, boolean hasData) {
        if (hasData || !inputStreamEnd_) {
            try {
                // 给指定Index的输入buffer装入数据
                // the input buffer of the decoder
                //immediately return
                final int bufferIndex = mediaCodec_.dequeueInputBuffer(0);
                if (bufferIndex >= 0) {
                    ByteBuffer buf = mediaCodec_.getInputBuffer(bufferIndex);

                    if (buf == null) {
                        AlivcLog.e(TAG, "Failed to get input buffer");
                        return -1;
                    }

                    // no data: signal end of stream to the decoder
                    if (!hasData) {
                        // A zero-length buffer with pts 0 carries the end-of-stream flag.
                        mediaCodec_.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputStreamEnd_ = true;
                        AlivcLog.e(TAG, "input buffer end");
                    } else {
                        buf.clear();
                        // A frame larger than the buffer's capacity makes put throw, which the
                        // catch turns into -1.
                        buf.put(out_data, 0, out_data.length);
                        mediaCodec_.queueInputBuffer(bufferIndex, 0, out_data.length, pts, frameType);
                        AlivcLog.e(TAG, "input buffer len=" + out_data.length + ", pts=" + pts + ", flag=" + frameType+", limit="+buf.limit());
                    }
                } else if (hasData) {
                    // No free input buffer: output is drained, and -1 tells the caller that this
                    // frame was not taken.
                    decodeDataOutput();
                    return -1;
                }

            } catch (Exception ex) {
                AlivcLog.e(TAG, "Failed to decode data!");
                ex.printStackTrace();
                return -1;
            }
        }
        return decodeDataOutput();
    }

    /**
     * Reused by every dequeueOutputBuffer call instead of allocating a new BufferInfo per frame.
     */
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Pulls at most one output buffer per call. Returns 0 when the call completes, even if no
     * buffer was ready. It also returns 0 for other negative codes, which fall through. Returns -1
     * once the output has ended or on an exception.
     */
    private int decodeDataOutput() {
        try {
            if (outputStreamEnd_) {
                return -1;
            }

            //immediately return
            int bufferIndex = mediaCodec_.dequeueOutputBuffer(info, 0);
            switch (bufferIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER: {
                    // on Meizu and Vivo devices, give up on output after too many retries
                    ++retryCount_;
                    // On these brands the 64th consecutive empty dequeue ends the output, and
                    // later calls return -1 until releaseDecoder clears the flag. Other devices
                    // keep counting without stopping.
                    if (retryCount_ >= MAX_DECODER_RETRY_COUNT && (isMeizu_ || isVivo_)) {
                        AlivcLog.e(TAG, "Failed to dequeueBuffer trycount=" + retryCount_ + " presentationTime=" + info.presentationTimeUs);
                        retryCount_ = 0;
                        outputStreamEnd_ = true;
                    }
                    break;
                }
                default:
                    break;
            }
            if (bufferIndex >= 0) {
                retryCount_ = 0;
                // The end-of-stream buffer is still copied below, because it may also hold decoded
                // samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputStreamEnd_ = true;
                    AlivcLog.e(TAG, "output buffer end");
                }
                ByteBuffer decodedBuffer = mediaCodec_.getOutputBuffer(bufferIndex);
                copyToReadBuffer(decodedBuffer, decodedBuffer.limit());
                // Released only after the copy is done, since the codec may reuse the buffer right
                // away; false means nothing is rendered.
                mediaCodec_.releaseOutputBuffer(bufferIndex, false);
            }
            return 0;
        } catch (Exception ex) {
            AlivcLog.e(TAG, "Failed to decode data!");
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the output format on every call and stores its rate and channel count, which are then
     * passed to native code. Returns false if reading the format fails.
     */
    private boolean checkAudioFormatChange() {
        boolean formatChanged = false;
        try {
            MediaFormat newFormat = null;
            newFormat = mediaCodec_.getOutputFormat();
            int newChannels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int newSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (sampleRate_ != newSampleRate || channels_ != newChannels) {
                formatChanged = true;
            }
            sampleRate_ = newSampleRate;
            channels_ = newChannels;
        } catch (Exception e) {
            AlivcLog.e(TAG, "Failed to get new audio format!");
        }
        return formatChanged;
    }

    /**
     * Example with info_size 204800: chunks of 98304, 98304 and 8192 bytes. Once a chunk is
     * capped, bResetPos stays true, so each later chunk is windowed by position and limit.
     */
    private void copyToReadBuffer(ByteBuffer inputBuffer, int info_size) {
        try {
            // 从输出缓冲器中将解码的数据拷贝到用户缓冲器中
            int offset = 0;
            int copysize = 0;
            // must not large than DECODE_READ_BUFFER_SIZE
            boolean bResetPos = false;
            checkAudioFormatChange();
            AlivcLog.e(TAG, "output buffer len="+info_size+", limit="+inputBuffer.limit());
            while (offset < info_size) {
                copysize = info_size - offset;
                if(copysize > DECODE_READ_BUFFER_SIZE) {
                    copysize = DECODE_READ_BUFFER_SIZE;
                    bResetPos = true;
                }
                if(bResetPos){
                    inputBuffer.position(offset);
                    inputBuffer.limit(offset + copysize);
                }
                // Each chunk overwrites the buffer from the start, so native code must consume it
                // inside nativeDataBufferIsReady before the next loop pass.
                decodeReadBuffer_.position(0);
                decodeReadBuffer_.put(inputBuffer);
                nativeDataBufferIsReady(copysize, sampleRate_, channels_, nativeAudioCodec_);
                offset += copysize;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Discards pending input and output in the codec; the stream-end flags and retry count are
     * left as they are.
     */
    public void flushCache() {
        AlivcLog.e(TAG, "flush decoder");
        try {
            if (mediaCodec_ != null) {
                mediaCodec_.flush();
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "failed to flush");
        }
    }


    /**
     * Both calls pass nativeAudioCodec_ so native code can tell which decoder instance is
     * reporting.
     */
    private native void nativeDataBufferIsReady(int size, int sampleRate, int channels, long nativeAudioCodec);

    private native void nativeCacheDirectBufferAddress(ByteBuffer buffer, long nativeAudioCodec);
}
