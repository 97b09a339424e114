/*
 * Halves a 16-bit mono byte stream by keeping the first two bytes of every four, returning a new
 * array of length / 2 bytes.
 */
package com.lanviza.audio;

final class DownsampleHalf16Converter implements SampleConverter {

    public final byte[] convert(byte[] sample, int offset, int length) {
        byte[] newSampler;
        if (length == 0) {
            newSampler = new byte[0];
            return newSampler;
        } else {
            newSampler = new byte[length >> 1];
            int outIndex = 0;

            // Keeps one 16-bit sample (2 bytes) out of every 4 bytes
            for(int end = offset + length - 3; offset < end; offset += 2) {
                newSampler[outIndex++] = sample[offset++];
                newSampler[outIndex++] = sample[offset++];
            }

            return newSampler;
        }
    }
}
