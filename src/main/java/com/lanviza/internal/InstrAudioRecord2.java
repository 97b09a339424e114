package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.KeyValue;
import com.lanviza.audio.WavEncoder;
import com.lanviza.config.Options;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class InstrAudioRecord2 extends AudioRecord {

	private WavEncoder audioBuffer;
	private boolean instrumented = false;
	/**
	 * 64 KB per upload. At 44100 Hz, 16-bit mono (88200 bytes/s) that is about 0.74 s of audio.
	 */
	private static final int flushThreshold = 64 * 1024;
	/**
	 * Shared by all instances and incremented only when a buffer is actually posted.
	 */
	private static int sequence = 0;

	public InstrAudioRecord2(int audioSource, int sampleRateInHz, int channelConfig,
			int audioFormat, int bufferSizeInBytes) {

		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

		Options options;
		options = Bootstrap.getInstance().getOptions();

		// With no options, instrumented stays false and audioBuffer stays null.
		if (options == null)
			return;

		if (options.isAudioRecordingEnabled()) {
			instrumented = true;

			int numChannels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
			int bits = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;

			// Seconds since the bootstrap time base, stored as the encoder's timestamp and sent as
			// "timestamp".
			float timestamp = (System.currentTimeMillis() - Bootstrap.getSessionStart()) / 1000f;

			Log.i("TESTFAIRYSDK", "Created AudioRecord instance with audioSource=" + audioSource
					+ ", bits=" + bits + ", sampleRate=" + sampleRateInHz + ", channels="
					+ numChannels + " (channelConfig=" + channelConfig + ", audioFormat="
					+ audioFormat + ", bufferSize=" + bufferSizeInBytes + ")");

			audioBuffer = new WavEncoder(sampleRateInHz, bits, numChannels, audioSource, timestamp);
		}
	}

	public void startRecording() {
		super.startRecording();
	}

	/**
	 * Callers here call this only when instrumented, because audioBuffer is null otherwise.
	 */
	public void flushGracefully() {

		if (audioBuffer.getBufferedBytes() >= flushThreshold) {
			sendBuffer(audioBuffer);
			// The next chunk starts now, where the chunk just sent ended.
			float timestamp = (System.currentTimeMillis() - Bootstrap.getSessionStart()) / 1000f;
			audioBuffer.setTimestamp(timestamp);
			audioBuffer.clear();
		}
	}

	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {

		int len = super.read(audioData, offsetInBytes, sizeInBytes);

		if (instrumented && len > 0) {
			audioBuffer.writeBytes(audioData, offsetInBytes, len);
			flushGracefully();
		}

		return len;
	}

	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {

		int len = super.read(audioData, offsetInShorts, sizeInShorts);

		if (instrumented && len > 0) {
			audioBuffer.writeShorts(audioData, offsetInShorts, len);
			flushGracefully();
		}

		return len;
	}

	public int read(ByteBuffer audioBuffer, int sizeInBytes) {

		int offset = audioBuffer.position();

		int len = super.read(audioBuffer, sizeInBytes);

		// Data read into a ByteBuffer is logged but not captured.
		if (instrumented) {
			Log.v("TESTFAIRYSDK", "Requested read of " + sizeInBytes + ", read " + len
					+ " bytes into ByteBuffer offset " + offset);
		}

		return len;
	}

	private static void sendBuffer(WavEncoder buffer) {

		KeyValue session = Bootstrap.getInstance().getSession();
		if (session == null) {
			Log.i("TESTFAIRYSDK", "Session hasn't been initialized yet, discarding buffer");
			return;
		}
		try {

			sequence++;

			RequestParams params = new RequestParams();

			params.put("sessionToken", session.getKey());
			params.put("seq", String.valueOf(sequence));
			params.put("timestamp", String.valueOf(buffer.getTimestamp()));

			ByteArrayInputStream content = new ByteArrayInputStream(buffer.toWavBytes());

			params.putStream("samples", content);
			params.put("channels", String.valueOf(buffer.getChannels()));
			params.put("source", String.valueOf(buffer.getAudioSource()));
			params.put("bitsPerSample", String.valueOf(buffer.getBitsPerSample()));
			params.put("sampleRate", String.valueOf(buffer.getOutputSampleRate()));
			params.put("recordedSampleRate", String.valueOf(buffer.getInputSampleRate()));

			ApiClient sender = new ApiClient(session.getValue());

			sender.post(Constants.AUDIO_ENDPOINT, params, null);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends whatever is buffered, even below flushThreshold.
	 */
	public void stop() {
		super.stop();
		if (instrumented) {
			sendBuffer(audioBuffer);
			audioBuffer.clear();
		}
	}
}
