package com.selmetra.cubasisle3;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** 
 * @brief 
 * 
 * The AudioDecoder decodes common audio file formats (e.g. AAC, MP3, ...) 
 * to wav files. 
 * 
 * Usage
 * 	Call static AudioDecoder::convertAudiofile with a valid path to an 
 * 	existing compressed audio file. Also specify a path for the wav file
 * 	to be created. File extensions are ignored.
 * 
 */
public class AudioDecoder
{
	//
	// Constants
	//

	private static final String LOG_TAG = "CB3.AudioDecoder";

	// WAVE file format constants
    private static final int 	WAV_HEADER_LENGTH 	= 44;
	
	//
	// Private static Methods
	//

	/**
	 * @brief      Sends progress status of the decoding operation to the UI
	 * 
	 * @param[in] progress     The progress
	 */
    private static native void updateProgress(float progress);

	/**
	 * @brief      Writes wave file header for the clip
	 *
	 * @param      output            RandomAccessFile of the wav file to be
	 *                               written
	 * @param[in] bytesDecoded      The length of the audio data
	 * @param[in] dataChunkLength   The RIFF chunk length
	 * @param[in] sampleRate        The sample rate
	 * @param[in] numChannels       The number channels
	 * @param[in] numBits           The number bits
	 *
	 * @throws     IOException       Thrown if stream couldn't be written
	 */
	private static void writeWaveFileHeader(DataOutput output, long bytesDecoded, long dataChunkLength, long sampleRate, int numChannels, int numBits) throws IOException
	{
		// Example: 16 bits, 44100 Hz and 2 channels give a byte rate of 16 * 44100 * 2 / 8 =
		// 176400 bytes per second and a block align of 4.
		long byteRate = (numBits * sampleRate * numChannels) / 8;

		// The header is exactly WAV_HEADER_LENGTH (44) bytes, and all multi-byte fields are little
		// endian. Only the low 32 bits of each length are stored. Block align and bits per sample
		// each fill a single byte.
		byte[] header = new byte[] {
			'R', 'I', 'F', 'F',
			(byte) (dataChunkLength & 0xff),
			(byte) ((dataChunkLength >> 8) & 0xff),
			(byte) ((dataChunkLength >> 16) & 0xff),
			(byte) ((dataChunkLength >> 24) & 0xff),
			'W', 'A', 'V', 'E',
			'f', 'm', 't', ' ',
			16, 0, 0, 0, // Sub-chunk size
			1, 0, // Audio format (PCM)
			(byte) (numChannels & 0xff),
			(byte) ((numChannels >> 8) & 0xff),
			(byte) (sampleRate & 0xff),
			(byte) ((sampleRate >> 8) & 0xff),
			(byte) ((sampleRate >> 16) & 0xff),
			(byte) ((sampleRate >> 24) & 0xff), 
			(byte) (byteRate & 0xff),
			(byte) ((byteRate >> 8) & 0xff),
			(byte) ((byteRate >> 16) & 0xff),
			(byte) ((byteRate >> 24) & 0xff),
			(byte) (numBits * numChannels / 8),	// Block align
			0,
			(byte) numBits,	// Bits per sample
			0,
			'd', 'a', 't', 'a', // Sub-chunk 2 ID
			(byte) (bytesDecoded & 0xff),	// Sub-chunk 2 length
			(byte) ((bytesDecoded >> 8) & 0xff),
			(byte) ((bytesDecoded >> 16) & 0xff),
			(byte) ((bytesDecoded >> 24) & 0xff)
		};

		// Writes at the current file position. The caller seeks to 0 before rewriting the header.
		output.write(header, 0, header.length);
	}

	/**
	 * @brief      Converts a compressed audio file to a 16 bit wav file with the
	 *             sample rate and channel count of the source.
	 *
	 * @param[in] inputAudioPath       Path to the compressed audio file to be converted
	 * @param[in] outputAudioPath       Path to the wave file to be created
	 * @param[in] projectSampleRate     Not used
	 * @param[in] numBits               Not used
	 */
	static boolean convertAudiofile(String inputAudioPath, String outputAudioPath, final int projectSampleRate, final short numBits)
	{
		// Declared outside the try so the finally block can close and release them.
		RandomAccessFile audioFile = null;
		MediaExtractor 	extractor		= null;
		MediaCodec 		codec 			= null;
	
		try
		{
			MediaFormat 	format 			= null;
			int 			numChannels 	= 0;
			int 			sampleRate 		= 0;

			try
			{
				extractor = new MediaExtractor();
				extractor.setDataSource(inputAudioPath);

				// Only track 0 is decoded, and any other tracks are ignored.
				format = extractor.getTrackFormat(0);
				// A failure here, including a missing channel count or sample rate key, returns
				// false before any output file is created.
				codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
				numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, String.format("I/O Error decoding file '%s'", inputAudioPath), e);
				return false;
			}
		
			try
			{
				// Mode "rw" creates the file if it is absent. An existing file is cut to nothing.
				audioFile = new RandomAccessFile(outputAudioPath, "rw");
				audioFile.setLength(0);
				// The final file size and length of the audio data will be filled in
				// once decoding is done, as the codec might generate a different number
				// of bytes than the source file.
				writeWaveFileHeader(audioFile, 0, 0, sampleRate, numChannels, 16);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, String.format("Creating output file '%s' failed", outputAudioPath), e);
				return false;
			}
			
			// The callback is set before configure so that the codec runs in asynchronous mode and
			// drives the callbacks itself.
			Callback callback = new Callback(inputAudioPath, outputAudioPath, extractor, audioFile);
			codec.setCallback(callback);
			
			// The track must be selected before start so that readSampleData returns samples of
			// track 0.
			extractor.selectTrack(0);
			codec.configure(format, null, null, 0);
			codec.start();
			
			// Blocks the calling thread until the codec delivers its end of stream buffer or
			// reports an error.
			boolean success = callback.waitUntilDone();
			
			codec.stop();

			if (success)
			{
				// A length mismatch is only logged. The header is still written from the counted
				// bytes.
				long fileLength = audioFile.getChannel().size();
				long bytesDecoded = callback.getBytesDecoded();
				if (fileLength != WAV_HEADER_LENGTH + bytesDecoded)
					Log.d(LOG_TAG, String.format("Invalid file length %d bytes, should be %d", fileLength, bytesDecoded));
				audioFile.seek(0);
				// The RIFF size excludes its own 8-byte id and size fields. Example: 1000 decoded
				// bytes give a data length of 1000 and a RIFF size of 1000 + 44 - 8 = 1036.
				writeWaveFileHeader(audioFile, bytesDecoded, bytesDecoded + WAV_HEADER_LENGTH - 8, sampleRate, numChannels, 16);
			}
		
			// On failure, the zero-length placeholder header stays in the written file.
			return success;
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, String.format("I/O Error decoding file '%s'", inputAudioPath), e);
		}
		finally
		{
			// This runs on every exit, including the early returns above. A close failure turns
			// any result, even success, into false.
			if (codec != null)
				codec.release();
			if (extractor != null)
				extractor.release();
			if (audioFile != null)
			{
				try
				{
					audioFile.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, String.format("Closing file '%s' failed", outputAudioPath), e);
					return false;
				}
			}
			// The UI always receives a final progress of 1.0, whether the conversion succeeded or
			// not.
			updateProgress(1.0f);
		}
		
		// Reached only when an exception escaped the main block.
		return false;
	}

	//
	// Decoder Callback
	//

   /**
    * @brief Drives the *android.media.MediaCodec* decoding.
    * 		
    * 		The *onInputBufferAvailable* function is called when the media codec 
    * 		is ready to process new input and feeds it the next sample of the 
    * 		extractor. The *onOutputBufferAvailable* function writes the decoded 
    * 		audio data to the wav file. Once the last audio frame has been 
    * 		written, the callback sets the object to done.
    *      
    */
	private static class Callback extends MediaCodec.Callback 
	{
		/**
		 * bytesRead counts compressed bytes fed to the codec, for progress only. bytesDecoded
		 * counts PCM bytes written after the header.
		 */
		private long 					bytesRead 				= 0;
		private long 					bytesDecoded 			= 0;
		private byte[] 					fileBuffer 				= new byte[4096];
		private boolean 				success 				= true;
		/**
		 * done is set on the codec callback thread and read by the thread blocked in
		 * waitUntilDone.
		 */
		private volatile boolean 		done 					= false;
		private String					sourcePath;
		private String 					targetPath;
		private MediaExtractor 			extractor;
		private RandomAccessFile 		wavFile;
		private float 					fileSize;

		public Callback(String inputAudioPath, String outputAudioPath, MediaExtractor extractor, RandomAccessFile audioFile)
		{
			sourcePath = inputAudioPath;
			targetPath = outputAudioPath;
			
			this.extractor = extractor;
			wavFile = audioFile;
			
			// File.length is 0 for a missing file, and the progress division then yields Infinity
			// or NaN.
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
			int 		sampleSize 		= extractor.readSampleData(inputBuffer, 0);
			long 		presentationTimeUs;
			boolean 	sawEOS 			= false;

			// A negative size means the extractor has no more samples. An empty buffer flagged end
			// of stream lets the codec flush and later emit its own end of stream output.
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
			
			// Advance only after a sample was actually read.
			if (!sawEOS)
				extractor.advance();
			
			codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, sawEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			// Progress is the fraction of source bytes fed to the codec, not output written. For
			// example, 512000 of 1024000 bytes gives 0.5.
			updateProgress(bytesRead / fileSize);
		}
		
        /**
         * @brief Called when the decoded audio is available. This function
		 * writes the pcm audio data to the wave file.
         * @param codec used MediaCodec
         * @param outputBufferId index of the output buffer
         * @param info basic output information
         */	
		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info)
		{
			ByteBuffer 	outputBuffer 	= codec.getOutputBuffer(outputBufferId);
			boolean 	sawEOS 			= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
		
			// Copies out in chunks of at most 4096 bytes. After a write failure, the rest is still
			// drained but discarded.
			while (outputBuffer.hasRemaining())
			{
				int bytesToWrite = Math.min(fileBuffer.length, outputBuffer.remaining());
				outputBuffer.get(fileBuffer, 0, bytesToWrite);
				try
				{
					if (success)
					{
						wavFile.write(fileBuffer, 0, bytesToWrite);
						bytesDecoded += bytesToWrite;
					}
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, String.format("I/O Error wrting to wav file '%s'", targetPath), e);
					success = false;
				}
			}
		
			// Released on every call, even after a failure, so the codec gets its buffer back.
			codec.releaseOutputBuffer(outputBufferId, false);
		
			// Completion is signalled only by the end of stream output buffer or by onError.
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
         * @brief Called when the output format changes.
         * @param codec used MediaCodec
         * @param format the new output format
         */
		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
		{
			// A format change before any data is written is accepted. A later change marks
			// failure, but decoding continues to end of stream.
			if (bytesDecoded > 0)
			{
				// Cheap way to bail out, we're generating a single wav 
				// file from a single audio stream
				Log.d(LOG_TAG, String.format("Output format changed while decoding '%s'", sourcePath));
				success = false;
			}
		}
		
        /**
         * @brief Called when the decoder runs into an error. Set the object to done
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
		
		public long getBytesDecoded()
		{
			return bytesDecoded;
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
