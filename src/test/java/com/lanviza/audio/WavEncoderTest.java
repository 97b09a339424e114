package com.lanviza.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class WavEncoderTest {

    @Test
    public void wavHeaderSizesAndRatesMatchQuarterDownsampledSamples() throws Exception {
        WavEncoder encoder = new WavEncoder(44100, 16, 1, 0, 0f);
        encoder.writeShorts(new short[]{100, 1, 2, 3, -200, 5, 6, 7}, 0, 8);

        ByteBuffer wav = ByteBuffer.wrap(encoder.toWavBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(48, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(40, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(1, wav.getShort(22));
        assertEquals(11025, wav.getInt(24));
        assertEquals(22050, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(4, wav.getInt(40));
        assertEquals(100, wav.getShort(44));
        assertEquals(-200, wav.getShort(46));
    }

    @Test
    public void stereoPassesThroughAtItsRecordedRate() throws Exception {
        WavEncoder encoder = new WavEncoder(44100, 8, 2, 0, 0f);
        encoder.writeBytes(new byte[]{1, 2, 3, 4}, 0, 4);

        ByteBuffer wav = ByteBuffer.wrap(encoder.toWavBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(4, wav.getInt(40));
    }

    @Test
    public void halfRateEightBitKeepsEveryOtherSampleToTheEnd() {
        AudioFormat format = new AudioFormat();
        format.inputSampleRate = 16000;
        format.outputSampleRate = 8000;
        format.bitsPerSample = 8;
        format.channels = 1;
        byte[] out = ConverterFactory.selectConverter(format).convert(new byte[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, 2, 8);
        assertArrayEquals(new byte[]{11, 13, 15, 17}, out);
    }
}
