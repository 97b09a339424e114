/*
 * Collects audio as converted byte chunks and packs them into a WAV byte array. The constructor
 * picks an output rate and a SampleConverter for the input. writeBytes and writeShorts send each
 * write through that converter and append the result to a synchronized chunk list until about 512
 * KiB are buffered. toWavBytes copies the header template and every chunk, then patches the header
 * with the sizes and format. clear resets the list and the byte count, which also lifts the size
 * cap.
 */
package com.lanviza.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class WavEncoder {

    /**
     * This 44-byte template has its bytes at 4-7, 22, 24-35 and 40-43 overwritten in
     * toWavBytes.
     */
    private static final byte[] WAV_HEADER = new byte[]{82, 73, 70, 70, 48, 48, 48, 48, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 16, 0, 100, 97, 116, 97, 0, 0, 0, 0};
    /**
     * Once bufferedBytes reaches this, writeBytes drops further writes until clear. The check runs
     * before adding, so the last accepted chunk can push the total past it.
     */
    private static final int MAX_BUFFER_BYTES = 524288;
    private final List chunks;
    /**
     * Sum of the converted chunk lengths, so it counts output bytes, not input bytes.
     */
    private int bufferedBytes;
    private int position;
    private int bitsPerSample;
    private int channels;
    private int audioSource;
    private float timestamp;
    private AudioFormat format;
    private SampleConverter converter;
    public WavEncoder(int inputSampleRate, int bitsPerSample, int channels, int audioSource, float timestamp) {
        this.chunks = Collections.synchronizedList(new ArrayList());
        this.bufferedBytes = 0;
        this.converter = null;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.audioSource = audioSource;
        this.timestamp = timestamp;
        this.format = new AudioFormat();
        this.format.inputSampleRate = inputSampleRate;
        this.format.outputSampleRate = inputSampleRate;
        this.format.bitsPerSample = bitsPerSample;
        this.format.channels = channels;
        // Above 22050 Hz the output rate is a quarter of the input, above 11025 Hz a half. E.g.
        // 44100 becomes 11025, 16000 becomes 8000, and 8000 stays as is. Input that no downsampler
        // takes (stereo, other sample sizes) passes through and keeps its own rate.
        if (inputSampleRate > 22050) {
            this.format.outputSampleRate = inputSampleRate >> 2;
        } else if (inputSampleRate > 11025) {
            this.format.outputSampleRate = inputSampleRate >> 1;
        }

        // Chooses from the rate pair set above. E.g. 44100 Hz stereo 16-bit first gets 11025, but
        // no downsampler takes stereo, so the next line restores 44100.
        this.converter = ConverterFactory.selectConverter(this.format);
        if (this.converter instanceof PassthroughConverter) {
            this.format.outputSampleRate = inputSampleRate;
        }
    }

    public final void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public final void writeBytes(byte[] sample, int offset, int length) {
        if (this.bufferedBytes < MAX_BUFFER_BYTES) {
            byte[] converted = this.converter.convert(sample, offset, length);
            this.chunks.add(converted);
            this.bufferedBytes += converted.length;
        }
    }

    public final void writeShorts(short sample[], int offset, int length) {
        // Each short becomes two bytes, so e.g. 0x1234 is written as 0x34 and then 0x12; a length
        // of zero yields an empty chunk.
        byte[] bytes = new byte[length << 1];
        int i = 0;
        // Little-endian: low byte first
        for(int x = 0; x < length; x++, offset++) {
            bytes[i++] = (byte)sample[offset];
            bytes[i++] = (byte)(sample[offset] >> 8);
        }
        // The bytes go through writeBytes, so the size cap and the converter apply to them as
        // well.
        this.writeBytes(bytes, 0, length << 1);
    }

    public final int getInputSampleRate() {
        return this.format.inputSampleRate;
    }

    public final int getOutputSampleRate() {
        return this.format.outputSampleRate;
    }

    public final int getBitsPerSample() {
        return this.bitsPerSample;
    }

    public final int getChannels() {
        return this.channels;
    }

    public final int getAudioSource() {
        return this.audioSource;
    }

    public final int getBufferedBytes() {
        return this.bufferedBytes;
    }

    public final float getTimestamp() {
        return this.timestamp;
    }

    public final void clear() {
        // Clearing under the list's lock keeps toWavBytes, which copies under the same lock, from
        // seeing the list change partway through.
        synchronized(this.chunks) {
            this.chunks.clear();
            this.bufferedBytes = 0;
        }
    }

    private float computeDurationSeconds() {
        int divisor = this.bufferedBytes;
        if (this.channels == 2) {
            divisor >>= 1;
        }

        if (this.bitsPerSample == 16) {
            divisor >>= 1;
        }

        return (float) divisor / (float)this.format.outputSampleRate;
    }

    /**
     * Each call builds a fresh array from the current chunks and leaves the buffer as it was, so
     * it can be called again after more writes.
     */
    public final byte[] toWavBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(WAV_HEADER);
        // Iterating a synchronized list needs its lock held; otherwise a concurrent add can throw
        // ConcurrentModificationException.
        synchronized(this.chunks) {
            Iterator iterator = this.chunks.iterator();
            while(iterator.hasNext()) {
                byte[] chunk = (byte[])iterator.next();
                out.write(chunk, 0, chunk.length);
            }
        }
        byte[] raw = out.toByteArray();
        int sampleRate = this.format.outputSampleRate;
        // E.g. 11025 Hz, 16 bits and mono give a byte rate of 22050 and a block align of 2.
        int byteRate = this.format.outputSampleRate * this.format.bitsPerSample * this.format.channels / 8;
        int blockAlign = this.format.bitsPerSample * this.format.channels / 8;
        // RIFF size counts the file after its first 8 bytes; data size counts the samples only
        int length = raw.length - 8;
        int dataLength = raw.length - WAV_HEADER.length;
        // Patch the size and format fields of the header, little-endian
        raw[4] = (byte) length;
        raw[5] = (byte) (length >> 8);
        raw[6] = (byte) (length >> 16);
        raw[7] = (byte) (length >>> 24);
        raw[22] = (byte) this.channels;
        raw[24] = (byte) sampleRate;
        raw[25] = (byte) (sampleRate >> 8);
        raw[26] = (byte) (sampleRate >> 16);
        raw[27] = (byte) (sampleRate >>> 24);
        raw[28] = (byte) byteRate;
        raw[29] = (byte) (byteRate >> 8);
        raw[30] = (byte) (byteRate >> 16);
        raw[31] = (byte) (byteRate >>> 24);
        raw[32] = (byte) blockAlign;
        raw[33] = (byte) (blockAlign >> 8);
        raw[34] = (byte) this.bitsPerSample;
        raw[35] = (byte) (this.bitsPerSample >> 8);
        raw[40] = (byte) dataLength;
        raw[41] = (byte) (dataLength >> 8);
        raw[42] = (byte) (dataLength >> 16);
        raw[43] = (byte) (dataLength >>> 24);
        return raw;
    }
}
