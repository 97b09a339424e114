/*
 * Halves an 8-bit mono byte stream by keeping every other byte, returning a new array of length /
 * 2 bytes.
 */
package com.lanviza.audio;

final class DownsampleHalf8Converter implements SampleConverter {

    public final byte[] convert(byte[] sample, int offset, int length) {
        byte[] newSampler;
        if (length == 0) {
            newSampler = new byte[0];
            return newSampler;
        } else {
            newSampler = new byte[length >> 1];
            int outIndex = 0;

            // Keeps one 8-bit sample out of every 2 bytes
            for(int end = offset + length - 1; offset < end; offset++) {
                newSampler[outIndex++] = sample[offset++];
            }

            return newSampler;
        }
    }
}
