/*
 * Gathers hardware AVC and HEVC codec details for native callers: one method covers decoders and
 * the other covers encoders. Each method checks its own boolean in private SharedPreferences and
 * returns null if it is set; otherwise it sets the flag before collecting anything, so later calls
 * return null even if collection fails partway. The result maps short keys to the default codec
 * names found for a 720x1080 format, and to one string that lists each matching hardware codec
 * with its capabilities.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.dralelio.aio.keep.CalledByNative;

import java.util.HashMap;

@CalledByNative
public class MediaCodecDeviceInfo {

    /**
     * Returns null after the first call; otherwise returns the default AVC and HEVC decoder names,
     * either of which may be null when no decoder matches, plus the list string.
     */
    @CalledByNative
    private static HashMap<String, String> getDecoderDeviceInfo(Context context) {

        SharedPreferences share_preferences = context.getSharedPreferences("alivc_device_info", Context.MODE_PRIVATE);
        boolean dil = share_preferences.getBoolean("dil", false);
        if (dil) {
            return null;
        }
        // apply() writes asynchronously, and the flag is stored before any codec query, so an
        // exception below still leaves this method returning null from then on.
        share_preferences.edit().putBoolean("dil", true).apply();

        HashMap<String, String> info = new HashMap<>();

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // Width 720 and height 1080 form the probe format; findDecoderForFormat returns the name
        // of a decoder that handles it, or null.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1080);
        String avc_decoder_name_default = mediaCodecList.findDecoderForFormat(mediaFormat);
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 720, 1080);
        String hevc_decoder_name_default = mediaCodecList.findDecoderForFormat(mediaFormat);

        info.put("davcdn", avc_decoder_name_default);
        info.put("dhevcdn", hevc_decoder_name_default);

        StringBuilder decoderInfo = new StringBuilder();
        decoderInfo.append("[");
        // Walks the full static codec list and keeps only hardware decoders; isHardwareAccelerated
        // and getCanonicalName need API 29.
        int count = android.media.MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {

            MediaCodecInfo codecInfo = android.media.MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) continue;
            if (!codecInfo.isHardwareAccelerated()) continue;
            String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {

                // A codec that lists both types produces two entries, one per type; all other
                // types are skipped.
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)
                        && !type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    continue;
                }

                // Each entry is a brace-wrapped set of single-quoted key/value pairs ending in
                // "},", so one entry gives "[{...},]" and no matching codec gives "[]".
                decoderInfo.append("{");
                decoderInfo.append("'dmt':'").append(type).append("',");
                decoderInfo.append("'dn':'").append(codecInfo.getName()).append("',");
                decoderInfo.append("'dcn':'").append(codecInfo.getCanonicalName()).append("',");

                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                boolean isll = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                decoderInfo.append("'dcisll':'").append(isll).append("',");
                decoderInfo.append("'dcmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                // Values are appended through the toString of the capability objects, so ranges
                // and the default format appear in their library text form.
                decoderInfo.append("'dcdf':'").append(capabilities.getDefaultFormat()).append("',");
                // Not null here, because only AVC and HEVC, both video types, reach this point.
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                decoderInfo.append("'dvcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                decoderInfo.append("'dvcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                decoderInfo.append("'dvcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                decoderInfo.append("'dvcsh':'").append(videoCapabilities.getSupportedHeights()).append("'");

                decoderInfo.append("},");
            }
        }
        decoderInfo.append("]");

        info.put("ddil", decoderInfo.toString());

        return info;
    }

    /**
     * Uses the same once-only flag pattern as the decoder method but under a separate key, so each
     * method collects once, independently of the other.
     */
    @CalledByNative
    private static HashMap<String, String> getEncoderDeviceInfo(Context context) {

        SharedPreferences share_preferences = context.getSharedPreferences("alivc_device_info", Context.MODE_PRIVATE);
        boolean eil = share_preferences.getBoolean("eil", false);
        if (eil) {
            return null;
        }
        share_preferences.edit().putBoolean("eil", true).apply();


        StringBuilder encoderInfo = new StringBuilder();
        HashMap<String, String> info = new HashMap<>();
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1080);
        String avc_encoder_name_default = mediaCodecList.findEncoderForFormat(mediaFormat);
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 720, 1080);
        String hevc_encoder_name_default = mediaCodecList.findEncoderForFormat(mediaFormat);
        info.put("eavcdn", avc_encoder_name_default);
        info.put("ehevcdn", hevc_encoder_name_default);

        encoderInfo.append("[");
        int count = android.media.MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {

            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // The reverse filter of the decoder loop: only hardware encoders pass.
            if (!codecInfo.isEncoder()) continue;
            if (!codecInfo.isHardwareAccelerated()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {

                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)
                        && !type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    continue;
                }

                encoderInfo.append("{");
                encoderInfo.append("'emt':'").append(type).append("',");
                encoderInfo.append("'en':'").append(codecInfo.getName()).append("',");
                encoderInfo.append("'ecn':'").append(codecInfo.getCanonicalName()).append("',");

                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                boolean isll = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                encoderInfo.append("'ecill':'").append(isll).append("',");
                encoderInfo.append("'ecmsi':'").append(capabilities.getMaxSupportedInstances()).append("',");
                encoderInfo.append("'ecdf':'").append(capabilities.getDefaultFormat()).append("',");

                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                encoderInfo.append("'evcbr':'").append(videoCapabilities.getBitrateRange()).append("',");
                encoderInfo.append("'evcfr':'").append(videoCapabilities.getSupportedFrameRates()).append("',");
                encoderInfo.append("'evcsw':'").append(videoCapabilities.getSupportedWidths()).append("',");
                // Ends with a comma, unlike the matching decoder field, because encoder-only pairs
                // follow.
                encoderInfo.append("'evcsh':'").append(videoCapabilities.getSupportedHeights()).append("',");

                MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                encoderInfo.append("'eecqr':'").append(encoderCapabilities.getQualityRange()).append("',");
                encoderInfo.append("'eeccr':'").append(encoderCapabilities.getComplexityRange()).append("',");
                // BITRATE_MODE_CBR_FD exists only from API 31 (S), so on older devices this pair
                // is left out and each entry has one field fewer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    encoderInfo.append("'eecicbrf':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD)).append("',");
                }
                encoderInfo.append("'eecicq':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)).append("',");
                encoderInfo.append("'eecicbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)).append("',");
                // The last pair has no comma before the closing brace.
                encoderInfo.append("'eecivbr':'").append(encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)).append("'");

                encoderInfo.append("},");
            }
        }
        encoderInfo.append("]");
        info.put("edil", encoderInfo.toString());

        return info;
    }
}
