package com.lanviza.audio;

/**
 * Turns a range of recorded PCM bytes into the bytes that are kept; ConverterFactory picks one.
 */
public interface SampleConverter {

    byte[] convert(byte[] sample, int offset, int length);
}
