package com.cyririo.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a single Opus packet (as received from Simple Voice Chat) into its
 * constituent frames per RFC 6716 §3.1.
 *
 * Opus allows up to 48 frames per packet when bits 0-1 of the TOC are set to 3
 * ("arbitrary number of frames"). Splitting such packets lets playback decode
 * each frame separately instead of treating the whole packet as one frame.
 *
 * Handled modes:
 *   • c=0, c=1, c=2 — returned unchanged as a single packet.
 *   • c=3 — 1–48 frames; VBR flag bit 7, padding bit 6, M = bits 0–5.
 *
 * When parsing fails we fall back to returning the packet as a single frame so
 * the journal never drops audio.
 */
public final class OpusPacketSplitter {

    private OpusPacketSplitter() {}

    /**
     * Split an Opus packet into constituent frames.
     *
     * @param packet TOC byte + payload, exactly as Simple Voice Chat delivers it
     * @return list of self-contained Opus packets (each prefixed with its own TOC)
     */
    public static List<byte[]> split(byte[] packet) {
        if (packet == null || packet.length < 1) {
            return Collections.emptyList();
        }

        int toc = packet[0] & 0xFF;
        int c = toc & 0x03;

        // Codes 0 to 2 pass through unchanged, so the output may be the caller's own array.
        if (c != 3) {
            // Not a code 3 packet — passed through unchanged.
            return Collections.singletonList(packet);
        }

        if (packet.length < 2) {
            // Code 3 needs a frame-count byte; treat as one frame fallback.
            return Collections.singletonList(packet);
        }

        int frameCountByte = packet[1] & 0xFF;
        boolean v = ((frameCountByte >>> 7) & 0x01) == 1;   // VBR
        boolean p = ((frameCountByte >>> 6) & 0x01) == 1;   // Padding
        int m = frameCountByte & 0x3F;                       // Frame count 1..48

        if (m < 1 || m > 48) {
            return Collections.singletonList(packet);
        }

        int idx = 2;
        int padding = 0;

        if (p) {
            // Read padding length bytes (RFC 6716 §3.2.5).
            while (idx < packet.length) {
                int b = packet[idx++] & 0xFF;
                if (b == 255) {
                    // A padding byte of 255 adds 254 and means another length byte follows; 255,10
                    // means 264 bytes of padding.
                    padding += 254;
                } else {
                    padding += b;
                    break;
                }
            }
        }

        // Determine per-frame sizes.
        int[] frameSizes = new int[m];
        if (v) {
            // VBR: M-1 size bytes via 1-or-2-byte length encoding, last size implicit.
            int sumOfSpecified = 0;
            for (int i = 0; i < m - 1; i++) {
                if (idx >= packet.length) return Collections.singletonList(packet);
                int b1 = packet[idx++] & 0xFF;
                int size;
                if (b1 < 252) {
                    size = b1;
                } else {
                    if (idx >= packet.length) return Collections.singletonList(packet);
                    int b2 = packet[idx++] & 0xFF;
                    // Two-byte sizes cover 252..1275; for example 252,1 means 256.
                    size = b1 + 4 * b2;
                }
                frameSizes[i] = size;
                sumOfSpecified += size;
            }
            // Padding sits at the end of the packet, so it is excluded from the body the last
            // frame takes.
            int bodyBytes = packet.length - idx - padding;
            int lastSize = bodyBytes - sumOfSpecified;
            if (lastSize < 0) return Collections.singletonList(packet);
            frameSizes[m - 1] = lastSize;
        } else {
            // CBR: body split equally among M frames.
            int totalBody = packet.length - idx - padding;
            // In CBR every frame has the same size, so a body that does not divide evenly is
            // treated as unparseable.
            if (totalBody < 0 || totalBody % m != 0) return Collections.singletonList(packet);
            int each = totalBody / m;
            for (int i = 0; i < m; i++) frameSizes[i] = each;
        }

        // Build the individual packets: each gets the original TOC byte (code 0)
        // plus its own frame body. The decoder only needs the TOC's mode bits —
        // packet length is derived from our framing.
        int newToc = toc & 0xFC;
        List<byte[]> out = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            int sz = frameSizes[i];
            // Any out-of-range size returns the whole original packet instead of a partial list,
            // so no audio is dropped.
            if (sz < 0 || idx + sz > packet.length - padding) {
                // Corrupt body — bail out wholesale.
                return Collections.singletonList(packet);
            }
            byte[] sub = new byte[1 + sz];
            sub[0] = (byte) newToc;
            System.arraycopy(packet, idx, sub, 1, sz);
            out.add(sub);
            idx += sz;
        }
        return out;
    }
}
