/*
 * Opens an audio source with MediaExtractor and hands its compressed samples, one at a time, to a
 * native demuxer through a shared direct buffer. initDemuxer must run first. It chooses how to
 * open the source from the name's prefix and selects the first audio track. It then records that
 * track's format in a process-wide map under the caller's key and passes the format and the buffer
 * to native code. After that, readNextPacket fills the buffer and signals native code once per
 * sample or at end of stream, rewindDemuxer and setFilePosition move the read point, and
 * releaseDemuxer frees the extractor and drops the map entry.
 */
package org.webrtc.aoq;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.webrtc.aoq.utils.AlivcLog;

public class MediaCodecAudioDemuxer{

    private Context context_ = null;
    private static String TAG = "MediaCodecAudioDemuxer";

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, for the HTTP probe
     * in initDemuxer.
     */
    private static int HTTP_REQUEST_TIMEOUT = 6000;
    private static int DEMUXER_READ_BUFFER_SIZE = 96 * 1024;


    /**
     * Static, so every demuxer in the process shares these entries; a repeated key overwrites the
     * earlier format, and an entry stays until delMediaFormat removes it.
     */
    public static HashMap<Integer, MediaFormat> mediaFormatMap = new HashMap<>();

    public static void addMediaFormat(int key,MediaFormat mediaFormat) {
        AlivcLog.d(TAG,"add media format key" + key);
        mediaFormatMap.put(key,mediaFormat);
    }

    public static void delMediaFormat(int key) {
        AlivcLog.d(TAG,"remove media format key" + key);
        mediaFormatMap.remove(key);
    }

    /**
     * Returns null when no format is mapped for the key.
     */
    public static MediaFormat getMediaFormat(int key){
        return mediaFormatMap.get(key);
    }


    private String     curMimeType;
    private boolean    inputStreamEnd_      = false;

    /**
     * Direct so that native code can cache its address once in initDemuxer and read samples in
     * place; 96 * 1024 = 98304 bytes is the room each readSampleData call gets, and every sample
     * reuses it.
     */
    private ByteBuffer demuxerReadBuffer_   = ByteBuffer.allocateDirect(DEMUXER_READ_BUFFER_SIZE);

    private MediaExtractor  extractor_           = null;
    private MediaFormat     trackFormat_         = null;

    private int  sampleRate_    = 48000;
    private int  channels_      = 2;
    private long fileLength_    = 0;

    /**
     * Passed unchanged as the last argument of every native call.
     */
    private long  nativeAudioDemuxer_ = 0;

    private boolean isMeizu_           = false;
    private boolean isVivo_            = false;
    private boolean isMeizuMX4_        = false;


    /**
     * Brand and manufacturer are compared lower-cased; of these flags, only the combined model
     * flag affects behaviour, in initDemuxer.
     */
    public MediaCodecAudioDemuxer(){

        context_ = ContextUtils.getApplicationContext();
        isMeizu_       = Build.BRAND.toLowerCase().contains("meizu") || Build.MANUFACTURER.toLowerCase().contains("meizu");
        isVivo_        = Build.BRAND.toLowerCase().contains("vivo") || Build.MANUFACTURER.toLowerCase().contains("vivo");
        isMeizuMX4_    = isMeizu_ && Build.MODEL.equals("MX4");
    }

    private native void nativeDemuxerInit(String mimetype,int sampleRate,int channels,long fileLength,long nativeDeamux);
    private native void nativeCacheDirectBufferAddress(ByteBuffer directBuf,long nativeDeamux);
    private native void nativeDataBufferIsReady(int len,long sampleTime,int sampleFlags,int eos,long nativeDeamux);

    /**
     * Key this instance registered its track format under; releaseDemuxer removes the entry only
     * when the key is non-zero.
     */
    private int mediaKey;
    /**
     * Returns 0 on success or a negative code: -1 no context, -2 an asset or content descriptor
     * failed to open, -3 an HTTP status other than 200, 301 or 302, -4 an HTTP timeout, -5 another
     * HTTP I/O error, -6 no audio track, -7 any other exception, -8 the rejected device-model and
     * .mp3 pair, -9 no descriptor from the content resolver. start_pos is in microseconds and is
     * applied only when positive.
     */
    public int initDemuxer(String fileName,long start_pos,int key){

        try
        {
            demuxerReadBuffer_.clear();
            AlivcLog.d(TAG,"open Audio File name:" + fileName);
            boolean isHttpFile     = fileName.toLowerCase().startsWith("http");
            boolean isMP3File      = fileName.endsWith(".mp3") || fileName.endsWith(".MP3");
            String assets_prefix   =   "/assets/";
            String assets_prefix2  =   "file:///android_asset/";
            boolean isAssetsFile   = fileName.startsWith(assets_prefix);
            boolean isAssetFile2   = fileName.startsWith(assets_prefix2);
            boolean isUri          = fileName.startsWith("content://");

            // Created before the checks below, so even an early return leaves an extractor in
            // extractor_ for releaseDemuxer to free.
            extractor_ = new MediaExtractor();

            if(isMeizuMX4_ && isMP3File)
            {
                AlivcLog.e(TAG," Meizu mx4 does not support mp3 hw decoder:" + fileName);
                return -8;
            }

            if (isAssetsFile)
            {
                if(context_ == null) return -1;

                // "/assets/music/a.aac" opens asset "music/a.aac". The extractor does not need
                // the caller's descriptor once setDataSource returns, so it is closed either way.
                try(AssetFileDescriptor assetfd = context_.getAssets().openFd(fileName.substring(assets_prefix.length())))
                {
                    extractor_.setDataSource(assetfd.getFileDescriptor(),assetfd.getStartOffset(),assetfd.getLength());

                }catch(IOException e){

                    AlivcLog.e(TAG, "Failed to open assert File:" + fileName);
                    return -2;
                }

            }else if (isAssetFile2){

                if(context_ == null) return -1;

                try(AssetFileDescriptor assetfd = context_.getAssets().openFd(fileName.substring(assets_prefix2.length())))
                {
                    extractor_.setDataSource(assetfd.getFileDescriptor(),assetfd.getStartOffset(),assetfd.getLength());

                }catch(IOException e){

                    AlivcLog.e(TAG, "Failed to open assert2 File:" + fileName);
                    return -2;
                }

            }else if( isHttpFile ){

                // Probe the URL before handing it to the extractor
                try{
                    // This is a static setting, so it applies to every HttpURLConnection in the
                    // process, not only this probe.
                    HttpURLConnection.setFollowRedirects(true);
                    URL urlObj = new URL(fileName);
                    HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                    con.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
                    con.setReadTimeout(HTTP_REQUEST_TIMEOUT);

                    con.connect();
                    int responseCode = con.getResponseCode();
                    // The probe connection is closed at once, and the extractor opens the URL
                    // again itself below; the probe only checks reachability and status.
                    con.disconnect();
                    boolean isRedirect =  ((responseCode == 301) || (responseCode == 302));

                    if ((responseCode != HttpURLConnection.HTTP_OK) && (!isRedirect)){
                        AlivcLog.e(TAG, "Failed to Connect URL: " + fileName + ", responseCode: " + responseCode);
                        return -3;
                    }

                    extractor_.setDataSource(fileName);

                }catch(SocketTimeoutException e){
                    AlivcLog.e(TAG,"Failed to Connect URL:" + fileName + " timeout!");
                    return -4;
                }catch(IOException e){
                    AlivcLog.e(TAG, "Failed to Connect URL:" + fileName + " exception!");
                    e.printStackTrace();
                    return -5;
                }

            }else if( isUri ){

                if(context_ == null) return -1;
                Uri parse = Uri.parse(fileName);
                try (ParcelFileDescriptor fileDescriptor = context_.getContentResolver().openFileDescriptor(parse, "r")) {

                    if(fileDescriptor == null){
                        return -9;
                    }

                    extractor_.setDataSource(fileDescriptor.getFileDescriptor());
                } catch (IOException e) {
                    AlivcLog.e(TAG, "Failed to open storage File:" + fileName);
                    return -2;
                }


            }else{
                extractor_.setDataSource(fileName);
            }


            final int nTrackCount  = extractor_.getTrackCount();

            // Every track is deselected first, so that only the audio track chosen below delivers
            // samples to readSampleData.
            for (int i = 0;i<nTrackCount;++i) {
                extractor_.unselectTrack(i);
            }


            // Select the first audio track
            for (int i=0; i<nTrackCount; ++i) {
                trackFormat_              = extractor_.getTrackFormat(i);
                String mimeType           = trackFormat_.getString(MediaFormat.KEY_MIME);

                // The first track whose MIME contains "audio/" wins, and later audio tracks are
                // ignored; the break keeps trackFormat_ on the chosen track.
                if(mimeType.contains("audio/")){
                    extractor_.selectTrack(i);
                    curMimeType = mimeType;
                    mediaKey=key;
                    addMediaFormat(mediaKey,trackFormat_);
                    break;
                }
            }

            if(curMimeType == null){
                return ( -6 );
            }


            if (start_pos > 0 ) {
                extractor_.seekTo(start_pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            // getInteger and getLong throw when a key is absent, which the outer catch turns into
            // -7; durationUs is in microseconds and goes to native code as the file length.
            sampleRate_     = trackFormat_.getInteger(MediaFormat.KEY_SAMPLE_RATE) ;
            channels_       = trackFormat_.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ;
            fileLength_     = trackFormat_.getLong("durationUs");

            nativeDemuxerInit(curMimeType,sampleRate_,channels_,fileLength_,nativeAudioDemuxer_);
            nativeCacheDirectBufferAddress(demuxerReadBuffer_,nativeAudioDemuxer_);

        }
        catch (Exception e) {
            AlivcLog.e(TAG,"Failed to open file:" + fileName);
            e.printStackTrace();
            return ( -7 );
        }

        AlivcLog.d(TAG,"open Audio File name:" + fileName +" succ!");
        return ( 0 );
    }


    /**
     * Seeks to the first sync sample at or after time 0 and clears the end flag; if the seek
     * throws, the failure is only logged and the flag is still cleared.
     */
    public void rewindDemuxer(){

        try {
            extractor_.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        } catch (Exception e) {
            AlivcLog.e(TAG,"Failed to rewind file!");
        }


        inputStreamEnd_ = false;
    }

    public void releaseDemuxer(){

        try {
            // Removes this instance's map entry before freeing the extractor; setting extractor_
            // to null makes a second call skip the release.
            if (mediaKey != 0){
                delMediaFormat(mediaKey);
            }
            if ( extractor_ != null) {
                extractor_.release();
                extractor_ = null;
            }

        } catch (Exception e) {
            AlivcLog.e(TAG,"Failed to releaseDecoder file!");
            e.printStackTrace();
        }


        AlivcLog.d(TAG,"releaseDecoder!");
        inputStreamEnd_ = false;
    }

    /**
     * Starts true and becomes false if any decoder name contains a hard-coded substring or if
     * listing codecs throws; encoders are skipped, and the result depends only on decoder names,
     * not on the types they list.
     */
    public static boolean isAACSupported(){

        boolean isAACSupported = true;
        try
        {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo [] codecs = list.getCodecInfos();

            for(MediaCodecInfo codec: codecs){

                if (codec.isEncoder()) continue;
                if( codec.getName().toLowerCase().contains("nvidia") ){
                    isAACSupported = false;
                    break;
                }

            }

        }catch(Exception e){
            AlivcLog.e(TAG,"Failed to get aac decoder");
            e.printStackTrace();
            isAACSupported = false;
        }
        return isAACSupported;
    }



    /**
     * Presentation time in microseconds of the current sample, or -1 once no sample is left; needs
     * a prior successful initDemuxer.
     */
    public long getFilePosition(){

        return extractor_.getSampleTime();
    }

    public void setFilePosition(long pos){

        // Lands on the sync sample closest to pos (in microseconds), so the next packet may start
        // before or after pos.
        extractor_.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Example: a 417-byte sample at 23219 us sends (417, 23219, flags, 0) to native code and
     * returns 0; at the end, readSampleData gives -1, so native code gets (0, 0, 0, 1) and the
     * method returns -1.
     */
    public int readNextPacket(){

        demuxerReadBuffer_.position(0);
        int sampleSize  = extractor_.readSampleData(demuxerReadBuffer_, 0);

        if(sampleSize <= 0){
            inputStreamEnd_ = true;
            nativeDataBufferIsReady(0,0,0,1,nativeAudioDemuxer_);
            return ( -1 );
        }

        // Time and flags are read before advance() because they describe the sample just copied;
        // after advance() they would describe the next sample.
        long sampleTime = extractor_.getSampleTime();
        int flag = extractor_.getSampleFlags();
        nativeDataBufferIsReady(sampleSize,sampleTime,flag,0,nativeAudioDemuxer_);
        extractor_.advance();
        return ( 0 );

    }
}
