/*
 * Plain placeholder media the stand-in servers hand out for the activity clips of cloud-data.json,
 * made here, nothing fetched: the video is a valid MP4 of one solid blue 32x32 H.264 picture a
 * second (uncoded I_PCM macroblocks, Baseline profile), the thumbnail a solid blue JPEG.
 */
package com.taldalio.mikucare.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * video makes one IDR picture per second (at least one), alternating idr_pic_id between 0 and 1 so
 * that neighbouring pictures differ. Bits packs the SPS, PPS and slice bit strings, nal wraps each
 * one with emulation-prevention bytes, and the slices go into mdat with a 4-byte length in front
 * of each. Box writes the length-prefixed boxes. moov is built twice because stco must hold the
 * file offset of mdat's data, and that offset depends on moov's own size: the first build, with
 * offset 0, only measures it. The offset is then the size of ftyp plus moov plus mdat's 8-byte
 * header. image is independent and draws a 160x90 JPEG.
 */
final class PlaceholderMedia {
    private static final int MACROBLOCKS = 4; // 2 x 2, 32 x 32 pixels
    private static final int Y = 127;
    private static final int CB = 189;
    private static final int CR = 80;

    private PlaceholderMedia() {
    }

    /** A JPEG of the placeholder's colour. */
    static byte[] image() {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3591FC));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** An MP4 of at least the given seconds, one picture a second. */
    static byte[] video(double seconds) {
        int frames = Math.max(1, (int) Math.ceil(seconds));
        byte[] sps = nal(7, sps());
        byte[] pps = nal(8, pps());
        Box mdat = new Box("mdat");
        Box sizes = new Box("stsz").u32(0).u32(0).u32(frames);
        for (int i = 0; i < frames; i++) {
            byte[] slice = nal(5, idr(i % 2));
            mdat.u32(slice.length).bytes(slice);
            sizes.u32(4 + slice.length);
        }
        Box ftyp = new Box("ftyp").ascii("isom").u32(512).ascii("isomiso2avc1mp41");
        byte[] moov = moov(frames, sps, pps, sizes, 0).bytes();
        int dataOffset = ftyp.bytes().length + moov.length + 8;
        return new Box("").bytes(ftyp.bytes()).bytes(moov(frames, sps, pps, sizes, dataOffset).bytes()).bytes(mdat.bytes()).body();
    }

    private static Box moov(int frames, byte[] sps, byte[] pps, Box sizes, int dataOffset) {
        int duration = frames * 1000;
        Box avcC = new Box("avcC").u8(1).u8(sps[1]).u8(sps[2]).u8(sps[3]).u8(0xFF).u8(0xE1)
                .u16(sps.length).bytes(sps).u8(1).u16(pps.length).bytes(pps);
        Box avc1 = new Box("avc1").zeros(6).u16(1).zeros(16).u16(32).u16(32).u32(0x480000).u32(0x480000)
                .u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF).box(avcC);
        Box stbl = new Box("stbl")
                .box(new Box("stsd").u32(0).u32(1).box(avc1))
                .box(new Box("stts").u32(0).u32(1).u32(frames).u32(1000))
                .box(new Box("stsc").u32(0).u32(1).u32(1).u32(frames).u32(1))
                .box(sizes)
                .box(new Box("stco").u32(0).u32(1).u32(dataOffset));
        Box minf = new Box("minf")
                .box(new Box("vmhd").u32(1).zeros(8))
                .box(new Box("dinf").box(new Box("dref").u32(0).u32(1).box(new Box("url ").u32(1))))
                .box(stbl);
        Box mdia = new Box("mdia")
                .box(new Box("mdhd").u32(0).u32(0).u32(0).u32(1000).u32(duration).u16(0x55C4).u16(0))
                .box(new Box("hdlr").u32(0).u32(0).ascii("vide").zeros(12).ascii("VideoHandler").u8(0))
                .box(minf);
        Box tkhd = new Box("tkhd").u32(3).u32(0).u32(0).u32(1).u32(0).u32(duration).zeros(8)
                .u16(0).u16(0).u16(0).u16(0).matrix().u32(32 << 16).u32(32 << 16);
        Box mvhd = new Box("mvhd").u32(0).u32(0).u32(0).u32(1000).u32(duration).u32(0x10000).u16(0x100)
                .zeros(10).matrix().zeros(24).u32(2);
        return new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(mdia));
    }

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0).u(8, 10).ue(0); // Baseline, level 1, id 0
        b.ue(0).ue(2).ue(0).u(1, 0); // frame_num 4 bits, POC type 2, no references, no gaps
        b.ue(1).ue(1).u(1, 1).u(1, 1).u(1, 0).u(1, 0); // 2 x 2 macroblocks, frames, no cropping, no VUI
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0); // CAVLC, one slice group
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0); // QP 26, deblocking control present
        return b.trailing();
    }

    private static byte[] idr(int idrPicId) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId); // first macroblock, I slice, PPS 0, frame_num 0
        b.u(1, 0).u(1, 0).se(0).ue(1); // ref pic marking, QP delta 0, no deblocking
        for (int mb = 0; mb < MACROBLOCKS; mb++) {
            b.ue(25).align(); // I_PCM
            for (int i = 0; i < 256; i++) {
                b.u(8, Y);
            }
            for (int i = 0; i < 64; i++) {
                b.u(8, CB);
            }
            for (int i = 0; i < 64; i++) {
                b.u(8, CR);
            }
        }
        return b.trailing();
    }

    /** A NAL unit (reference, of the type) around the payload, with emulation prevention bytes. */
    private static byte[] nal(int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60 | type);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros == 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** An H.264 bit string. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1).align();
            return out.toByteArray();
        }
    }

    /** An ISO base media box: its type, then what is written into it. */
    private static final class Box {
        private final String type;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Box(String type) {
            this.type = type;
        }

        Box u8(int value) {
            body.write(value);
            return this;
        }

        Box u16(int value) {
            return u8(value >> 8).u8(value);
        }

        Box u32(int value) {
            return u16(value >>> 16).u16(value);
        }

        Box zeros(int count) {
            return bytes(new byte[count]);
        }

        Box ascii(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        Box bytes(byte[] bytes) {
            body.write(bytes, 0, bytes.length);
            return this;
        }

        Box box(Box child) {
            return bytes(child.bytes());
        }

        /** The unity transformation matrix. */
        Box matrix() {
            return u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        byte[] body() {
            return body.toByteArray();
        }

        byte[] bytes() {
            return new Box("").u32(8 + body.size()).ascii(type).bytes(body()).body();
        }
    }
}
