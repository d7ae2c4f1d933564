package com.cyririo.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal RFC 3533 Ogg container reader that extracts Opus packets.
 * Skips the OpusHead and OpusTags header packets — you only get the audio data.
 */
public final class OggOpusReader {

    public static List<byte[]> extractOpusFrames(byte[] ogg) {
        List<byte[]> frames = new ArrayList<>();
        // 27 bytes is the fixed Ogg page header size before the segment table. Short or non-Ogg
        // input gives an empty list, not an error.
        if (ogg == null || ogg.length < 27) return frames;
        if (ogg[0] != 'O' || ogg[1] != 'g' || ogg[2] != 'g' || ogg[3] != 'S') return frames;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ogg));
        try {
            // Continuation buffer for packets split across pages (lacing == 255 multi-segment)
            ByteArrayOutputStream pending = null;
            while (in.available() >= 27) {
                int magic0 = in.readUnsignedByte();
                int magic1 = in.readUnsignedByte();
                int magic2 = in.readUnsignedByte();
                int magic3 = in.readUnsignedByte();
                if (magic0 != 'O' || magic1 != 'g' || magic2 != 'g' || magic3 != 'S') break;
                // version(1)
                in.readUnsignedByte();
                int headerType = in.readUnsignedByte();
                // granule pos (8), serial (4), page seq (4), crc (4)
                skip(in, 8);
                skip(in, 4);
                skip(in, 4);
                skip(in, 4);
                int nsegs = in.readUnsignedByte();
                int[] segLens = new int[nsegs];
                int totalSegBytes = 0;
                for (int i = 0; i < nsegs; i++) {
                    segLens[i] = in.readUnsignedByte();
                    totalSegBytes += segLens[i];
                }
                // A page whose body runs past the end of the data stops parsing; packets already
                // collected are still returned.
                if (totalSegBytes > in.available()) break;

                // Read segment bodies into a single buffer
                ByteArrayOutputStream current = (pending != null && (headerType & 0x01) != 0) ? pending : new ByteArrayOutputStream();
                // Without the continuation flag, any unfinished packet from the previous page is
                // discarded.
                if ((headerType & 0x01) == 0) pending = null; // new packet starts here
                for (int i = 0; i < nsegs; i++) {
                    byte[] seg = new byte[segLens[i]];
                    if (segLens[i] > 0) in.readFully(seg);
                    current.write(seg, 0, seg.length);
                    // A segment of length < 255 terminates the current packet.
                    if (segLens[i] < 255) {
                        byte[] pkt = current.toByteArray();
                        current.reset();
                        // Skip OpusHead / OpusTags header packets
                        if (!isHeaderPacket(pkt)) {
                            frames.add(pkt);
                        }
                    }
                }
                // If the last segment was exactly 255, the packet continues on next page.
                if (nsegs > 0 && segLens[nsegs - 1] == 255) {
                    // Carries the partial bytes to the next page; a stream that ends here drops
                    // them.
                    pending = current;
                }
            }
        } catch (IOException ignored) {
            // Best-effort — return what we got.
        }
        return frames;
    }

    /**
     * Checks only the 8-byte magic, so an audio packet starting with those bytes would also be
     * dropped.
     */
    private static boolean isHeaderPacket(byte[] pkt) {
        // OpusHead starts with "OpusHead" magic, OpusTags with "OpusTags"
        if (pkt.length >= 8) {
            if (pkt[0] == 'O' && pkt[1] == 'p' && pkt[2] == 'u' && pkt[3] == 's'
                    && pkt[4] == 'H' && pkt[5] == 'e' && pkt[6] == 'a' && pkt[7] == 'd') return true;
            if (pkt[0] == 'O' && pkt[1] == 'p' && pkt[2] == 'u' && pkt[3] == 's'
                    && pkt[4] == 'T' && pkt[5] == 'a' && pkt[6] == 'g' && pkt[7] == 's') return true;
        }
        return false;
    }

    private static void skip(DataInputStream in, int n) throws IOException {
        long rem = n;
        while (rem > 0) {
            long s = in.skip(rem);
            // DataInputStream.skip may skip fewer bytes than asked, so it loops; zero progress
            // means the data is truncated.
            if (s <= 0) throw new IOException("truncated Ogg header");
            rem -= s;
        }
    }
}
