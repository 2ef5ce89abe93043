/*
 * Decodes one baseband frame from a ByteBuffer into final fields: a 32-byte header of four ints
 * and four floats, then, when numBins is positive, 64 amplitude floats followed by 64 phase
 * floats. Every read advances the buffer position and uses the buffer's byte order. size() reports
 * the byte length of a frame that includes both arrays.
 */
package com.taldalio.mikucare.pipe.data;

import java.nio.ByteBuffer;

public class BasebandPacket {
    public final int epochSeconds;
    public final int epochMilliseconds;
    public final int frameCounter;
    public final int numBins;
    public final float binLength;
    public final float carrierFrequency;
    public final float sampleFrequency;
    public final float rangeOffset;
    public final float[] amplitudeArray;
    public final float[] phaseArray;

    /**
     * The array length is fixed at 64; numBins only decides whether the arrays are read at all,
     * not how many values are read.
     */
    private static final int BIN_ARRAY_SIZE = 64;

    /**
     * This takes a buffer and it will read this constructor based on the following order:
     * 1) epochSeconds
     * 2) epochMilliseconds
     * 3) frameCounter
     * 4) numBins
     * 5) binLength
     * 6) sampleFrequency
     * 7) carrierFrequency
     * 8) rangeOffset
     * 9) amplitudeArray
     * 10) phaseArray
     *
     * @param buffer
     *      The buffer to parse using the constructor.
     */
    public BasebandPacket(ByteBuffer buffer) {
        // Each get advances the position; if too few bytes remain, ByteBuffer throws
        // BufferUnderflowException.
        this.epochSeconds = buffer.getInt();
        this.epochMilliseconds = buffer.getInt();
        this.frameCounter = buffer.getInt();
        this.numBins = buffer.getInt();
        this.binLength = buffer.getFloat();
        // sampleFrequency is read before carrierFrequency, the reverse of the field declarations,
        // so this order defines the wire layout.
        this.sampleFrequency = buffer.getFloat();
        this.carrierFrequency = buffer.getFloat();
        this.rangeOffset = buffer.getFloat();

        // When numBins is zero or negative, no array bytes are consumed and both arrays stay null,
        // so readers must null-check them.
        if (this.numBins > 0) {
            this.amplitudeArray = new float[BIN_ARRAY_SIZE];
            this.phaseArray = new float[BIN_ARRAY_SIZE];

            for (int i = 0; i < BIN_ARRAY_SIZE; i++) {
                this.amplitudeArray[i] = buffer.getFloat();
            }

            for (int i = 0; i < BIN_ARRAY_SIZE; i++) {
                this.phaseArray[i] = buffer.getFloat();
            }
        } else {
            this.amplitudeArray = null;
            this.phaseArray = null;
        }
    }

    public static int size() {
        // 4*3 + 4*5 + 2*4*64 = 12 + 20 + 512 = 544 bytes; the 32-byte header total equals four
        // ints plus four floats.
        return Integer.SIZE / Byte.SIZE * 3 + Float.SIZE / Byte.SIZE * 5 + 2 * (Float.SIZE / Byte.SIZE) * BIN_ARRAY_SIZE;
    }
}
