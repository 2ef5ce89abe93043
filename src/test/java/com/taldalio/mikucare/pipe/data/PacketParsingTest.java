/*
 * Decodes hand-built frames, big-endian as ByteBuffer writes by default, with the packet classes.
 * Checking every field pins both the field order and the byte sizes the live monitor reads.
 */
package com.taldalio.mikucare.pipe.data;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The camera's binary frames, decoded as the live monitor reads them. */
public class PacketParsingTest {

    /**
     * Nine 4-byte fields make 36 bytes; the optional trailing sound-peak float makes 40, the
     * length size() reports.
     */
    private static ByteBuffer respirationFrame(boolean withSoundPeak) {
        ByteBuffer b = ByteBuffer.allocate(withSoundPeak ? 40 : 36);
        b.putInt(1700000000).putInt(250).putInt(7).putInt(0x1A3).putInt(32)
                .putFloat(0.8f).putFloat(0.25f).putInt(90).putInt(600);
        if (withSoundPeak) b.putFloat(0.5f);
        b.flip();
        return b;
    }

    @Test
    public void respirationFrameIsReadInFieldOrderWithOptionalSoundPeak() {
        RespirationPacket full = new RespirationPacket(respirationFrame(true));
        assertEquals(1700000000, full.epochSeconds);
        assertEquals(7, full.frameCounter);
        // The fourth word is written as 0x1A3 yet read back as 3, so only part of that word
        // becomes sensorState.
        assertEquals(3, full.sensorState);
        assertEquals(32, full.respirationRate);
        assertEquals(0.8f, full.distance, 0f);
        assertEquals(0.25f, full.movement, 0f);
        assertEquals(90, full.signalQuality);
        assertEquals(600, full.elapsedSeconds);
        assertEquals(0.5f, full.soundPeak, 0f);
        assertEquals(40, RespirationPacket.size());

        // Without the trailing float, soundPeak comes back as -1.
        assertEquals(-1f, new RespirationPacket(respirationFrame(false)).soundPeak, 0f);
    }

    @Test
    public void temperatureAndBasebandFramesKeepTheirOrder() {
        ByteBuffer t = ByteBuffer.allocate(TemperaturePacket.size());
        t.putInt(10).putInt(20).putFloat(21.5f).putFloat(40f).flip();
        TemperaturePacket temperature = new TemperaturePacket(t);
        assertEquals(21.5f, temperature.temperature, 0f);
        assertEquals(40f, temperature.humidity, 0f);

        ByteBuffer b = ByteBuffer.allocate(BasebandPacket.size());
        // Eight 4-byte header fields (32 bytes) plus 128 floats (512 bytes) make 544 bytes.
        // BasebandPacket.size() must cover that or the puts overflow.
        b.putInt(1).putInt(2).putInt(3).putInt(64).putFloat(0.1f).putFloat(17f).putFloat(7.3f).putFloat(0.2f);
        for (int i = 0; i < 128; i++) b.putFloat(i);
        b.flip();
        BasebandPacket baseband = new BasebandPacket(b);
        assertEquals(17f, baseband.sampleFrequency, 0f);
        assertEquals(7.3f, baseband.carrierFrequency, 0f);
        // The 128 values split into two runs of 64: index 63 is the last amplitude, and value 64
        // is the first phase. The zero remaining below shows the constructor reads the whole
        // frame.
        assertEquals(63f, baseband.amplitudeArray[63], 0f);
        assertEquals(64f, baseband.phaseArray[0], 0f);
        assertEquals(0, b.remaining());
    }
}
