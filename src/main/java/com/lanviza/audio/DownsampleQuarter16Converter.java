/*
 * Quarters a 16-bit mono byte stream by keeping the first two bytes of every eight, into a new
 * array of length / 4 bytes.
 */
package com.lanviza.audio;

final class DownsampleQuarter16Converter implements SampleConverter {

	public final byte[] convert(byte[] sample, int offset, int length) {
		byte[] output;
		if (length == 0) {
			output = new byte[0];
			return output;
		} else {
			output = new byte[length >> 2];
			int outIndex = 0;

			// Keeps one 16-bit sample (2 bytes) out of every 8 bytes
			for(int end = offset + length - 3; offset < end; offset += 6) {
				output[outIndex++] = sample[offset++];
				output[outIndex++] = sample[offset++];
			}

			return output;
		}
	}
}
