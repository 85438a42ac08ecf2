/*
 * Parses a UnityFS bundle held wholly in memory and streams the concatenated decompressed bytes of
 * its data blocks. The constructor reads the big-endian header, decompresses the block-info table,
 * checks every block and node size against the output limit and the bytes available, and records
 * each block's file offset in order. Reads then decompress blocks lazily, one at a time, through
 * loadNextBlock, so only the current block's output is held beside the file. Blocks are either
 * stored raw or decoded by an LZ4 block decoder, and instances are built only through open because
 * the constructor is private.
 */
package com.gt.translate.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class UnityFsPayloadInputStream extends InputStream {
    /**
     * Caps on counts and metadata size bound the allocations driven by header values;
     * MAX_METADATA_BYTES is 8 MiB of decompressed block info.
     */
    private static final int MAX_BLOCKS = 4096;
    private static final int MAX_METADATA_BYTES = 8388608;
    private static final int MAX_NODES = 65536;
    /**
     * Whole bundle as read by open; every Block offset indexes into this array.
     */
    private final byte[] file;
    private final List<Block> blocks;
    private int blockIndex;
    /**
     * Decompressed bytes of the block loaded last; starting empty makes the first read load block
     * 0.
     */
    private byte[] current = new byte[0];
    private int currentOffset;

    private UnityFsPayloadInputStream(byte[] file, long outputLimit) throws IOException {
        this.file = file;
        Reader header = new Reader(file, 0, file.length);
        // The signature is read as a NUL-terminated string of at most 32 bytes before the
        // terminator.
        if (!"UnityFS".equals(header.cstr(32))) throw new IOException("not UnityFS");
        long format = header.u32();
        if (format < 6 || format > 9) throw new IOException("unsupported UnityFS format " + format);
        header.cstr(256); // player version
        header.cstr(256); // engine version
        long fileSize = header.u64();
        // Bytes beyond fileSize are ignored, but fileSize may not claim more than was actually
        // read.
        if (fileSize <= 0 || fileSize > file.length) throw new IOException("invalid UnityFS file size");
        int compressedInfoSize = checkedSize(header.u32(), "compressed block info");
        int infoSize = checkedSize(header.u32(), "block info");
        long flags = header.u32();
        if (compressedInfoSize <= 0 || infoSize <= 0 || infoSize > MAX_METADATA_BYTES) {
            throw new IOException("invalid UnityFS block info size");
        }
        // Bit 0x80 places the block info at the end of the file, bit 0x200 aligns the data blocks
        // to 16 bytes, and the low six bits (0x3f) give the block-info compression.
        boolean infoAtEnd = (flags & 0x80L) != 0;
        boolean blocksAligned = (flags & 0x200L) != 0;

        // From format 7 the header end is rounded up to 16, e.g. a header ending at 45 puts the
        // cursor at 48.
        int cursor = align16If(header.position(), format >= 7);
        int fileEnd = checkedSize(fileSize, "file size");
        // At the end, the info fills the last compressedInfoSize bytes before fileEnd, e.g.
        // fileEnd 1000 and size 100 give offset 900.
        int infoOffset = infoAtEnd ? fileEnd - compressedInfoSize : cursor;
        checkRange(infoOffset, compressedInfoSize, fileEnd, "block info");
        byte[] info = decompress(file, infoOffset, compressedInfoSize, infoSize, (int) (flags & 0x3fL));
        // With info at the end the blocks follow the header directly; otherwise they follow the
        // info.
        cursor = infoAtEnd ? cursor : infoOffset + compressedInfoSize;
        cursor = align16If(cursor, blocksAligned);
        // Blocks must stop before trailing block info, or at fileEnd when the info comes first.
        int dataEnd = infoAtEnd ? infoOffset : fileEnd;

        Reader infoReader = new Reader(info, 0, info.length);
        infoReader.skip(16); // uncompressed data hash
        int blockCount = checkedCount(infoReader.u32(), MAX_BLOCKS, "block count");
        List<BlockSpec> blockSpecs = new ArrayList<>(blockCount);
        long totalOutput = 0;
        long totalInput = 0;
        // Each block entry is uncompressed size, compressed size and 16-bit flags; all are
        // validated before any block is decompressed.
        for (int i = 0; i < blockCount; i++) {
            int uncompressed = checkedSize(infoReader.u32(), "block output");
            int compressed = checkedSize(infoReader.u32(), "block input");
            int blockFlags = infoReader.u16();
            int algorithm = blockFlags & 0x3f;
            // Only raw storage (0) and LZ4 codes 2 and 3 are accepted.
            if (algorithm != 0 && algorithm != 2 && algorithm != 3) {
                throw new IOException("unsupported UnityFS compression " + algorithm);
            }
            if (uncompressed <= 0 || compressed <= 0) throw new IOException("empty UnityFS block");
            // Running totals are capped so that output stays within outputLimit and input fits
            // between cursor and dataEnd, with no long overflow.
            totalOutput = checkedAdd(totalOutput, uncompressed, outputLimit, "UnityFS output");
            totalInput = checkedAdd(totalInput, compressed, (long) dataEnd - cursor, "UnityFS input");
            blockSpecs.add(new BlockSpec(uncompressed, compressed, algorithm));
        }
        int nodeCount = checkedCount(infoReader.u32(), MAX_NODES, "node count");
        // Node entries are validated and discarded; each range must lie inside the total output,
        // e.g. total 100 with offset 90 and size 20 is rejected because 20 > 10.
        for (int i = 0; i < nodeCount; i++) {
            long nodeOffset = infoReader.u64();
            long nodeSize = infoReader.u64();
            infoReader.u32(); // flags
            infoReader.cstr(4096);
            if (nodeOffset < 0 || nodeSize < 0 || nodeOffset > totalOutput || nodeSize > totalOutput - nodeOffset) {
                throw new IOException("invalid UnityFS node range");
            }
        }
        checkRange(cursor, checkedSize(totalInput, "compressed blocks"), dataEnd, "compressed blocks");
        blocks = new ArrayList<>(blockSpecs.size());
        int offset = cursor;
        // Blocks are packed back to back, so offsets accumulate compressed sizes, e.g. cursor 64
        // with sizes 100 and 50 gives offsets 64 and 164.
        for (BlockSpec spec : blockSpecs) {
            blocks.add(new Block(offset, spec.compressed, spec.uncompressed, spec.compression));
            offset += spec.compressed;
        }
    }

    /**
     * Both limits must be positive and fit in an int; the whole input is read into memory, up to
     * inputLimit, before any parsing, and the stream is not closed here.
     */
    static InputStream open(InputStream input, long inputLimit, long outputLimit) throws IOException {
        if (input == null || inputLimit <= 0 || inputLimit > Integer.MAX_VALUE
                || outputLimit <= 0 || outputLimit > Integer.MAX_VALUE) {
            throw new IOException("invalid UnityFS limits");
        }
        return new UnityFsPayloadInputStream(readBounded(input, (int) inputLimit), outputLimit);
    }

    /**
     * Allocates a one-byte array per call and delegates to the bulk read.
     */
    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    /**
     * Fills the request across block boundaries and returns a short count only once the last block
     * is drained; -1 means nothing was written.
     */
    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null) throw new NullPointerException("buffer");
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        int written = 0;
        while (written < length) {
            // A block is decompressed only when the previous one is fully consumed; no blocks left
            // ends the loop.
            if (currentOffset >= current.length && !loadNextBlock()) break;
            int count = Math.min(length - written, current.length - currentOffset);
            System.arraycopy(current, currentOffset, buffer, offset + written, count);
            currentOffset += count;
            written += count;
        }
        return written == 0 ? -1 : written;
    }

    private boolean loadNextBlock() throws IOException {
        if (blockIndex >= blocks.size()) return false;
        // blockIndex is advanced before decompressing, so each block is visited at most once.
        Block block = blocks.get(blockIndex++);
        current = decompress(file, block.offset, block.compressed, block.uncompressed, block.compression);
        currentOffset = 0;
        return true;
    }

    /**
     * The total is checked before each write, so an input one byte over limit fails; the initial
     * buffer capacity is capped at 64 KiB.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 65536));
        byte[] buffer = new byte[32_768];
        int total = 0;
        while (true) {
            int count = input.read(buffer);
            if (count < 0) return out.toByteArray();
            if (count == 0) continue;
            if (count > limit - total) throw new IOException("UnityFS input exceeds limit");
            out.write(buffer, 0, count);
            total += count;
        }
    }

    /**
     * Raw blocks are copied out; LZ4 blocks are decoded as sequences of a token, literal bytes, a
     * two-byte little-endian match offset and a match copy.
     */
    private static byte[] decompress(byte[] source, int offset, int compressedSize,
                                     int uncompressedSize, int compression) throws IOException {
        checkRange(offset, compressedSize, source.length, "compressed data");
        if (compression == 0) {
            if (compressedSize != uncompressedSize) {
                throw new IOException("uncompressed UnityFS block size mismatch");
            }
            return Arrays.copyOfRange(source, offset, offset + compressedSize);
        }
        if (compression != 2 && compression != 3) {
            throw new IOException("unsupported UnityFS compression " + compression);
        }
        byte[] output = new byte[uncompressedSize];
        int input = offset;
        int inputEnd = offset + compressedSize;
        int out = 0;
        while (input < inputEnd) {
            // The high nibble is the literal length and the low nibble the match length minus 4; a
            // nibble of 15 means extra length bytes follow.
            int token = source[input++] & 0xff;
            int literalLength = token >>> 4;
            if (literalLength == 15) {
                Length extended = extendedLength(source, input, inputEnd, literalLength);
                literalLength = extended.value;
                input = extended.position;
            }
            // Literals must fit in both the remaining input and the remaining output.
            if (literalLength > inputEnd - input || literalLength > output.length - out) {
                throw new IOException("invalid LZ4 literal range");
            }
            System.arraycopy(source, input, output, out, literalLength);
            input += literalLength;
            out += literalLength;
            if (input == inputEnd) break; // LZ4 block format permits the final sequence to be literal-only.
            if (inputEnd - input < 2) throw new IOException("truncated LZ4 match offset");
            int matchOffset = (source[input] & 0xff) | ((source[input + 1] & 0xff) << 8);
            input += 2;
            // The offset counts back from the current output position, so it must be at least 1
            // and at most the bytes already written.
            if (matchOffset <= 0 || matchOffset > out) {
                throw new IOException("invalid LZ4 match offset");
            }
            int matchLength = token & 15;
            if (matchLength == 15) {
                Length extended = extendedLength(source, input, inputEnd, matchLength);
                matchLength = extended.value;
                input = extended.position;
            }
            // Guards the addition of the implicit minimum match length of 4.
            if (matchLength > Integer.MAX_VALUE - 4) {
                throw new IOException("LZ4 match overflow");
            }
            matchLength += 4;
            if (matchLength > output.length - out) throw new IOException("invalid LZ4 match range");
            // Byte-by-byte to support overlapping LZ4 copies.
            for (int i = 0; i < matchLength; i++) {
                // An overlapping copy repeats a pattern, e.g. offset 1 and length 5 writes the
                // previous byte five times.
                output[out] = output[out - matchOffset];
                out++;
            }
        }
        // The output must be filled exactly; a short decode is rejected rather than returned
        // zero-padded.
        if (out != uncompressedSize) {
            throw new IOException("LZ4 output size mismatch " + out + "/" + uncompressedSize);
        }
        return output;
    }

    /**
     * Adds bytes while each is 255 and stops after the first smaller byte, e.g. base 15 then bytes
     * 255 and 10 give 280, with the position just past the 10.
     */
    private static Length extendedLength(byte[] source, int input, int end, int base) throws IOException {
        int value = base;
        while (true) {
            if (input >= end) throw new IOException("truncated LZ4 length");
            int next = source[input++] & 0xff;
            if (value > Integer.MAX_VALUE - next) throw new IOException("LZ4 length overflow");
            value += next;
            if (next != 255) return new Length(value, input);
        }
    }

    /**
     * Compares against limit - addition so the sum cannot overflow before the check.
     */
    private static long checkedAdd(long current, long addition, long limit, String kind) throws IOException {
        if (addition < 0 || current > limit - addition) {
            throw new IOException(kind + " exceeds limit");
        }
        return current + addition;
    }

    private static int checkedSize(long value, String kind) throws IOException {
        if (value < 0 || value > Integer.MAX_VALUE) throw new IOException("invalid " + kind);
        return (int) value;
    }

    private static int checkedCount(long value, int limit, String kind) throws IOException {
        if (value < 0 || value > limit) throw new IOException("invalid " + kind);
        return (int) value;
    }

    /**
     * Rounds up to a multiple of 16, e.g. 45 becomes 48 and 48 stays 48.
     */
    private static int align16If(int position, boolean enabled) throws IOException {
        if (!enabled) return position;
        if (position > Integer.MAX_VALUE - 15) throw new IOException("alignment overflow");
        return (position + 15) & ~15;
    }

    /**
     * Uses subtraction so that offset + length is never computed and cannot overflow.
     */
    private static void checkRange(int offset, int length, int container, String kind) throws IOException {
        if (offset < 0 || length < 0 || container < 0 || offset > container || length > container - offset) {
            throw new IOException("invalid " + kind + " range");
        }
    }

    /**
     * Big-endian cursor over data[position, end) that throws instead of reading past end.
     */
    private static final class Reader {
        private final byte[] data;
        private int position;
        private final int end;

        Reader(byte[] data, int position, int end) throws IOException {
            checkRange(position, 0, end, "reader");
            if (end > data.length) throw new IOException("invalid reader end");
            this.data = data;
            this.position = position;
            this.end = end;
        }

        int position() { return position; }
        void skip(int bytes) throws IOException { require(bytes); position += bytes; }

        int u16() throws IOException {
            require(2);
            int value = ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
            position += 2;
            return value;
        }

        long u32() throws IOException {
            require(4);
            long value = (((long) data[position] & 0xff) << 24)
                    | (((long) data[position + 1] & 0xff) << 16)
                    | (((long) data[position + 2] & 0xff) << 8)
                    | ((long) data[position + 3] & 0xff);
            position += 4;
            return value;
        }

        long u64() throws IOException {
            long high = u32();
            long low = u32();
            // A set top bit is rejected so the combined value stays a non-negative long.
            if ((high & 0x80000000L) != 0) throw new IOException("unsigned 64-bit overflow");
            return (high << 32) | low;
        }

        /**
         * Accepts up to maxBytes non-NUL bytes followed by a NUL, e.g. maxBytes 32 allows 32
         * characters and the terminator, and leaves the position after the NUL.
         */
        String cstr(int maxBytes) throws IOException {
            int start = position;
            int limit = Math.min(end, start + maxBytes + 1);
            while (position < limit && data[position] != 0) position++;
            if (position >= limit || position >= end) throw new IOException("unterminated UnityFS string");
            String value = new String(data, start, position - start, StandardCharsets.UTF_8);
            position++;
            return value;
        }

        private void require(int bytes) throws IOException {
            if (bytes < 0 || bytes > end - position) throw new IOException("unexpected UnityFS EOF");
        }
    }

    /**
     * Per-block sizes and compression code held until the data start, and so each block's offset,
     * is known.
     */
    private static final class BlockSpec {
        final int uncompressed;
        final int compressed;
        final int compression;

        BlockSpec(int uncompressed, int compressed, int compression) {
            this.uncompressed = uncompressed;
            this.compressed = compressed;
            this.compression = compression;
        }
    }

    private static final class Block {
        final int offset;
        final int compressed;
        final int uncompressed;
        final int compression;

        Block(int offset, int compressed, int uncompressed, int compression) {
            this.offset = offset;
            this.compressed = compressed;
            this.uncompressed = uncompressed;
            this.compression = compression;
        }
    }

    /**
     * A decoded LZ4 length and the input position just after its last length byte.
     */
    private static final class Length {
        final int value;
        final int position;

        Length(int value, int position) {
            this.value = value;
            this.position = position;
        }
    }
}
