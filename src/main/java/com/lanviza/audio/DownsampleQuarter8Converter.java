/*
 * Quarters an 8-bit mono byte stream by keeping one byte of every four, into a new array of length
 * / 4 bytes.
 */
package com.lanviza.audio;

final class DownsampleQuarter8Converter implements SampleConverter {

    public final byte[] convert(byte[] sample, int offset, int length) {
        byte[] newSampler;
        if (length == 0) {
            newSampler = new byte[0];
            return newSampler;
        } else {
            newSampler = new byte[length >> 2];
            int outIndex = 0;

            // Keeps one 8-bit sample out of every 4 bytes
            for(int end = offset + length - 3; offset < end; offset += 3) {
                newSampler[outIndex++] = sample[offset++];
            }

            return newSampler;
        }
    }
}
