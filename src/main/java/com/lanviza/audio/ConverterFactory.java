/*
 * Picks a shared SampleConverter for an AudioFormat from the ratio of its input rate to its output
 * rate and from its sample layout. The five converters are built once in the static block and
 * reused for every encoder, which works because none of them keeps any state between calls.
 */
package com.lanviza.audio;

public final class ConverterFactory {

    private static final SampleConverter PASSTHROUGH;
    private static final SampleConverter DOWNSAMPLE_QUARTER_16;
    private static final SampleConverter DOWNSAMPLE_QUARTER_8;
    private static final SampleConverter DOWNSAMPLE_HALF_16;
    private static final SampleConverter DOWNSAMPLE_HALF_8;
    /**
     * The quarter ratio is tested before the half ratio, and only mono 8-bit or 16-bit input gets
     * a downsampler. E.g. mono 16-bit 44100 to 11025 gives DOWNSAMPLE_QUARTER_16, while stereo
     * input or any other ratio falls through to PASSTHROUGH.
     */
    public static SampleConverter selectConverter(AudioFormat format) {
        if (format.inputSampleRate == (format.outputSampleRate << 2)) {
            if (format.channels == 1 && format.bitsPerSample == 16) {
                return DOWNSAMPLE_QUARTER_16;
            } else if (format.channels == 1 && format.bitsPerSample == 8) {
                return DOWNSAMPLE_QUARTER_8;
            }
        }

        if (format.inputSampleRate == (format.outputSampleRate << 1)) {
            if (format.channels == 1 && format.bitsPerSample == 16) {
                return DOWNSAMPLE_HALF_16;
            } else if (format.channels == 1 && format.bitsPerSample == 8) {
                return DOWNSAMPLE_HALF_8;
            }
        }

        return PASSTHROUGH;
    }

    static {
        PASSTHROUGH = new PassthroughConverter();
        DOWNSAMPLE_QUARTER_16 = new DownsampleQuarter16Converter();
        DOWNSAMPLE_QUARTER_8 = new DownsampleQuarter8Converter();
        DOWNSAMPLE_HALF_16 = new DownsampleHalf16Converter();
        DOWNSAMPLE_HALF_8 = new DownsampleHalf8Converter();
    }


}
