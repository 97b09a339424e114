package com.lanviza.audio;

/**
 * The recorded and the kept PCM format, from which ConverterFactory picks a converter.
 */
public final class AudioFormat {

    public int inputSampleRate;
    public int outputSampleRate;
    public int bitsPerSample;
    public int channels;
}
