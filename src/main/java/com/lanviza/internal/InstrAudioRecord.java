package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.StringConstants;
import com.lanviza.audio.WavEncoder;
import com.lanviza.config.Options;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This wraps AudioRecord. When enabled, samples read through the array overloads are buffered and
 * uploaded in chunks.
 */
public class InstrAudioRecord extends AudioRecord {

	final private static int FLUSH_THRESHOLD = 64*1024;
	/**
	 * This is static, so sequence numbers keep counting across all instances.
	 */
	private static int sequence = 0;

	private boolean enabled = false;
	private WavEncoder buffer;

	public InstrAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
		Options options;
		// Without options or with audio disabled, the recorder behaves normally. enabled stays
		// false and buffer stays null, so every buffer use sits behind the enabled check.
		if ((options = Bootstrap.getInstance().getOptions()) == null || !options.isRecordAudioEnabled())
			return;
		// set enabled flag
		enabled = true;
		// calculate number of channels (stereo = 2)
		int channels = (channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
		// determine bits per sample
		int bits = (audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8;
		// calculate session time when recording started
		float recordingTimestamp = (float)(System.currentTimeMillis() - Bootstrap.getInstance().getSessionStart()) / 1000f;
		// create buffer
		Log.i("TESTFAIRYSDK", "Created AudioRecord instance with audioSource="+audioSource+", bits="+bits+", sampleRate="+sampleRateInHz+", channels="+channels+" (channelConfig="+channelConfig+", audioFormat="+audioFormat+", bufferSize="+bufferSizeInBytes+")");
		// The timestamp is in seconds since session start, so 2500 ms gives 2.5. Any config other
		// than CHANNEL_IN_STEREO counts as mono, and any encoding other than 16-bit PCM counts as
		// 8 bits.
		buffer = new WavEncoder(sampleRateInHz, bits, channels, audioSource, recordingTimestamp);
	}

	@Override
	public void startRecording() {
		super.startRecording();
	}

	public void flushGracefully() {
		// Uploads start at 64 KiB. For 16-bit mono at 44100 Hz, that is 65536 / 88200, about 0.74
		// s of audio.
		if (buffer.getBufferedBytes() < FLUSH_THRESHOLD)
			return;
		// flush audio buffer (upload)
		uploadBuffer(buffer);
		// purge local buffer; the next chunk starts now, where the chunk just uploaded ended
		float timestamp = (float) (System.currentTimeMillis() - Bootstrap.getInstance().getSessionStart()) / 1000f;
		buffer.setTimestamp(timestamp);
		buffer.clear();
	}

	@Override
	public int read(byte[] b, int offsetInBytes, int sizeInBytes) {
		int read = super.read(b, offsetInBytes, sizeInBytes);
		if (enabled && read > 0) {
			buffer.writeBytes(b, offsetInBytes, read);
			flushGracefully();
		}
		return read;
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		int read = super.read(audioData, offsetInShorts, sizeInShorts);
		if (enabled && read > 0) {
			buffer.writeShorts(audioData, offsetInShorts, read);
			flushGracefully();
		}
		return read;
	}

	@Override
	public int read(ByteBuffer audioBuffer, int sizeInBytes) {
		int readOffset = audioBuffer.position();
		// ByteBuffer reads are only logged. They are not buffered or uploaded.
		int read = super.read(audioBuffer, sizeInBytes);
		if (enabled)
			android.util.Log.v("TESTFAIRYSDK", "Requested read of " + sizeInBytes + ", read " + read + " bytes into ByteBuffer offset " + readOffset);
		return read;
	}

	private static void uploadBuffer(WavEncoder buffer) {
		// retrieve current session
		KeyValue session = Bootstrap.getInstance().getSession();
		// Without a session the chunk is dropped, and callers still clear the buffer afterwards.
		if (session == null) {
			android.util.Log.i("TESTFAIRYSDK", "Session hasn't been initialized yet, discarding buffer");
			return;
		}
		try {
			// compute next sequence number
			sequence++;
			// populate request parameters
			RequestParams params = new RequestParams();
			params.put("sessionToken", session.getKey());
			params.put("seq", String.valueOf(sequence));
			params.put("timestamp", String.valueOf(buffer.getTimestamp()));
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toWavBytes());
			params.putStream("samples", inputStream, null);
			params.put("channels", String.valueOf(buffer.getChannels()));
			params.put("source", String.valueOf(buffer.getAudioSource()));
			params.put("bitsPerSample", String.valueOf(buffer.getBitsPerSample()));
			params.put("sampleRate", String.valueOf(buffer.getOutputSampleRate()));
			params.put("recordedSampleRate", String.valueOf(buffer.getInputSampleRate()));
			// upload buffer
			ApiClient client = new ApiClient(session.getValue());
			client.post(StringConstants.AUDIO_UPLOAD_ENDPOINT, params, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		super.stop();
		// Whatever remains is uploaded, even below the threshold.
		if (enabled) {
			// flush and destroy buffer
			uploadBuffer(buffer);
			buffer.clear();
		}
	}

}
