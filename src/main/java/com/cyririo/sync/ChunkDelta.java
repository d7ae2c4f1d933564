package com.cyririo.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ChunkDelta — compressed, HMAC-signed binary delta for a 16×16 chunk column.
 *
 * Wire format:
 *
 *   [zlib blob] + [32-byte HMAC-SHA256 trailer]
 *
 * Inner payload BEFORE compression:
 *
 *   Header
 *   ------
 *   int8    version          currently 2 (1 and 2 are accepted when parsing)
 *   int32   chunkX           absolute chunk X
 *   int32   chunkZ           absolute chunk Z
 *   int64   levelSeed        world seed
 *   int64   sourceTimestampMs  unix epoch ms of the most recent change in this delta
 *   int8    nodeIdLen        length of nodeId string in bytes (UTF-8)
 *   bytes   nodeId           sender's node ID (up to 255 UTF-8 bytes)
 *   uint16  paletteSize      number of entries in block-state palette
 *   for each palette entry:
 *     uint16 entryLen
 *     bytes  entryUtf8       full block-state string
 *
 *   Block Array
 *   -----------
 *   int32   blockCount       number of mutation records that follow
 *   for each block:
 *     uint8   localXZ        (localX << 4) | localZ  — both 0..15
 *     uint16  localY         absolute Y + 64
 *     int64   tsMs           mutation timestamp in ms
 *     uint16  paletteIndex   index into palette[]
 *     uint8   isBreak        1 = destroy, 0 = place/update
 *
 *   NBT Block Entity Array (version 2+)
 *   ----------------------
 *   int32   nbtCount         number of block entities with NBT data
 *   for each nbt entry:
 *     uint8   localXZ        same packing as block array
 *     uint16  localY         absolute Y + 64
 *     int32   nbtLen         byte length of the NBT string (UTF-8, at most 512 KiB)
 *     bytes   nbtUtf8        NBT string
 *
 * Payload per block record: 1 + 2 + 8 + 2 + 1 = 14 bytes.
 */
public final class ChunkDelta {

    public static final int    VERSION     = 2;
    public static final int    HMAC_SIZE   = 32;
    private static final String HMAC_ALGO  = "HmacSHA256";

    public final int           chunkX;
    public final int           chunkZ;
    public final long          levelSeed;
    public final long          sourceTimestampMs; // most-recent mutation in this delta
    public final String        nodeId;            // sender's node ID
    public final List<Block>   blocks;            // in the order given at construction

    // -----------------------------------------------------------------------
    // Single block mutation record
    // -----------------------------------------------------------------------

    public static final class Block {
        public final int    x, y, z;     // absolute world coordinates
        public final String blockState;  // full block-state string
        public final long   tsMs;        // mutation timestamp (ms)
        public final boolean isBreak;
        public final String  nbt;       // serialized NBT data, or null

        public Block(int x, int y, int z, String blockState, long tsMs, boolean isBreak) {
            this(x, y, z, blockState, tsMs, isBreak, null);
        }

        public Block(int x, int y, int z, String blockState, long tsMs, boolean isBreak, String nbt) {
            this.x          = x;
            this.y          = y;
            this.z          = z;
            this.blockState = blockState;
            this.tsMs       = tsMs;
            this.isBreak    = isBreak;
            this.nbt        = nbt;
        }
    }

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    public ChunkDelta(int chunkX, int chunkZ, long levelSeed,
                      long sourceTimestampMs, String nodeId, List<Block> blocks) {
        this.chunkX           = chunkX;
        this.chunkZ           = chunkZ;
        this.levelSeed        = levelSeed;
        this.sourceTimestampMs = sourceTimestampMs;
        // A null nodeId is replaced so that serializePayload can always encode it.
        this.nodeId           = nodeId != null ? nodeId : "unknown";
        // The list is copied, so later changes to the caller's list do not affect this delta, and
        // the field is read-only.
        this.blocks           = Collections.unmodifiableList(new ArrayList<>(blocks));
    }

    /**
     * Builds a delta from BlockMutationSidecar mutation records. The source
     * timestamp is the largest mutation timestamp, or 0 for an empty list.
     *
     * @param cx           absolute chunk X
     * @param cz           absolute chunk Z
     * @param seed         world seed
     * @param nodeId       sender node ID
     * @param mutations    mutation records for this chunk
     */
    public static ChunkDelta fromSidecar(int cx, int cz, long seed, String nodeId,
                                          List<BlockMutationSidecar.Mutation> mutations) {
        if (mutations.isEmpty()) {
            return new ChunkDelta(cx, cz, seed, 0L, nodeId, List.of());
        }
        // Starting at 0 means the result is never negative. If every mutation timestamp is
        // negative, the source timestamp stays 0.
        long maxTs = 0;
        List<Block> blocks = new ArrayList<>(mutations.size());
        for (BlockMutationSidecar.Mutation m : mutations) {
            if (m.tsMs > maxTs) maxTs = m.tsMs;
            // Only an action equal to "break", ignoring case, marks a destroy. Every other action,
            // including null, becomes a place/update.
            blocks.add(new Block(m.x, m.y, m.z, m.blockState, m.tsMs,
                    "break".equalsIgnoreCase(m.action), m.nbt));
        }
        return new ChunkDelta(cx, cz, seed, maxTs, nodeId, blocks);
    }

    // -----------------------------------------------------------------------
    // Serialization (sender side)
    // -----------------------------------------------------------------------

    /**
     * Serialize + compress + HMAC-sign this delta.
     *
     * @param networkKey  HMAC key
     * @return complete wire frame
     * @throws IOException on any serialization error
     */
    public byte[] toWireBytes(String networkKey) throws IOException {
        byte[] payload   = serializePayload();
        byte[] compressed = zlibCompress(payload);
        byte[] hmac      = computeHmac(networkKey, compressed);

        // The layout is the compressed bytes followed immediately by the 32-byte HMAC, which is
        // what fromWireBytes splits on.
        byte[] wire = new byte[compressed.length + HMAC_SIZE];
        System.arraycopy(compressed, 0, wire, 0, compressed.length);
        System.arraycopy(hmac,       0, wire, compressed.length, HMAC_SIZE);
        return wire;
    }

    // -----------------------------------------------------------------------
    // Deserialization (receiver side)
    // -----------------------------------------------------------------------

    /**
     * Parse + verify + decompress a wire frame.
     *
     * @param wire        complete payload including trailing 32-byte HMAC
     * @param networkKey  same key as sender used
     * @return parsed ChunkDelta
     * @throws IOException on truncation, HMAC mismatch or format errors
     */
    public static ChunkDelta fromWireBytes(byte[] wire, String networkKey)
            throws IOException {
        // A valid frame needs more than the 32-byte trailer plus the 2-byte zlib header, so
        // anything of 34 bytes or fewer is rejected before any HMAC work.
        if (wire.length <= HMAC_SIZE + 2) {
            throw new IOException("ChunkDelta wire too short (" + wire.length + " bytes)");
        }
        int compressedLen = wire.length - HMAC_SIZE;
        // The HMAC covers the compressed bytes, not the inner payload, so the frame can be
        // verified before anything is inflated or parsed.
        byte[] compressed = Arrays.copyOf(wire, compressedLen);
        byte[] receivedHmac = Arrays.copyOfRange(wire, compressedLen, wire.length);

        // Verify HMAC before touching the data
        byte[] expectedHmac = computeHmac(networkKey, compressed);
        // MessageDigest.isEqual compares in time independent of where the bytes differ, so the
        // check does not reveal how many leading trailer bytes matched.
        if (!MessageDigest.isEqual(receivedHmac, expectedHmac)) {
            throw new IOException("ChunkDelta HMAC mismatch — message rejected");
        }

        byte[] payload = zlibDecompress(compressed);
        return parsePayload(payload);
    }

    // -----------------------------------------------------------------------
    // Internal — serialize / parse
    // -----------------------------------------------------------------------

    private byte[] serializePayload() throws IOException {
        // Build block-state palette + index
        List<String> palette      = new ArrayList<>();
        Map<String, Integer> paletteIndex = new LinkedHashMap<>();
        for (Block b : blocks) {
            if (!paletteIndex.containsKey(b.blockState)) {
                // Each index is the entry's position in the palette list, assigned in
                // first-appearance order. The receiver depends on that order to resolve
                // paletteIndex.
                paletteIndex.put(b.blockState, palette.size());
                palette.add(b.blockState);
            }
        }
        // This check runs before any byte is written, so an oversized palette produces no partial
        // output.
        if (palette.size() > 0xFFFF) {
            throw new IOException("Palette overflow (>65535 unique block states)");
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        DataOutputStream      dos = new DataOutputStream(bos);

        // --- Header ---
        byte[] nodeIdBytes = nodeId.getBytes(StandardCharsets.UTF_8);
        if (nodeIdBytes.length > 255) {
            throw new IOException("nodeId too long (>255 bytes UTF-8)");
        }

        // The writer always emits the current version, so every frame it writes includes the NBT
        // section.
        dos.writeByte(VERSION);
        dos.writeInt(chunkX);
        dos.writeInt(chunkZ);
        dos.writeLong(levelSeed);
        dos.writeLong(sourceTimestampMs);
        // The length fits in one byte because of the 255 check above, and the reader reads it back
        // as unsigned.
        dos.writeByte(nodeIdBytes.length);
        dos.write(nodeIdBytes);

        // --- Palette ---
        dos.writeShort(palette.size());
        for (String entry : palette) {
            byte[] eb = entry.getBytes(StandardCharsets.UTF_8);
            if (eb.length > 0xFFFF) {
                throw new IOException("Block-state string too long (>65535 UTF-8 bytes)");
            }
            dos.writeShort(eb.length);
            dos.write(eb);
        }

        // --- Block Array ---
        dos.writeInt(blocks.size());
        for (Block b : blocks) {
            // The & 0xF mask takes the position inside the chunk using two's complement, so
            // negative coordinates work too. For example, x = -11 gives 5, which matches the
            // rebuild on the receiver side.
            int localX  = (b.x & 0xF);
            int localZ  = (b.z & 0xF);
            dos.writeByte((localX << 4) | localZ);
            // writeShort keeps the low 16 bits, so only y from -64 to 65471 round-trips through
            // the +64 offset.
            dos.writeShort(b.y + 64);        // absolute Y offset
            dos.writeLong(b.tsMs);
            // This lookup never returns null, because every block's state was added to the index
            // above. The palette size check keeps each index within uint16.
            dos.writeShort(paletteIndex.get(b.blockState));
            dos.writeByte(b.isBreak ? 1 : 0);
        }

        // --- NBT Block Entity Array ---
        // Collect entries with non-null, non-empty NBT
        List<Block> nbtBlocks = new ArrayList<>();
        for (Block b : blocks) {
            // Empty NBT strings are dropped here, so after a round trip they come back as null,
            // the same as having no NBT.
            if (b.nbt != null && !b.nbt.isEmpty()) {
                nbtBlocks.add(b);
            }
        }
        // This count can be smaller than blocks.size(). Each NBT entry is matched to its block by
        // position, not by list index.
        dos.writeInt(nbtBlocks.size());
        for (Block b : nbtBlocks) {
            int localX = (b.x & 0xF);
            int localZ = (b.z & 0xF);
            dos.writeByte((localX << 4) | localZ);
            dos.writeShort(b.y + 64);
            byte[] nb = b.nbt.getBytes(StandardCharsets.UTF_8);
            // This limit must stay equal to the reader's 512 * 1024 check, or valid frames would
            // be rejected on receipt.
            if (nb.length > 512 * 1024) {
                // Cap at 512 KB per block entity
                throw new IOException(
                        "NBT too large (" + nb.length + " bytes) at " + b.x + "," + b.y + "," + b.z);
            }
            dos.writeInt(nb.length);
            dos.write(nb);
        }

        dos.flush();
        return bos.toByteArray();
    }

    private static ChunkDelta parsePayload(byte[] payload) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));

        // The version is read unsigned, so a high first byte shows up as a large number and is
        // rejected, not treated as negative.
        int version = dis.readUnsignedByte();
        // Both 1 and 2 are accepted. A version 1 payload ends after the block array and has no NBT
        // section.
        if (version < 1 || version > VERSION) {
            throw new IOException("Unsupported ChunkDelta version: " + version);
        }

        int    cx        = dis.readInt();
        int    cz        = dis.readInt();
        long   seed      = dis.readLong();
        long   sourceTs  = dis.readLong();

        int    nodeIdLen = dis.readUnsignedByte();
        byte[] nodeIdBytes = new byte[nodeIdLen];
        dis.readFully(nodeIdBytes);
        String nodeId = new String(nodeIdBytes, StandardCharsets.UTF_8);

        // Palette
        int paletteSize = dis.readUnsignedShort();
        List<String> palette = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            int strLen = dis.readUnsignedShort();
            byte[] strBytes = new byte[strLen];
            dis.readFully(strBytes);
            palette.add(new String(strBytes, StandardCharsets.UTF_8));
        }

        // Block array
        int blockCount = dis.readInt();
        // A corrupt or crafted negative count is rejected here. Otherwise the ArrayList
        // constructor below would throw an IllegalArgumentException instead of an IOException.
        if (blockCount < 0) throw new IOException("Block count overflow in payload");

        List<Block> blocks = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            int  packedXZ = dis.readUnsignedByte();
            int  localX   = (packedXZ >> 4) & 0xF;
            int  localZ   = packedXZ & 0xF;
            int  yOffset  = dis.readUnsignedShort();
            int  y        = yOffset - 64;        // undo the +64 offset
            long tsMs     = dis.readLong();
            int  palIdx   = dis.readUnsignedShort();
            if (palIdx >= palette.size()) {
                throw new IOException("Palette index out of range: " + palIdx);
            }
            // Any byte other than 1 reads as a place/update.
            boolean isBreak = dis.readUnsignedByte() == 1;

            // cx << 4 has its low 4 bits clear, so OR-ing in the local offset rebuilds the
            // absolute coordinate, negatives included. For example, cx = -1 and localX = 5 give
            // -16 | 5 = -11.
            int absX = (cx << 4) | localX;
            int absZ = (cz << 4) | localZ;
            // Blocks start without NBT. The NBT section below fills it in by replacing the record.
            blocks.add(new Block(absX, y, absZ, palette.get(palIdx), tsMs, isBreak));
        }

        // NBT Block Entity Array (version 2+)
        if (version >= 2) {
            int nbtCount = dis.readInt();
            if (nbtCount < 0) throw new IOException("NBT count overflow");

            // Build a lookup map for block position → index in the blocks list
            Map<Long, Integer> coordIndex = new HashMap<>(nbtCount * 2 + 1);
            for (int i = 0; i < blocks.size(); i++) {
                Block b = blocks.get(i);
                coordIndex.put(packCoord(b.x, b.y, b.z), i);
            }

            for (int i = 0; i < nbtCount; i++) {
                int packedXZ = dis.readUnsignedByte();
                int localX   = (packedXZ >> 4) & 0xF;
                int localZ   = packedXZ & 0xF;
                int y        = dis.readUnsignedShort() - 64;
                int nLen     = dis.readInt();
                if (nLen < 0 || nLen > 512 * 1024) {
                    throw new IOException("NBT entry size out of range: " + nLen);
                }
                byte[] nb = new byte[nLen];
                dis.readFully(nb);
                String nbt = new String(nb, StandardCharsets.UTF_8);
                int absX = (cx << 4) | localX;
                int absZ = (cz << 4) | localZ;

                // Coordinates are rebuilt exactly as for the block array, so the packed key
                // matches only when position and Y agree.
                Integer idx = coordIndex.get(packCoord(absX, y, absZ));
                if (idx != null) {
                    Block prev = blocks.get(idx);
                    blocks.set(idx, new Block(prev.x, prev.y, prev.z,
                            prev.blockState, prev.tsMs, prev.isBreak, nbt));
                }
                // If no matching block was found in the main array, silently skip.
            }
        }

        return new ChunkDelta(cx, cz, seed, sourceTs, nodeId, blocks);
    }

    /** Pack (x, y, z) into a single long for hash-map lookups. */
    private static long packCoord(int x, int y, int z) {
        // The key keeps x shifted by 36, the low 28 bits of z shifted by 12, and the low 12 bits
        // of y, all combined with XOR.
        return ((long) x << 36) ^ ((long) (z & 0xFFFFFFF) << 12) ^ ((long) (y & 0xFFF));
    }

    // -----------------------------------------------------------------------
    // Compression helpers
    // -----------------------------------------------------------------------

    static byte[] zlibCompress(byte[] input) throws IOException {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(input);
        deflater.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            bos.write(buf, 0, n);
        }
        // end() releases the native zlib memory. The Deflater is not reused.
        deflater.end();
        return bos.toByteArray();
    }

    static byte[] zlibDecompress(byte[] input) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        // The initial size is only a guess; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length * 4);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // The inflater returns 0 without finishing when it needs more input or a
                // dictionary. Breaking here returns the partial output, and parsePayload then
                // fails with an EOFException instead of this loop spinning forever.
                if (n == 0 && !inflater.finished()) break;
                bos.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("zlib decompress failed: " + e.getMessage(), e);
        } finally {
            // The native inflater memory is released on both success and failure.
            inflater.end();
        }
        return bos.toByteArray();
    }

    // -----------------------------------------------------------------------
    // HMAC helper
    // -----------------------------------------------------------------------

    static byte[] computeHmac(String networkKey, byte[] data) throws IOException {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGO);
            mac.init(new SecretKeySpec(
                    networkKey.getBytes(StandardCharsets.UTF_8), HMAC_ALGO));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Checked JCA exceptions are wrapped in an IOException, so callers handle a single
            // exception type.
            throw new IOException("HMAC computation failed: " + e.getMessage(), e);
        }
    }

    // -----------------------------------------------------------------------
    // Diagnostic
    // -----------------------------------------------------------------------

    @Override
    public String toString() {
        return "ChunkDelta{cx=" + chunkX + ", cz=" + chunkZ
                + ", node=" + nodeId
                + ", blocks=" + blocks.size()
                + ", ts=" + sourceTimestampMs + "}";
    }

    /**
     * Fingerprint for deduplication — does NOT include the HMAC.
     * Two deltas covering the same chunk at the same timestamp with the same
     * number of mutations produce the same hash.
     */
    public String contentHash() {
        // Simple polynomial rolling hash
        long h = 1_000_000_007L;
        // Overflow wraps silently in long arithmetic. That is acceptable here because the value is
        // only used as a fingerprint.
        h = h * 31 + chunkX;
        h = h * 31 + chunkZ;
        // XOR-ing the high 32 bits into the low 32 bits lets the whole timestamp affect the hash.
        h = h * 31 + (sourceTimestampMs ^ (sourceTimestampMs >>> 32));
        h = h * 31 + blocks.size();
        // A negative h prints as its 16-digit two's complement hex form, so the output is always
        // 16 characters.
        return String.format("%016x", h);
    }
}
