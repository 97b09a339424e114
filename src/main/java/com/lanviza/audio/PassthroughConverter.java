/*
 * Returns a new array holding an unchanged copy of the length bytes that start at offset.
 */
package com.lanviza.audio;

final class PassthroughConverter implements SampleConverter {

    public final byte[] convert(byte[] sample, int offset, int length) {
        byte[] newSampler = new byte[length];
        System.arraycopy(sample, offset, newSampler, 0, length);
        return newSampler;
    }
}
