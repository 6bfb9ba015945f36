/*
 * Calls go constructor, setOutputFile, prepare, start, stop, release: prepare opens the file the
 * worker writes, and stop patches byte offsets 4 and 40 of the 44-byte header once the payload
 * size is known. The worker thread and stop() share recording and payloadSize. The join() in
 * stop() makes the worker's last writes visible before the header is patched. After stop() the
 * file is closed, so another recording needs prepare() again.
 */
package com.brilazo.Media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone (16 kHz, mono, 16 bit) into an uncompressed PCM WAV file. prepare()
 * writes the RIFF header with empty sizes, a worker thread appends the samples, and stop() fills
 * the sizes in. The AudioRecord is held from getInstanse until release().
 */
public class ExtAudioRecorder {

	private static final int SAMPLE_RATE = 16000;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;

	private static final int STATE_INITIALIZING = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_STOPPED = 3;

	private AudioRecord audioRecord;
	private int bufferSize;
	private String filePath;
	private RandomAccessFile randomAccessWriter;
	private int payloadSize;
	private int state;
	private volatile boolean recording;
	private Thread thread;

	public static ExtAudioRecorder getInstanse(boolean recordingUncompressed) {
		// RecordActivity asks for the uncompressed (WAV) recorder, the only kind this class makes.
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		// Twice the minimum gives the recorder slack; the worker reads in chunks of this many
		// bytes, which is bufferSize / 2 samples.
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
		state = STATE_INITIALIZING;
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	/**
	 * Creates the output file and writes a header for an empty recording.
	 */
	public void prepare() throws IOException {
		randomAccessWriter = new RandomAccessFile(filePath, "rw");
		// Truncating means a shorter recording leaves no old bytes after its data.
		randomAccessWriter.setLength(0);
		// RandomAccessFile writes big-endian, so every non-zero header number goes through
		// reverseBytes to get WAV's little-endian order; the zero placeholders need no swap.
		randomAccessWriter.writeBytes("RIFF");
		randomAccessWriter.writeInt(0); // 36 + data size, filled in by stop()
		randomAccessWriter.writeBytes("WAVE");
		randomAccessWriter.writeBytes("fmt ");
		randomAccessWriter.writeInt(Integer.reverseBytes(16)); // size of the fmt chunk
		randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
		randomAccessWriter.writeShort(Short.reverseBytes(CHANNELS));
		randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		// At 16 kHz mono 16 bit this is 16000 * 1 * 16 / 8 = 32000 bytes per second, with a sample
		// frame of 2 bytes.
		randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS
				* BITS_PER_SAMPLE / 8)); // bytes per second
		randomAccessWriter.writeShort(Short.reverseBytes((short) (CHANNELS
				* BITS_PER_SAMPLE / 8))); // bytes per sample frame
		randomAccessWriter.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
		randomAccessWriter.writeBytes("data");
		randomAccessWriter.writeInt(0); // data size, filled in by stop()
		payloadSize = 0;
		state = STATE_READY;
	}

	public void start() {
		audioRecord.startRecording();
		recording = true;
		state = STATE_RECORDING;
		thread = new Thread() {
			@Override
			public void run() {
				// readSize samples fill exactly readSize * 2 bytes, so the byte array always holds
				// one full read.
				short[] buffer = new short[bufferSize / 2];
				byte[] bytes = new byte[bufferSize];
				while (recording) {
					int readSize = audioRecord.read(buffer, 0, buffer.length);
					// A negative read is an AudioRecord error code; the worker quits while
					// recording stays true, and stop() still joins and patches the header with
					// what was written.
					if (readSize < 0) {
						break;
					}
					// WAV keeps the samples little-endian.
					for (int i = 0; i < readSize; i++) {
						// Low byte first: a sample of 0x1234 becomes 0x34 then 0x12.
						bytes[2 * i] = (byte) buffer[i];
						bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
					}
					try {
						randomAccessWriter.write(bytes, 0, readSize * 2);
						payloadSize += readSize * 2;
					} catch (IOException e) {
						break;
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Ends the recording and fixes the header sizes. Does nothing unless recording.
	 */
	public void stop() {
		if (state != STATE_RECORDING) {
			return;
		}
		recording = false;
		try {
			// Waiting for the worker ensures that no write lands after the header is patched and
			// the file is closed.
			thread.join();
		} catch (InterruptedException e) {
		}
		thread = null;
		audioRecord.stop();
		try {
			randomAccessWriter.seek(4);
			// For one second of sound, payloadSize is 32000, so the RIFF size reads 32036: the 36
			// header bytes after this field plus the data.
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
			// Offset 40 is the data chunk's size field, right after the "data" tag at 36.
			randomAccessWriter.seek(40);
			randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
			randomAccessWriter.close();
		} catch (IOException e) {
		}
		state = STATE_STOPPED;
	}

	/**
	 * Stops a running recording and frees the audio input.
	 */
	public void release() {
		// A prepared but never started recorder still holds the open file, which is closed here;
		// after stop() the file is already closed.
		if (state == STATE_RECORDING) {
			stop();
		} else if (state == STATE_READY) {
			try {
				randomAccessWriter.close();
			} catch (IOException e) {
			}
		}
		// The AudioRecord is freed in every state, so this object cannot record again afterwards.
		audioRecord.release();
	}
}
