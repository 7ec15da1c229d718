package com.selmetra.cubasisle3;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * @brief 
 * 
 * The calling thread blocks until encoding is over. 
 * Assign this task to a different thread than the UI thread.
 */
public class AudioEncoder
{
    //
    // Constants
    //

    private static final String 	LOG_TAG                         = "CB3.AudioEncoder";
    /**
     * This MIME type only selects the encoder. The output format itself is declared with
     * MIMETYPE_AUDIO_AAC.
     */
    private static final String     COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
    private static final int        CODEC_TIMEOUT_IN_MS             = 5000;
    private static final int        BUFFER_SIZE                     = 48000;

    //
    // Private static Methods
    //

    /**
    * @brief      Sends progress status of the encoding operation to the UI
    *
    * @param[in] progress     The progress
    */
    private static native void updateProgress(float progress);

    /**
    * @brief      Converts a wave file to a compressed audio file.
    *
    * @param[in] inputAudioPath       Path to the wave audio file to be converted
    * @param[in] outputAudioPath       Path to the compressed audio output file to be created
    * @param[in] targetSampleRate      Not used: the samples are not resampled, so the file keeps the wave file's sample rate
    * @param[in] targetBitRate         The desired bit rate to encode the file with
    */
    static boolean convertAudiofile(String inputAudioPath, String outputAudioPath, final int targetSampleRate, final int targetBitRate)
    {

        Log.d(LOG_TAG, String.format("AudioEncoder.convertAudiofile(%s, %s, %d, %d)",
                inputAudioPath, outputAudioPath, targetSampleRate, targetBitRate));

        boolean success = false;
        // Declared outside the try so the finally block can close and release them.
        FileInputStream inputStream = null;
        MediaExtractor 	extractor		= null;
        MediaCodec 		codec			= null;
        MediaMuxer 		muxer			= null;

        try
        {
            File inputFile = new File(inputAudioPath);
            inputStream = new FileInputStream(inputFile);

            // Setup the extractor
            extractor = new MediaExtractor();
            // The extractor reads through this stream's file descriptor, so the stream stays open
            // until the finally block.
            extractor.setDataSource(inputStream.getFD());

            // Extract input stream format for sample rate
            MediaFormat inputFormat = extractor.getTrackFormat(0);

            // Setup the encoder
            codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            // The channel count and sample rate are carried over from the input, whose samples are
            // fed to the encoder as they are.
            int numChannels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // Setup the muxer
            muxer = new MediaMuxer(outputAudioPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            //Setup the output format
            MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);
            // Requests the AAC Low Complexity profile.
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitRate);
            // Requests input buffers of 16384 bytes, and each readSampleData call fills at most
            // one buffer.
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            // Start encoding
            Callback callback = new Callback(inputAudioPath, outputAudioPath, extractor, inputStream, muxer, sampleRate);
            // The callback is set before configure so that the codec runs in asynchronous mode.
            codec.setCallback(callback);
            // The track must be selected before start so that readSampleData returns samples of
            // track 0.
            extractor.selectTrack(0);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Blocks until the encoder emits its end of stream buffer or reports an error.
            success = callback.waitUntilDone();
            codec.stop();

            // The muxer is stopped only after the codec. An exception here is caught below and
            // fails the conversion.
            muxer.stop();
        } 
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("I/O Error decoding file '%s'", inputAudioPath), e);
            success = false;
        } 
        catch (Throwable t)
        {
            // Other errors end the conversion with the current result
        }
        finally
        {
            // This runs on every exit. A close failure turns any result, even success, into false,
            // and progress 1.0 is still reported.
            try
            {
                if (codec != null)
                    codec.release();
                if (extractor != null)
                    extractor.release();
                if (muxer != null)
                    muxer.release();
            }
            catch (IllegalStateException e)
            {
                // Where the muxer's stop failed, its release may stop it again and fail the same way.
                Log.e(LOG_TAG, String.format("Releasing the muxer of '%s' failed", outputAudioPath), e);
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } 
                catch (IOException e)
                {
                    Log.e(LOG_TAG, String.format("Closing file '%s' failed", outputAudioPath), e);
                    return false;
                }
            }
            updateProgress(1.0f);
        }

        Log.d(LOG_TAG, String.format("Encoding finished: '%b'", success));
        return success;
    }

    //
    // Encoder Callback
    //

   /**
    * @brief Drives the *android.media.MediaCodec* encoding.
    *
    *      The *onInputBufferAvailable* function is called when the media codec
    *      is ready to process new input and feeds it the next sample of the
    *      extractor. The *onOutputBufferAvailable* function hands the encoded
    *      audio data to the muxer. Once the last audio frame has been written,
    *      the callback sets the object to done.
    *
    */
    private static class Callback extends MediaCodec.Callback
    {
        /**
         * Set when the first output format arrives. Every writeSampleData call uses it.
         */
        private int 					audioTrackIndex			= 0;
        private double 				    sampleRate 				= 0;
        private double 			        presentationTimeUs 		= 0;
        private long 					bytesRead 				= 0;
        private long 					bytesEncoded          	= 0;
        private byte[] 				fileBuffer 				= new byte[BUFFER_SIZE];
        private boolean 			    success 				= true;
        private volatile boolean 		done                    = false;
        private String					sourcePath;
        private String 			        targetPath;
        private InputStream 			inputStream;
        private MediaMuxer 			    muxer;
        MediaExtractor 			        extractor;
        private float 					fileSize;

        public Callback(String inputAudioPath, String outputAudioPath, MediaExtractor extractor, InputStream inputStream, MediaMuxer muxer, double sampleRate)
        {
            sourcePath = inputAudioPath;
            targetPath = outputAudioPath;

            this.inputStream = inputStream;
            this.muxer = muxer;

            this.sampleRate = sampleRate;
            this.extractor = extractor;

            fileSize = new File(sourcePath).length();
        }

        /**
         * @brief Called when the input buffer is available.
         * @param codec used MediaCodec
         * @param inputBufferId index of the input buffer to fill
         */
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int inputBufferId)
        {
            ByteBuffer 	inputBuffer 	= codec.getInputBuffer(inputBufferId);
            // Resets position and limit so the extractor fills the buffer from offset 0 up to its
            // full capacity.
            inputBuffer.clear();
            int 		sampleSize 		= extractor.readSampleData(inputBuffer, 0);
            long 		presentationTimeUs;
            boolean 	sawEOS 			= false;

            // A negative size means the input is exhausted. An empty end of stream buffer makes
            // the encoder flush its remaining output.
            if (sampleSize < 0)
            {
                sampleSize = 0;
                presentationTimeUs = 0;
                sawEOS = true;
            }
            else
            {
                presentationTimeUs = extractor.getSampleTime();
                bytesRead += sampleSize;
            }

            if (!sawEOS)
                extractor.advance();

            codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, sawEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            // fileSize includes the WAV header, so this value stays below 1.0 until the final
            // update.
            updateProgress(bytesRead / fileSize);
        }


        /**
        * @brief Called when the encoded audio is available. This function
        * writes the encoded audio data to the muxer, skipping codec config data.
        * @param codec used MediaCodec
        * @param outputBufferId index of the output buffer
        * @param info basic output information
        */
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info)
        {
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
            // The end of stream flag signals that the codec has finished encoding.
            boolean sawEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

            try
            {
                // Buffers flagged as codec config are not written, because addTrack already
                // received the output format. A flagged buffer of size 0 still goes to the muxer.
                if (success && ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || info.size == 0))
                {
                    int bytesToWrite = outputBuffer.remaining();
                    muxer.writeSampleData(audioTrackIndex, outputBuffer, info);
                    bytesEncoded += bytesToWrite;
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, String.format("I/O Error encoding file '%s'", sourcePath), e);
                success = false;
            }

            // Released on every call, even after a failure, so the codec gets its buffer back.
            codec.releaseOutputBuffer(outputBufferId, false);

            if (sawEOS)
            {
                done = true;
                synchronized (this)
                {
                    notifyAll();
                }
            }
        }

        /**
         * @brief Called when the output format changes. The first format
         * adds the track to the muxer and starts it.
         * @param codec used MediaCodec
         * @param format the format the encoder uses
         */
        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
        {
            // Nothing has been written yet, so the track is added and the muxer started here. Both
            // must happen before the first writeSampleData.
            if (bytesEncoded == 0)
            {
                audioTrackIndex = muxer.addTrack(format);
                muxer.start();
            }
            else
            {
                // Cheap way to bail out, we're generating a single
                // file from a single audio stream
                Log.d(LOG_TAG, String.format("Output format changed while decoding '%s'", sourcePath));
                success = false;
            }
        }

        /**
         * @brief Called when the encoder runs into an error. Set the object to done
         * @param codec used MediaCodec
         * @param e the codec error
         */
        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e)
        {
            // Marks the conversion failed and wakes the waiting thread at once.
            Log.e(LOG_TAG, String.format("Error decoding file '%s'", sourcePath), e);
            success = false;
            done = true;
            synchronized (this)
            {
                notifyAll();
            }
        }

        public boolean isSuccess()
        {
            return success;
        }

        public long getBytesEncoded()
        {
            return bytesEncoded;
        }

        public boolean waitUntilDone()
        {
            synchronized (this)
            {
                // Loops so that spurious wakeups and swallowed interrupts resume waiting until
                // done is set.
                while (!done)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            return success;
        }
    }
}
