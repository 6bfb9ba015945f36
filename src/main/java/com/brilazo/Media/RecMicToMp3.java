/*
 * start() spawns one worker that runs record() to its end and then clears mIsRecording; stop()
 * clears the flag and joins, so when it returns the MP3 is complete and closed. All audio, encoder
 * and file resources live inside record() and are freed on every exit path. The handler must be
 * set before start(), since record() sends to it from the worker thread. After a read, encode or
 * write failure the loop ends early and the encoder is not flushed.
 */
package com.brilazo.Media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (mono, 16 bit) on a worker thread and encodes it to an MP3 file with
 * the pure Java LAME port jump3r. Reports through the handler: 10 when recording has started,
 * 12 to 18 for the errors.
 */
public class RecMicToMp3 {

	private static final int MSG_REC_STARTED = 10;
	private static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 12;
	private static final int MSG_ERROR_CREATE_FILE = 13;
	private static final int MSG_ERROR_REC_START = 14;
	private static final int MSG_ERROR_AUDIO_RECORD = 15;
	private static final int MSG_ERROR_AUDIO_ENCODE = 16;
	private static final int MSG_ERROR_WRITE_FILE = 17;
	private static final int MSG_ERROR_CLOSE_FILE = 18;

	private String mFilePath;
	private int mSampleRate;
	public volatile boolean mIsRecording = false;
	/** Set by the screen once a recording exists: start() then only reports 10, and it plays. */
	public boolean isPlaying = false;
	private Handler mHandler;
	private Thread mThread;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		if (isPlaying) {
			mHandler.sendEmptyMessage(MSG_REC_STARTED);
			return;
		}
		// A second start() while the worker runs is ignored.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
				// Also cleared here, so an early return from record(), such as a file that could
				// not be created, lets a later start() try again.
				mIsRecording = false;
			}
		};
		mThread.start();
	}

	/**
	 * Ends the recording and waits until the file is flushed and closed. Calling it again does
	 * nothing.
	 */
	public void stop() {
		// Clearing the volatile flag makes the worker's loop end after its current read.
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A negative result is an error code, for example for a sample rate the device does not
		// support.
		if (minBufferSize < 0) {
			mHandler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		// One read takes minBufferSize bytes of samples.
		short[] buffer = new short[minBufferSize / 2];
		// If minBufferSize is 1280, buffer holds 640 samples, pcm 1280 bytes and mp3buffer 7200 +
		// 800 = 8000 bytes.
		byte[] pcm = new byte[buffer.length * 2];
		// LAME's worst case for the MP3 bytes of n samples: 1.25 * n + 7200.
		byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 1.25)];

		FileOutputStream output;
		try {
			output = new FileOutputStream(new File(mFilePath));
		} catch (FileNotFoundException e) {
			mHandler.sendEmptyMessage(MSG_ERROR_CREATE_FILE);
			audioRecord.release();
			return;
		}
		// The source format is signed 16-bit little-endian mono at mSampleRate, which matches the
		// byte order filled into pcm below.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(
				mSampleRate, 16, 1, true, false), 32,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);

		try {
			// startRecording throws IllegalStateException when the AudioRecord did not initialise.
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
			audioRecord.release();
			encoder.close();
			try {
				output.close();
			} catch (IOException e1) {
			}
			return;
		}
		// 10 goes out only once audio is actually flowing.
		mHandler.sendEmptyMessage(MSG_REC_STARTED);

		boolean ok = true;
		while (mIsRecording) {
			int readSize = audioRecord.read(buffer, 0, buffer.length);
			// Negative values are AudioRecord error codes; a read of zero samples skips encoding
			// and reads again.
			if (readSize < 0) {
				mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
				ok = false;
				break;
			} else if (readSize > 0) {
				// The encoder takes the samples as little-endian bytes.
				for (int i = 0; i < readSize; i++) {
					pcm[2 * i] = (byte) buffer[i];
					pcm[2 * i + 1] = (byte) (buffer[i] >> 8);
				}
				int encResult;
				try {
					encResult = encoder.encodeBuffer(pcm, 0, readSize * 2, mp3buffer);
				} catch (RuntimeException e) {
					mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
					ok = false;
					break;
				}
				// The encoder may hold samples back until it has a full frame, so zero bytes out
				// is normal.
				if (encResult > 0) {
					try {
						output.write(mp3buffer, 0, encResult);
					} catch (IOException e) {
						mHandler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
						ok = false;
						break;
					}
				}
			}
		}
		// The microphone is released before the flush, so it is free as soon as reading ends,
		// whatever the outcome.
		audioRecord.stop();
		audioRecord.release();

		if (ok) {
			// The last frames still in the encoder.
			int flushResult = encoder.encodeFinish(mp3buffer);
			if (flushResult > 0) {
				try {
					output.write(mp3buffer, 0, flushResult);
				} catch (IOException e) {
					mHandler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
				}
			}
		}
		// The encoder and the file are closed on every path that got past file creation.
		encoder.close();
		try {
			output.close();
		} catch (IOException e) {
			mHandler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
		}
	}
}
