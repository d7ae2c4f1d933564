/*
 * Builds an in-memory Ogg Opus stream with one logical stream. writeHeaders emits the OpusHead
 * page, flagged as beginning of stream, and then the OpusTags page. writeFrame puts each Opus
 * packet on its own page after advancing the granule position by 960 samples, and finish appends
 * an empty end-of-stream page. Every page goes through writePage, which stamps the serial number,
 * the shared pageSequence counter and the current granulePosition, then fills in the Ogg CRC
 * before appending the page to the buffer. writeFrame writes the headers on first use, and
 * toByteArray returns everything written so far.
 */
package com.cyririo.sync;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Minimal Ogg Opus muxer for voice recordings. One logical stream,
 * 20ms frames (960 samples @ 48kHz), mono.
 *
 * Spec: RFC 3533 (Ogg base) + RFC 7845 (Opus encapsulation).
 *
 * Layout:
 *   Page 0:     OpusHead, BOS
 *   Page 1:     OpusTags
 *   Pages 2..N: one Opus packet per page (granule position cumulative sample count)
 *   Last page:  empty, EOS
 *
 * Intentionally one-page-per-packet for simplicity.
 */
public final class OggOpusWriter {

    public static final int OPUS_SAMPLE_RATE = 48000;
    public static final int SAMPLES_PER_FRAME = 960;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
    private final int serialNumber;
    private int pageSequence = 0;
    /**
     * Running total of samples written, stamped into every page header. Only writeFrame advances
     * it, so both header pages carry 0; after three frames it is 2880.
     */
    private long granulePosition = 0;
    private boolean headersWritten = false;

    public OggOpusWriter(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public OggOpusWriter() {
        this((int) (System.nanoTime() & 0x7FFFFFFF));
    }

    public void writeHeaders() {
        if (headersWritten) return;
        writePage(buildOpusHead(), true, false);
        writePage(buildOpusTags(), false, false);
        headersWritten = true;
    }

    public void writeFrame(byte[] opusFrame) {
        if (!headersWritten) writeHeaders();
        // Advanced before writePage so each page's granule position counts the samples of the
        // packet it carries: the first frame page gets 960, not 0.
        granulePosition += SAMPLES_PER_FRAME;
        writePage(opusFrame, false, false);
    }

    public void finish() {
        // An empty payload becomes a page with a single zero-length segment, and its granule
        // position repeats the total after the last frame.
        writePage(new byte[0], false, true);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private static byte[] buildOpusHead() {
        ByteBuffer bb = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OpusHead".getBytes());
        bb.put((byte) 1);          // version
        bb.put((byte) 1);          // channels (mono)
        bb.putShort((short) 312);  // pre-skip (~6.5ms at 48k)
        bb.putInt(OPUS_SAMPLE_RATE);
        bb.putShort((short) 0);    // output gain
        bb.put((byte) 0);          // channel mapping family
        return bb.array();
    }

    private static byte[] buildOpusTags() {
        byte[] vendor = "NovaSyncPlugin".getBytes();
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + vendor.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("OpusTags".getBytes());
        bb.putInt(vendor.length);
        bb.put(vendor);
        bb.putInt(0); // no user comments
        return bb.array();
    }

    private void writePage(byte[] payload, boolean bos, boolean eos) {
        // Ogg lacing splits an n-byte payload into n/255 segments of 255 plus one final segment of
        // n%255. A length that is an exact multiple of 255 therefore ends with a 0 segment that
        // marks the packet's end. For example, 600 bytes gives 255, 255, 90, and 510 bytes gives
        // 255, 255, 0.
        int numSegments = (payload.length / 255) + 1;
        if (numSegments > 255) {
            throw new IllegalArgumentException("Opus frame too large for single page: " + payload.length);
        }
        byte[] segTable = new byte[numSegments];
        int remaining = payload.length;
        for (int i = 0; i < numSegments - 1; i++) {
            segTable[i] = (byte) 255;
            remaining -= 255;
        }
        segTable[numSegments - 1] = (byte) remaining;

        byte headerType = 0;
        if (bos) headerType |= 0x02;
        if (eos) headerType |= 0x04;

        int pageSize = 27 + numSegments + payload.length;
        ByteBuffer bb = ByteBuffer.allocate(pageSize).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x4F); bb.put((byte) 0x67); bb.put((byte) 0x67); bb.put((byte) 0x53); // "OggS"
        bb.put((byte) 0);             // stream structure version
        bb.put(headerType);
        bb.putLong(granulePosition);
        bb.putInt(serialNumber);
        bb.putInt(pageSequence++);
        bb.putInt(0);                 // checksum placeholder
        bb.put((byte) numSegments);
        bb.put(segTable);
        bb.put(payload);

        byte[] pageBytes = bb.array();
        // The CRC is computed over the whole page while the checksum field is still zero. It is
        // then written little-endian into bytes 22 to 25, where that field sits in the 27-byte
        // header.
        int crc = crc32(pageBytes);
        pageBytes[22] = (byte) (crc & 0xFF);
        pageBytes[23] = (byte) ((crc >>> 8) & 0xFF);
        pageBytes[24] = (byte) ((crc >>> 16) & 0xFF);
        pageBytes[25] = (byte) ((crc >>> 24) & 0xFF);
        out.write(pageBytes, 0, pageBytes.length);
    }

    // Ogg-specific CRC-32 (polynomial 0x04C11DB7, non-reflected, init 0, xor 0)
    private static final int[] CRC_TABLE = buildCrcTable();

    private static int[] buildCrcTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80000000) != 0) {
                    crc = (crc << 1) ^ 0x04C11DB7;
                } else {
                    crc <<= 1;
                }
            }
            table[i] = crc;
        }
        return table;
    }

    static int crc32(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ (b & 0xFF)) & 0xFF];
        }
        return crc;
    }
}
