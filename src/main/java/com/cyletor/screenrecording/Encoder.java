/*
 * Encodes frames drawn onto an input Surface as H.264 and writes them into an MP4 file, optionally
 * adding an audio track copied from a separate file. Callers set the output and audio paths, then
 * call prepare, which builds the codec, surface and muxer. start launches DrainThread, which pulls
 * encoded output until stop clears running. It then signals end of stream, releases everything
 * (copying the audio samples in on the way) and posts the outcome to the handler, which notifies
 * each listener.
 */
package com.cyletor.screenrecording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.utilities.Logg;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Encoder extends MediaCodec.Callback
{
	/**
	 * what value of a handler message; its arg1 carries ENCODER_SUCCEEDED or ENCODER_FAILED.
	 */
	public static final int ENCODER_STATUS = 100;
	public static final int ENCODER_SUCCEEDED = 101;
	public static final int ENCODER_FAILED = 102;
	
	public interface EncoderListener
	{
		public void OnEncodingFinished(boolean success);
	}
	
	public Context context;
	
	public MediaCodec videoCodec;
	public ArrayList<EncoderListener> listeners = new ArrayList<EncoderListener>();
	public DrainThread drainThread;
	public String outputPath;
	public String audioPath;
	public int width;
	public int height;
	public MediaCodec.BufferInfo bufferInfo;
	public MediaMuxer muxer;
	/**
	 * Null until the codec reports its output format. While it is null, no video sample is written
	 * and the muxer has not been started.
	 */
	public Integer videoTrackIndex;
	public Surface inputSurface;
	/**
	 * Set when the drain thread starts; every video sample timestamp is measured from this moment.
	 */
	public long startTimeMs;
	/**
	 * Volatile because stop writes it on the caller's thread while the drain thread reads it.
	 */
	public volatile boolean running = false;
	public MediaExtractor extractor;
    public int audioTrackIndex;

	public Encoder(Context context, int width, int height)
	{
		this.context = context;
		this.width = width;
		this.height = height;
		// Handler's no-argument constructor binds to the current thread's Looper. The Encoder must
		// therefore be built on a thread with a Looper, and listeners are called on that thread.
		this.handler = new CallbackHandler(this);
		// A Thread can be started only once, so each Encoder supports a single start.
		this.drainThread = new DrainThread();
	}

    public class CallbackHandler extends Handler
	{
		public Encoder encoder;

		public CallbackHandler(Encoder encoder)
		{
			super();
			this.encoder = encoder;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == ENCODER_STATUS)
			{
				// Any arg1 other than ENCODER_SUCCEEDED is reported as failure.
				OnEncodingFinished(msg.arg1 == ENCODER_SUCCEEDED);
			}
		}
	}

	public CallbackHandler handler;

	public void OnEncodingFinished(boolean success)
	{
		Logg.d("Encoder::OnEncodingFinished()");
		for (EncoderListener l : listeners)
		{
			// addEncoderListener accepts null, so null entries are skipped here.
			if (l != null)
			{
				l.OnEncodingFinished(success);
			}
		}
	}

	public void addEncoderListener(EncoderListener l)
	{
		listeners.add(l);
	}

	public void prepare()
	{
		Logg.d("Encoder::prepare()");

		this.bufferInfo = new MediaCodec.BufferInfo();

		MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);

		Logg.d("Created media format of size %d, %d", this.width, this.height);
		
		// Set some properties.  Failing to specify some of these can cause the MediaCodec
		// configure() call to throw an unhelpful exception.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		format.setInteger(MediaFormat.KEY_BIT_RATE, Settings.RECORDING_BITRATE.get());

		final int MAX_FRAMES_PER_SECOND = 30;
		final int KEY_I_FRAME_INTERVAL = 1;

		format.setInteger(MediaFormat.KEY_FRAME_RATE, MAX_FRAMES_PER_SECOND);

		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_I_FRAME_INTERVAL);

		// 33333 µs is one thirtieth of a second, matching the 30 fps rate. If no new frame is
		// drawn, for example on a static screen, the codec repeats the last one about once per
		// frame interval.
		final int REPEAT_PREVIOUS_FRAME_AFTER_US = 33333;
		format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_PREVIOUS_FRAME_AFTER_US);
		
		try
		{
			videoCodec = MediaCodec.createEncoderByType("video/avc");
			// Configured with no output surface or crypto; encoded output is pulled by
			// drainEncoder instead.
			videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			// createInputSurface has to be called between configure and start.
			inputSurface = videoCodec.createInputSurface();
			
			videoCodec.start();

			// outputPath must already be set through setOutputPath.
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			
			ScreenRecordingApp.getInstance().sendEvent("Exception", "Error starting encoder and muxer",
					e.toString());
			// A failure in codec or muxer setup is recorded and reported, then rethrown unchecked
			// to the caller of prepare.
			throw new RuntimeException("MediaMuxer creation failed", e);
		}
	}

	public Surface getSurface()
	{
		return inputSurface;
	}
	
	public void setAudioPath(String audioPath)
	{
		this.audioPath = audioPath;
	}

	public void setOutputPath(String path)
	{
		this.outputPath = path;
	}

	public void start()
	{
		this.running = true;
		this.drainThread.start();
	}

	public void stop()
	{
		Logg.d("Encoder::stop()");
		this.running = false;
		// stop only clears the flag and does not wait for the drain thread. Its end is reported
		// later through the handler.
		if (drainThread.isAlive() == false)
		{
			Logg.d("Thread is not alive");
		}		
	}

	public final long getElapsedTimeUs()
	{
		// Wall-clock milliseconds since startTimeMs, scaled to microseconds; for example, 1,500 ms
		// elapsed gives 1,500,000 µs.
		return 1000 * (System.currentTimeMillis() - startTimeMs);
	}

	public final void muxAudioTrack()
	{
		this.extractor = createAudioExtractor(this.audioPath);
		final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// One buffer is reused for every sample, and its 44,100-byte capacity bounds what each
		// read can hold.
		ByteBuffer inputBuffer = ByteBuffer.allocate(44100);
	
		try
		{
			do
			{         
				((Buffer) inputBuffer).rewind();
				// Each read starts at position 0 after the rewind. A size of zero or less marks
				// the end of the samples.
				int sampleSize = extractor.readSampleData(inputBuffer, 0);
				if (sampleSize <= 0)
				{
					break;
				}
				// Audio keeps the extractor's own timestamps and flags, while video timestamps are
				// replaced by wall-clock time.
				bufferInfo.presentationTimeUs = extractor.getSampleTime();
				bufferInfo.flags = extractor.getSampleFlags();
				bufferInfo.offset = 0;
				bufferInfo.size = sampleSize;
				this.muxer.writeSampleData(this.audioTrackIndex, inputBuffer, bufferInfo);
			}
			while (extractor.advance());
		}
		finally
		{
			// The extractor is released even when writing a sample throws.
			extractor.release();
		}
	 }

	 public int getAudioTrackIndex(MediaExtractor extractor) 
	 {
		// Returns the first track whose MIME type begins with "audio", or -1 when there is none;
		// any later audio tracks are ignored.
		for (int index = 0; index < extractor.getTrackCount(); ++index) 
		{
			MediaFormat format = extractor.getTrackFormat(index);
			
			if (format.getString(MediaFormat.KEY_MIME).startsWith("audio")) 
			{
				return index;
			}
		}

		return -1;
	}

	public final MediaExtractor createAudioExtractor(String path)
	{
		MediaExtractor extractor = null;
		try 
		{
			extractor = new MediaExtractor();
			extractor.setDataSource(ScreenRecordingApp.getInstance().getApplicationContext(), 
				Uri.parse(path), null);

			int audioTrackIndex = getAudioTrackIndex(extractor);
            // When no audio track is found, no track is selected.
            if (audioTrackIndex >= 0) 
			{
                extractor.selectTrack(audioTrackIndex);
            }
		} 
		catch(IOException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
			// On an IOException, the error is recorded and null is returned.
			extractor = null;
		}
		return extractor;
	}

	public final void drainEncoder(boolean endOfStream)
	{
		if(endOfStream)
		{
			// After end of input is signalled, the loop below waits for the end-of-stream buffer.
			this.videoCodec.signalEndOfInputStream();
		}
		int tries = 0;

		while(true)
		{
			// Waits up to 10,000 µs (10 ms) for an encoded buffer. A negative result is a status
			// code rather than a buffer index.
			int encoderStatus = this.videoCodec.dequeueOutputBuffer(this.bufferInfo, 10_000);

			if (encoderStatus >= 0)
			{
				ByteBuffer encodedData = this.videoCodec.getOutputBuffer(encoderStatus);

				if (encodedData == null)
				{
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}

				// Codec configuration data is skipped, the format was already given to the muxer in addTrack.
				if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && this.bufferInfo.size > 0
						&& this.videoTrackIndex != null)
				{
					((Buffer) encodedData).position(this.bufferInfo.offset);
					((Buffer) encodedData).limit(this.bufferInfo.offset + this.bufferInfo.size);

					// Checked before the counter is incremented. The first sync frame is requested
					// on the 30th written frame, and later ones every 29 frames (59th, 88th, and
					// so on).
					if (framesSinceSync >= 29) {
						framesSinceSync = 0;

						Bundle params = new Bundle();
						params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
						videoCodec.setParameters(params);
					}

					// The codec's timestamp is overwritten with wall-clock time since the drain
					// thread started.
					this.bufferInfo.presentationTimeUs = getElapsedTimeUs();
					framesSinceSync++;
					this.muxer.writeSampleData(videoTrackIndex, encodedData, this.bufferInfo);
				}

				// Every dequeued buffer goes back to the codec, whether it was written, skipped as
				// config data or empty.
				this.videoCodec.releaseOutputBuffer(encoderStatus, false);

				if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					Logg.d("Got buffer flag BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}
			else if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				// In normal draining, an empty output queue ends this pass so the thread can loop.
				// At end of stream, the loop keeps waiting instead.
				if (!endOfStream)
				{
					break;
				}
			}
			else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				// The muxer accepts tracks only before it starts, so a second format change cannot
				// be handled.
				if (videoTrackIndex != null)
				{
					throw new RuntimeException("Format Changed Twice");
				}

				MediaFormat newFormat = this.videoCodec.getOutputFormat();
				Logg.d("Encoder output format changed: %s", newFormat.toString());

				videoTrackIndex = this.muxer.addTrack(newFormat);

				// AAC codec-specific data for the audio track
				final byte[] audioSpecificConfig = {(byte) 0x11, (byte) 0x90};
				ByteBuffer csd = ByteBuffer.wrap(audioSpecificConfig);

				// All tracks must be added before muxer.start. The audio samples themselves are
				// written only in releaseEncoder.
				if(audioPath != null)
				{
					// Audio parameters come from the high-quality camcorder profile of the default
					// camera. If that lookup returns null, camera 0's profile is used.
					CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					if (cp == null)
					{
						cp = CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH);
					}
					MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 
						cp.audioSampleRate, cp.audioChannels);
					audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, cp.audioBitRate);
					audioFormat.setByteBuffer("csd-0", csd);

					audioTrackIndex = this.muxer.addTrack(audioFormat);
					Logg.d("OutputTrackIndex - %d", audioTrackIndex);
				}

				// Started right after the tracks are added; no sample can be written before this
				// point.
				this.muxer.start();
			}

			// If the end-of-stream buffer never arrives, the loop gives up on its 102nd pass. With
			// 10 ms timeouts, that is roughly one second of waiting.
			if (endOfStream)
			{
				if (tries > 100)
					break;
			}
			tries++;
		}
	}

	public int framesSinceSync = 0;

	/**
	 * Drains the encoder until it is stopped, then releases it and reports the result to the handler.
	 */
	public class DrainThread extends Thread
	{
		@SuppressLint("NewApi")
		@Override
		public void run()
		{
			// Stays false if any drain pass throws, so the listeners are told encoding failed.
			boolean success = false;
			startTimeMs = System.currentTimeMillis();

			try
			{
				while (true)
				{
					// Each pass returns as soon as the output queue is empty, and the loop calls
					// it again immediately while running stays true.
					if (running)
					{
						drainEncoder(false);
						continue;
					}
					else // Otherwise signal end of stream
					{
						drainEncoder(true);
						success = true;
						break;
					}
				}
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				
				ScreenRecordingApp.getInstance().sendEvent("Exception", "Error writing / draining encoder",
						e.toString());
				e.printStackTrace();
			}
			finally
			{
				// releaseEncoder runs whether draining finished or threw, before the outcome is
				// posted.
				releaseEncoder();
			}

			// arg1 carries the outcome; arg2 is set to -1.
			Message msg = Message.obtain(handler, ENCODER_STATUS, success ? ENCODER_SUCCEEDED : ENCODER_FAILED, -1);
            msg.sendToTarget(); 
		}
	}

	/**
	 * Release the Encoder and Muxer.
	 */
	public final void releaseEncoder()
	{
		Logg.d("Encoder::releaseEncoder()");
		
		// The codec is stopped before the audio copy and before the muxer stops.
		if (this.videoCodec != null)
		{
			try
			{
				this.videoCodec.stop();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}

			try 
			{
				this.videoCodec.release();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			this.videoCodec = null;
		}

		// Audio samples are written after all video and before muxer.stop, because a stopped muxer
		// takes no samples.
		if(audioPath != null) 
		{
			try 
			{
				muxAudioTrack();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}

		// Each release step has its own catch, so a failure in one still lets the later ones run.
		if (muxer != null) 
		{
			try 
			{
				muxer.stop();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}

			try
			{
				muxer.release();
			}
			catch(Exception e) 
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			muxer = null;
		}
		
		if (inputSurface != null)
		{
			try
			{
				inputSurface.release();
			}
			catch(Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
			
			inputSurface = null;
		}	
	}

	/**
	 * The MediaCodec.Callback methods here only log.
	 */
	@Override
	public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e)
	{
		Logg.d("onError( %s )", e == null ? "N/A" : e.getDiagnosticInfo());
	}

	@Override
	public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index)
	{
		Logg.d("onInputBufferAvailable");
	}

	@Override
	public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo bufferInfo)
	{
		Logg.d("onOutputBufferAvailable");
	}

	@Override
	public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat)
	{
		Logg.d("onOutputFormatChanged");
	}
}
