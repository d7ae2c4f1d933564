package com.cyririo.sync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal WebM/Matroska parser that extracts the Opus audio frames
 * from a webm blob.
 *
 * We don't need full Matroska semantics \u2014 we only need:
 *   - Segment \u2192 Cluster \u2192 SimpleBlock / BlockGroup
 *   - SimpleBlock/Block header: track number, timecode, flags
 *   - The frame payloads (raw Opus packets)
 *
 * Block body layout:
 *   track number (var-int)
 *   timecode (signed 16-bit big-endian)
 *   flags (1 byte; bits 1-2 = lacing type)
 *   payload frames. If laced, payload starts with
 *   1 byte "number of frames - 1" + per-frame sizes.
 *
 * Element IDs used:
 *   0x1A45DFA3 = EBML header (skip)
 *   0x18538067 = Segment
 *   0x1F43B675 = Cluster
 *   0xA0       = BlockGroup
 *   0xA1       = Block (within BlockGroup)
 *   0xA3       = SimpleBlock
 */
public final class WebMOpusReader {

    private static final long ID_SEGMENT      = 0x18538067L;
    private static final long ID_EBML         = 0x1A45DFA3L;
    private static final long ID_CLUSTER      = 0x1F43B675L;
    private static final long ID_BLOCKGROUP   = 0xA0L;
    private static final long ID_BLOCK        = 0xA1L;
    private static final long ID_SIMPLEBLOCK  = 0xA3L;

    private final DataInputStream in;
    private long totalLength;
    private long position = 0;

    private WebMOpusReader(byte[] data) {
        this.in = new DataInputStream(new ByteArrayInputStream(data));
        this.totalLength = data.length;
    }

    /**
     * Parse a webm blob and return all Opus packets found inside it.
     * On a parse failure, returns the packets read so far (possibly none).
     */
    public static List<byte[]> extractOpusFrames(byte[] webm) {
        WebMOpusReader r = new WebMOpusReader(webm);
        List<byte[]> out = new ArrayList<>();
        try {
            r.parseRoot(out);
        } catch (Exception e) {
            // Silently return what we have (could be empty list)
        }
        return out;
    }

    /* ---------- internals ---------- */

    private void parseRoot(List<byte[]> out) throws IOException {
        // The loop runs until every byte of the blob is consumed; an EOF or a malformed var-int
        // throws out of here, and extractOpusFrames then returns whatever frames were collected up
        // to that point.
        while (position < totalLength) {
            long id = readVarInt(true);
            long size = readVarInt(false);
            // readVarInt(false) strips the length marker, so the result is never negative; this
            // check only guards a value that cannot occur, and an all-ones "unknown size" arrives
            // as a large positive number.
            if (size < 0) return; // unknown / corrupt
            if (id == ID_EBML) {
                // EBML header: skip
                skipBytes(size);
            } else if (id == ID_SEGMENT) {
                parseSegment(out, size);
            } else if (id == ID_CLUSTER) {
                // Top-level cluster
                parseCluster(out, size);
            } else {
                skipBytes(size);
            }
        }
    }

    private void parseSegment(List<byte[]> out, long segSize) throws IOException {
        // The -1 branch cannot be taken with sizes from readVarInt(false), so the segment always
        // ends at position + segSize.
        long segEnd = (segSize == -1) ? totalLength : position + segSize;
        while (position < segEnd) {
            long id = readVarInt(true);
            long size = readVarInt(false);
            if (size < 0) {
                return;
            }
            if (id == ID_CLUSTER) {
                parseCluster(out, size);
            } else {
                // Skip non-cluster elements (Info, Tracks, etc.)
                skipBytes(size);
            }
        }
    }

    private void parseCluster(List<byte[]> out, long clSize) throws IOException {
        // Cluster and BlockGroup bounds are relative to the current position, which must equal the
        // stream's offset; every read below has to advance position by the same number of bytes it
        // consumes.
        long clEnd = position + clSize;
        while (position < clEnd) {
            long id = readVarInt(true);
            long size = readVarInt(false);
            if (size < 0) return;
            if (id == ID_SIMPLEBLOCK) {
                // Block sizes are narrowed to int; readBlock works in int offsets, so blocks over
                // 2 GiB are not handled.
                readBlock(out, (int) size);
            } else if (id == ID_BLOCKGROUP) {
                parseBlockGroup(out, size);
            } else if (id == ID_CLUSTER) {
                // A cluster of unknown size ends where the next cluster begins.
                clEnd = position + size;
            } else {
                skipBytes(size);
            }
        }
    }

    private void parseBlockGroup(List<byte[]> out, long bgSize) throws IOException {
        long bgEnd = position + bgSize;
        while (position < bgEnd) {
            long id = readVarInt(true);
            long size = readVarInt(false);
            if (size < 0) return;
            if (id == ID_BLOCK) {
                readBlock(out, (int) size);
            } else {
                skipBytes(size);
            }
        }
    }

    /**
     * Position must be advanced by hand after each raw read on the stream, because readVarInt and
     * skipBytes are the only helpers that update it themselves.
     */
    private void readBlock(List<byte[]> out, int blockSize) throws IOException {
        // Block body starts at 'position' (no size prefix \u2014 the var-size
        // already told us how far to read).
        int bodyStart = (int) position;
        // Track number (var-int)
        readVarInt(false);
        // Timecode (signed 16-bit big-endian) + flags (1 byte)
        in.readByte();
        in.readByte();
        position += 2;
        int flags = in.readUnsignedByte();
        position += 1;

        // Bits 1-2 of the flags byte give the lacing mode. Example: flags 0x06 gives (0x06 >>> 1)
        // & 3 = 3, EBML lacing.
        int lacingType = (flags >>> 1) & 0x03; // 0 = none, 1 = Xiph, 2 = fixed, 3 = EBML
        // Payload length = block size minus the header bytes consumed so far.
        int payloadLen = blockSize - (int) (position - bodyStart);
        if (payloadLen > totalLength - position) {
            throw new EOFException("block exceeds available data");
        }

        // A block whose header fills or overruns its declared size yields no frame; skipBytes
        // ignores a zero or negative count, so nothing is consumed.
        if (payloadLen <= 0) {
            skipBytes(payloadLen);
            return;
        }

        if (lacingType == 0) {
            // No lacing: the single payload is one complete block.
            byte[] frame = new byte[payloadLen];
            in.readFully(frame);
            position += payloadLen;
            out.add(frame);
        } else {
            // Laced: first byte = number of frames - 1
            int numFrames = in.readUnsignedByte();
            position += 1;
            // The stored byte is the frame count minus one, so the range is 1 to 256 frames.
            numFrames += 1;
            int remainingLen = payloadLen - 1; // we just consumed 1 byte

            // Parse frame sizes (the last frame's size is derived from the rest)
            int[] sizes = new int[numFrames];
            switch (lacingType) {
                case 1: { // Xiph-style: sizes encoded as (0xFF repeats until non-0xFF)
                    int usedForSizes = 0;
                    // Each size is a run of bytes summed until a byte below 0xFF appears. Example:
                    // FF FF 10 gives 255 + 255 + 16 = 526.
                    for (int i = 0; i < numFrames - 1; i++) {
                        int v = 0;
                        int b;
                        do {
                            b = in.readUnsignedByte();
                            usedForSizes++;
                            v += b;
                        } while (b == 0xFF);
                        sizes[i] = v;
                    }
                    position += usedForSizes;
                    // Last frame: total minus sum of others minus header bytes
                    int used = usedForSizes + sum(sizes, numFrames - 1);
                    // The last frame takes what is left after the size bytes and the earlier
                    // frames; if it comes out zero or negative, the extraction loop discards the
                    // rest of the block.
                    sizes[numFrames - 1] = remainingLen - used;
                    break;
                }
                case 2: { // Fixed-size: every frame is the same size
                    // Integer division drops any remainder. Example: 100 payload bytes across 3
                    // frames gives three 33-byte frames, and the final byte is never read.
                    int frameSize = remainingLen / numFrames;
                    for (int i = 0; i < numFrames; i++) sizes[i] = frameSize;
                    break;
                }
                case 3: { // EBML-style: first size as var-int, then signed var-int deltas
                    int headerStart = (int) position;
                    sizes[0] = (int) readVarInt(false);
                    int acc = sizes[0];
                    // The deltas are cumulative: each frame's size is the previous size plus the
                    // signed delta. Example: 300, then +10, gives 310.
                    for (int i = 1; i < numFrames - 1; i++) {
                        long delta = readSignedVarInt();
                        acc = (int) (acc + delta);
                        sizes[i] = acc;
                    }
                    int sizeBytes = (int) (position - headerStart);
                    int used = sizeBytes + sum(sizes, numFrames - 1);
                    sizes[numFrames - 1] = remainingLen - used;
                    break;
                }
            }

            // Extract each frame
            for (int s : sizes) {
                // remainingLen is not reduced after each frame, so each size is only checked
                // against the whole payload; once a bad size is found the code skips remainingLen
                // bytes, even if earlier frames were already read.
                if (s <= 0 || s > remainingLen) {
                    // Bad sizes \u2014 skip to end of block
                    skipBytes(remainingLen);
                    return;
                }
                byte[] frame = new byte[s];
                in.readFully(frame);
                position += s;
                out.add(frame);
            }
        }
    }

    private static int sum(int[] arr, int upTo) {
        int s = 0;
        for (int i = 0; i < upTo; i++) s += arr[i];
        return s;
    }

    /** Read a signed EBML var-size (size byte encodes total length). */
    private long readSignedVarInt() throws IOException {
        long start = position;
        int b = in.readUnsignedByte();
        position += 1;
        // Count leading zero bits \u2192 length in bytes
        int bytes = 1;
        int mask = 0x80;
        // The leading zero bits of the first byte give the total length; a 0x00 first byte ends
        // the loop at bytes = 9 with mask 0.
        while ((b & mask) == 0 && bytes <= 8) {
            bytes++;
            mask >>>= 1;
        }
        // Mask off the length marker bit + remaining leading zeros
        long v = (b & (mask - 1));
        for (int i = 1; i < bytes; i++) {
            v = (v << 8) | in.readUnsignedByte();
            position += 1;
        }
        // Bias around (bytes*7 - 1) bits
        long bias = (1L << (bytes * 7 - 1)) - 1;
        return v - bias;
    }

    /**
     * Read a var-int (1 \u2026 8 bytes, unsigned, with length embedded).
     * If consume=true, the length marker bits are kept as-is
     * in the result; otherwise they are stripped.
     */
    private long readVarInt(boolean consume) throws IOException {
        int b = in.readUnsignedByte();
        position += 1;
        // A zero first byte has no length marker within 8 bytes, so it is rejected before the
        // length count.
        if (b == 0) {
            // Invalid leading byte
            throw new EOFException("var-int leading byte is 0");
        }
        int bytes = 1;
        int mask = 0x80;
        while ((b & mask) == 0 && bytes <= 8) {
            bytes++;
            mask >>>= 1;
        }
        if (bytes > 8) throw new IOException("var-int too wide: " + bytes);
        long v;
        // IDs keep their marker bits, so they match the constants as written, for example 0xA3 or
        // 0x1F43B675; sizes drop the marker, so 0x81 reads as 1.
        if (consume) {
            v = b;
        } else {
            v = (b & (mask - 1));
        }
        for (int i = 1; i < bytes; i++) {
            v = (v << 8) | in.readUnsignedByte();
            position += 1;
        }
        return v;
    }

    private void skipBytes(long n) throws IOException {
        long left = n;
        while (left > 0) {
            long s = in.skip(left);
            // skip may return fewer bytes than requested; a zero return means end of data, and the
            // parse loops then stop once the next read hits EOF.
            if (s <= 0) break;
            left -= s;
            position += s;
        }
    }
}
