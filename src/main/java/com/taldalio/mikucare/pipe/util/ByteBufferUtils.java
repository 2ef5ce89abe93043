/*
 * Converts between strings and byte buffers and renders a buffer as uppercase hex, reading only
 * the bytes from position to limit.
 */
package com.taldalio.mikucare.pipe.util;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteBufferUtils
{
    /**
     * Nibble lookup table; a value from 0 to 15 indexes its hex digit directly.
     */
    private static final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

    public static ByteBuffer stringToByteBuffer(String msg, Charset charset)
    {
        return ByteBuffer.wrap(msg.getBytes(charset));
    }

    public static String byteBufferToString(ByteBuffer buffer, Charset charset)
    {
        byte[] bytes;
        // A heap buffer is read from position to limit in its backing array and its position stays;
        // a direct buffer is read from position to limit and its position advances.
        if (buffer.hasArray())
        {
            bytes = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit());
        }
        else
        {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        return new String(bytes, charset);
    }

    public static Pair<String, String> bytesToHex(ByteBuffer buffer, Charset charset)
    {
        byte[] bytes;
        if (buffer.hasArray())
        {
            bytes = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit());
        }
        else
        {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        // Each byte gives two digits, high nibble first. For example, byte -89 masks to 167, 167
        // >>> 4 is 10 giving 'A', and 167 & 0x0F is 7 giving '7'.
        byte[] hexChars = new byte[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        // The first element is the hex text and the second is the same bytes decoded as UTF-8.
        return new Pair<>(new String(hexChars, StandardCharsets.UTF_8), new String(bytes, StandardCharsets.UTF_8));
    }
}
