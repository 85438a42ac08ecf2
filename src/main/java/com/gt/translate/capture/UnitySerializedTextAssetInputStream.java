/*
 * Reads a Unity SerializedFile of version 21 or 22 wholly into memory and streams the script bytes
 * of every TextAsset object it lists, with one zero byte between consecutive scripts. The
 * constructor reads the big-endian header, walks the type table to map each type ordinal to a
 * class ID while skipping type trees and dependencies, then walks the object table and records the
 * offset and length of the script bytes of each object whose class ID is 49. Empty scripts are
 * dropped. Reads copy straight from the held file bytes through the recorded slices, so nothing is
 * copied at construction.
 */
package com.gt.translate.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class UnitySerializedTextAssetInputStream extends InputStream {
    /**
     * Caps on counts and string bytes bound the skips and allocations driven by metadata values.
     */
    private static final int MAX_DEPENDENCIES = 100000;
    private static final int MAX_OBJECTS = 100000;
    private static final int MAX_TREE_NODES = 100000;
    private static final int MAX_TREE_STRINGS = 8388608;
    private static final int TEXT_ASSET_CLASS_ID = 49;
    private final byte[] file;
    private final List<Slice> scripts;
    private int scriptIndex;
    private int scriptOffset;
    /**
     * Set when a script ends and another remains, so exactly one zero separator is emitted between
     * scripts and none after the last.
     */
    private boolean separatorPending;

    /**
     * The limit must be positive and fit in an int; the whole input is read into memory before
     * parsing, and the stream is not closed here.
     */
    static InputStream open(InputStream input, long limit) throws IOException {
        if (input == null || limit <= 0 || limit > Integer.MAX_VALUE) {
            throw new IOException("invalid SerializedFile limit");
        }
        return new UnitySerializedTextAssetInputStream(readBounded(input, (int) limit));
    }

    private UnitySerializedTextAssetInputStream(byte[] file) throws IOException {
        this.file = file;
        if (file.length < 20) throw new IOException("truncated SerializedFile header");
        // The version word sits at offset 8 and is big-endian whatever byte order the metadata
        // uses.
        int version = checkedInt(readU32Be(file, 8), "SerializedFile version");
        if (version != 21 && version != 22) {
            throw new IOException("unsupported SerializedFile version " + version);
        }
        // A zero byte at offset 16 selects little-endian metadata and object data; any other value
        // selects big-endian.
        boolean little = file[16] == 0;
        int metadataSize;
        long fileSize;
        int dataOffset;
        int position;
        // Version 22 uses a 48-byte header with 64-bit file size and data offset at 24 and 32;
        // version 21 keeps 32-bit fields in a 20-byte header.
        if (version >= 22) {
            if (file.length < 48) throw new IOException("truncated SerializedFile v22 header");
            metadataSize = checkedInt(readU32Be(file, 20), "metadata size");
            fileSize = readU64Be(file, 24);
            dataOffset = checkedInt(readU64Be(file, 32), "data offset");
            position = 48;
        } else {
            metadataSize = checkedInt(readU32Be(file, 0), "metadata size");
            fileSize = readU32Be(file, 4);
            dataOffset = checkedInt(readU32Be(file, 12), "data offset");
            position = 20;
        }
        // Metadata must fit between the header and the data offset, e.g. header end 48 and data
        // offset 4096 allow at most 4048 bytes; a data offset below the header end leaves no room
        // and fails.
        if (fileSize <= 0 || fileSize > file.length || metadataSize <= 0
                || metadataSize > dataOffset - position) {
            throw new IOException("invalid SerializedFile ranges");
        }
        int fileEnd = checkedInt(fileSize, "file size");
        Reader metadata = new Reader(file, position, position + metadataSize, little);
        metadata.cstr(256); // Unity version
        metadata.i32(); // target platform
        boolean hasTypeTrees = metadata.u8() != 0;
        int typeCount = checkedCount(metadata.i32(), 4096, "type count");
        int[] classIds = new int[typeCount];
        // Each type entry is a class ID, one skipped byte, a 16-bit script index, 16 extra bytes
        // for class 114, a 16-byte hash and, if present, a type tree.
        for (int i = 0; i < typeCount; i++) {
            classIds[i] = metadata.i32();
            metadata.skip(1);
            int scriptTypeIndex = metadata.i16();
            if (classIds[i] == 114) metadata.skip(16); // MonoBehaviour script id
            metadata.skip(16); // old type hash
            // The type dependency array follows only a type tree.
            if (hasTypeTrees) {
                skipTypeTree(metadata, version);
                int dependencies = checkedCount(metadata.i32(), MAX_DEPENDENCIES,
                        "type dependency count");
                metadata.skipMultiply(dependencies, Integer.BYTES, "type dependencies");
            }
            // -1 is allowed; lower values are rejected.
            if (scriptTypeIndex < -1) throw new IOException("invalid script type index");
        }

        int objectCount = checkedCount(metadata.i32(), MAX_OBJECTS, "object count");
        scripts = new ArrayList<>();
        for (int i = 0; i < objectCount; i++) {
            // Alignment is to 4 relative to the start of the file, since the reader position is an
            // absolute index.
            metadata.align4();
            metadata.i64(); // path id
            // Version 22 stores a 64-bit object start; version 21 stores 32 bits.
            long start = version >= 22 ? metadata.i64() : (metadata.u32() & 0xffff_ffffL);
            long size = metadata.u32() & 0xffff_ffffL;
            int classOrdinal = metadata.i32();
            if (start < 0 || size < 0 || classOrdinal < 0 || classOrdinal >= classIds.length) {
                throw new IOException("invalid SerializedFile object entry");
            }
            long absolute = dataOffset + start;
            // absolute < dataOffset catches a sum that wrapped negative when start is near
            // Long.MAX_VALUE.
            if (absolute < dataOffset || absolute > fileEnd || size > fileEnd - absolute) {
                throw new IOException("invalid SerializedFile object range");
            }
            // Only objects whose type has class ID 49 are parsed; other objects are never read.
            if (classIds[classOrdinal] == TEXT_ASSET_CLASS_ID) {
                Slice script = parseTextAsset(checkedInt(absolute, "object start"),
                        checkedInt(size, "object size"), little);
                if (script.length > 0) scripts.add(script);
            }
        }
    }

    /**
     * Layout is a 32-bit name length, the name bytes, padding to 4, a 32-bit script length and the
     * script bytes, e.g. start 1000 with name length 5 pads from 1009 to 1012 and the script
     * begins at 1016.
     */
    private Slice parseTextAsset(int start, int size, boolean little) throws IOException {
        Reader object = new Reader(file, start, start + size, little);
        int nameLength = object.i32();
        if (nameLength < 0) throw new IOException("invalid TextAsset name length");
        object.skip(nameLength);
        object.align4();
        int scriptLength = object.i32();
        if (scriptLength < 0 || scriptLength > object.remaining()) {
            throw new IOException("invalid TextAsset script length");
        }
        return new Slice(object.position(), scriptLength);
    }

    /**
     * Skips the node array and the string buffer; since the constructor accepts only versions 21
     * and 22, nodes here are always 32 bytes.
     */
    private static void skipTypeTree(Reader reader, int version) throws IOException {
        int nodeCount = checkedCount(reader.i32(), MAX_TREE_NODES, "type tree node count");
        int stringBytes = checkedCount(reader.i32(), MAX_TREE_STRINGS, "type tree strings");
        int nodeBytes = version >= 19 ? 32 : 24;
        reader.skipMultiply(nodeCount, nodeBytes, "type tree nodes");
        reader.skip(stringBytes);
    }

    @Override public int read() {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    /**
     * Copies script bytes and separators in order until the request is filled or every script is
     * consumed; -1 means nothing was written.
     */
    @Override public int read(byte[] buffer, int offset, int length) {
        if (buffer == null) throw new NullPointerException("buffer");
        if (offset < 0 || length < 0 || offset > buffer.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        int written = 0;
        while (written < length && scriptIndex < scripts.size()) {
            if (separatorPending) {
                buffer[offset + written++] = 0;
                separatorPending = false;
                // Stops when the separator alone filled the request, with the pending flag already
                // cleared.
                if (written == length) break;
            }
            Slice script = scripts.get(scriptIndex);
            int count = Math.min(length - written, script.length - scriptOffset);
            System.arraycopy(file, script.offset + scriptOffset, buffer, offset + written, count);
            scriptOffset += count;
            written += count;
            if (scriptOffset == script.length) {
                scriptIndex++;
                scriptOffset = 0;
                separatorPending = scriptIndex < scripts.size();
            }
        }
        return written == 0 ? -1 : written;
    }

    /**
     * The total is checked before each write, so the input may not exceed limit by even one byte;
     * the initial capacity is capped at 64 KiB.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 65536));
        byte[] buffer = new byte[32_768];
        int total = 0;
        while (true) {
            int count = input.read(buffer);
            if (count < 0) return out.toByteArray();
            if (count == 0) continue;
            if (count > limit - total) throw new IOException("SerializedFile exceeds limit");
            out.write(buffer, 0, count);
            total += count;
        }
    }

    /**
     * Header fields are read big-endian directly from the array, with their own bounds check.
     */
    private static long readU32Be(byte[] data, int position) throws IOException {
        if (position < 0 || position > data.length - 4) throw new IOException("header EOF");
        return (((long) data[position] & 0xff) << 24)
                | (((long) data[position + 1] & 0xff) << 16)
                | (((long) data[position + 2] & 0xff) << 8)
                | ((long) data[position + 3] & 0xff);
    }

    private static long readU64Be(byte[] data, int position) throws IOException {
        long high = readU32Be(data, position);
        long low = readU32Be(data, position + 4);
        // A set top bit is rejected so the value stays a non-negative long.
        if ((high & 0x8000_0000L) != 0) throw new IOException("header uint64 overflow");
        return (high << 32) | low;
    }

    private static int checkedInt(long value, String kind) throws IOException {
        if (value < 0 || value > Integer.MAX_VALUE) throw new IOException("invalid " + kind);
        return (int) value;
    }

    private static int checkedCount(int value, int max, String kind) throws IOException {
        if (value < 0 || value > max) throw new IOException("invalid " + kind);
        return value;
    }

    /**
     * Bounded cursor over data[position, end) whose byte order is fixed when it is built.
     */
    private static final class Reader {
        private final byte[] data;
        private int position;
        private final int end;
        private final boolean little;

        Reader(byte[] data, int position, int end, boolean little) throws IOException {
            if (position < 0 || end < position || end > data.length) {
                throw new IOException("reader range");
            }
            this.data = data;
            this.position = position;
            this.end = end;
            this.little = little;
        }

        int position() { return position; }
        int remaining() { return end - position; }
        int u8() throws IOException { require(1); return data[position++] & 0xff; }

        int i16() throws IOException {
            require(2);
            int value = little
                    ? (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8)
                    : ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
            position += 2;
            // The short cast sign-extends, e.g. bytes FF FF give -1.
            return (short) value;
        }

        /**
         * Reinterprets the low 32 bits as signed, e.g. 0xFFFFFFFF gives -1.
         */
        int i32() throws IOException { return (int) u32(); }

        long u32() throws IOException {
            require(4);
            long value = little
                    ? (data[position] & 0xffL) | ((data[position + 1] & 0xffL) << 8)
                    | ((data[position + 2] & 0xffL) << 16) | ((data[position + 3] & 0xffL) << 24)
                    : ((data[position] & 0xffL) << 24) | ((data[position + 1] & 0xffL) << 16)
                    | ((data[position + 2] & 0xffL) << 8) | (data[position + 3] & 0xffL);
            position += 4;
            return value;
        }

        long i64() throws IOException {
            long low = u32();
            long high = u32();
            // In little-endian order the first word is the low half; in big-endian order it is the
            // high half.
            return little ? (high << 32) | low : (low << 32) | high;
        }

        String cstr(int maxBytes) throws IOException {
            int start = position;
            int limit = Math.min(end, start + maxBytes + 1);
            while (position < limit && data[position] != 0) position++;
            if (position >= limit || position >= end) throw new IOException("unterminated string");
            String value = new String(data, start, position - start, StandardCharsets.UTF_8);
            position++;
            return value;
        }

        /**
         * Skips to the next multiple of 4 in absolute position, e.g. 1009 skips 3 bytes to 1012
         * and 1012 skips none.
         */
        void align4() throws IOException { skip(((position + 3) & ~3) - position); }
        void skipMultiply(int count, int size, String kind) throws IOException {
            // The product is formed in long so that counts up to the caps cannot overflow, e.g.
            // 100000 nodes of 32 bytes is 3,200,000.
            long bytes = (long) count * size;
            if (bytes > Integer.MAX_VALUE) throw new IOException(kind + " overflow");
            skip((int) bytes);
        }

        void skip(int bytes) throws IOException { require(bytes); position += bytes; }
        private void require(int bytes) throws IOException {
            if (bytes < 0 || bytes > end - position) throw new IOException("unexpected EOF");
        }
    }

    /**
     * Script bytes given as an absolute offset into file and a positive length.
     */
    private static final class Slice {
        final int offset;
        final int length;

        Slice(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
