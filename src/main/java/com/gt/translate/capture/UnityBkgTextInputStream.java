/*
 * Turns a .bkg file into one stream of text bytes. open reads the whole input into memory, up to
 * maxFileBytes, and picks a path by the leading bytes. For a ZIP archive it finds the end record
 * and walks the central directory; each entry whose name ends in a listed text extension and fits
 * the size limits is copied or inflated, and the entries are joined with a NUL byte between them.
 * For a UnityFS bundle it hands the bytes to UnityFsPayloadInputStream and passes that result to
 * UnitySerializedTextAssetInputStream; any other header throws. The ZIP path reads every field
 * through bounds-checked little-endian readers, so a truncated or out-of-range structure ends in
 * an IOException.
 */
package com.gt.translate.capture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * InputStream returned by open; it holds the stream built there and passes reads and close
 * straight to it.
 */
final class UnityBkgTextInputStream extends InputStream {
    /**
     * Upper bound on one ZIP entry's declared uncompressed size (16 MiB); larger text entries are
     * skipped, not rejected.
     */
    private static final long MAX_ZIP_ENTRY_BYTES = 16L * 1024L * 1024L;
    /**
     * Largest entry count the end record may declare before the archive is rejected.
     */
    private static final int MAX_ZIP_ENTRIES = 4096;
    private static final int ZIP_LOCAL_HEADER = 0x04034b50;
    private static final int ZIP_CENTRAL_HEADER = 0x02014b50;
    private static final int ZIP_END_HEADER = 0x06054b50;
    /**
     * Either an in-memory stream of the joined ZIP text or the stream chain built for a UnityFS
     * bundle; set once in the constructor.
     */
    private final InputStream delegate;

    /**
     * Both limits must be positive and the input non-null, or it throws before reading anything.
     * The whole file is buffered first, because the ZIP path must reach the end record before it
     * can read any entry.
     */
    static InputStream open(InputStream input, long maxFileBytes, long maxOutputBytes) throws IOException {
        if (input == null || maxFileBytes <= 0L || maxOutputBytes <= 0L) {
            throw new IOException("invalid .bkg limits");
        }
        // The file goes into one byte array, so a file limit above the largest int size could not
        // be honoured.
        if (maxFileBytes > Integer.MAX_VALUE) {
            throw new IOException(".bkg limit too large");
        }
        final byte[] file = readBounded(input, (int) maxFileBytes);
        // The length check comes first so a file of under four bytes falls through to the UnityFS
        // test and fails as an unsupported container, not as a read past the end.
        if (file.length >= 4 && readU32Le(file, 0) == ZIP_LOCAL_HEADER) {
            return new UnityBkgTextInputStream(new ByteArrayInputStream(extractZipText(file, maxOutputBytes)));
        }
        // Otherwise the file must be a UnityFS bundle ("UnityFS\0").
        if (file.length < 8 || file[0] != 'U' || file[1] != 'n' || file[2] != 'i'
                || file[3] != 't' || file[4] != 'y' || file[5] != 'F' || file[6] != 'S'
                || file[7] != 0) {
            throw new IOException("unsupported .bkg container");
        }
        // The UnityFS path gets the same file and output limits that open received.
        final InputStream payload = UnityFsPayloadInputStream.open(new ByteArrayInputStream(file), maxFileBytes, maxOutputBytes);
        return new UnityBkgTextInputStream(UnitySerializedTextAssetInputStream.open(payload, maxOutputBytes));
    }

    /**
     * Builds the joined text for a ZIP. Entries are visited in central directory order, and an
     * entry that fails the name or size tests is skipped without touching its data.
     */
    private static byte[] extractZipText(byte[] file, long maxOutputBytes) throws IOException {
        // The result is one byte array, so the output cap must fit an int as well.
        if (maxOutputBytes > Integer.MAX_VALUE) {
            throw new IOException(".bkg output limit too large");
        }
        int eocd = findEndHeader(file);
        // In the end record the total entry count sits at offset 10, the directory size at 12 and
        // its start offset at 16.
        final int entries = readU16Le(file, eocd + 10);
        final int centralSize = readU32Le(file, eocd + 12);
        final int centralOffset = readU32Le(file, eocd + 16);
        // readU32Le never returns a negative value, so the subtraction cannot wrap. Example: a
        // 1000-byte file with a 200-byte directory at offset 850 fails, since 850 > 800.
        if (entries > MAX_ZIP_ENTRIES || centralOffset > file.length - centralSize) {
            throw new IOException("invalid .bkg ZIP directory");
        }
        // Starts small so a large output cap does not allocate its full size up front.
        final ByteArrayOutputStream text = new ByteArrayOutputStream(Math.min((int) maxOutputBytes, 0x10000));
        int position = centralOffset;
        for (int i = 0; i < entries; i++) {
            // Each central entry has a fixed 46-byte part, so fewer remaining bytes, or a wrong
            // signature, means the directory is damaged.
            if (position > file.length - 46 || readU32Le(file, position) != ZIP_CENTRAL_HEADER) {
                throw new IOException("invalid .bkg ZIP central entry");
            }
            final int method = readU16Le(file, position + 10);
            final int compressedSize = readU32Le(file, position + 20);
            final int uncompressedSize = readU32Le(file, position + 24);
            final int nameBytes = readU16Le(file, position + 28);
            final int extraBytes = readU16Le(file, position + 30);
            final int commentBytes = readU16Le(file, position + 32);
            final int localOffset = readU32Le(file, position + 42);
            // Computed as a long, because position plus three 16-bit lengths can go past the int
            // range.
            final long next = position + 46L + nameBytes + extraBytes + commentBytes;
            if (next > file.length || position + 46 > file.length - nameBytes) {
                throw new IOException("invalid .bkg ZIP entry size");
            }
            // The name is always decoded as UTF-8; it is used only for the extension test.
            final String name = new String(file, position + 46, nameBytes, StandardCharsets.UTF_8);
            // The declared size must fit both the per-entry cap and what is left of the output
            // cap. Example: with a cap of 100 and 60 bytes already joined, only an entry of at
            // most 40 bytes is taken.
            if (isTextEntryName(name) && uncompressedSize <= MAX_ZIP_ENTRY_BYTES
                    && uncompressedSize <= maxOutputBytes - text.size()) {
                final byte[] value = extractZipEntry(file, localOffset, method, compressedSize, uncompressedSize);
                // Entries are separated by a NUL byte.
                if (text.size() > 0) {
                    text.write(0);
                }
                text.write(value, 0, value.length);
            }
            // The cast is exact, because next was checked against file.length.
            position = (int) next;
        }
        return text.toByteArray();
    }

    /**
     * Returns exactly uncompressedSize bytes of one entry. The sizes and method come from the
     * central directory; the local header supplies only the name and extra lengths that mark where
     * the data starts.
     */
    private static byte[] extractZipEntry(byte[] file, int localOffset, int method, int compressedSize,
            int uncompressedSize) throws IOException {
        // A local header has a fixed 30-byte part, which must lie inside the file and begin with
        // its signature.
        if (localOffset < 0 || localOffset > file.length - 30 || readU32Le(file, localOffset) != ZIP_LOCAL_HEADER) {
            throw new IOException("invalid .bkg ZIP local entry");
        }
        final int localNameBytes = readU16Le(file, localOffset + 26);
        final int localExtraBytes = readU16Le(file, localOffset + 28);
        // The data starts after the 30 fixed bytes and the local name and extra fields; the sum is
        // kept as a long so it cannot wrap.
        final long dataOffsetLong = localOffset + 30L + localNameBytes + localExtraBytes;
        // Rejects data whose compressed range would run past the end of the file.
        if (dataOffsetLong > file.length || compressedSize > file.length - dataOffsetLong) {
            throw new IOException("invalid .bkg ZIP data range");
        }
        final int dataOffset = (int) dataOffsetLong;
        if (method == 0) {
            // A stored entry's data is the text itself, so it must hold at least the declared
            // uncompressed length; any extra bytes are ignored.
            if (compressedSize < uncompressedSize) {
                throw new IOException("short stored ZIP entry");
            }
            final byte[] output = new byte[uncompressedSize];
            System.arraycopy(file, dataOffset, output, 0, uncompressedSize);
            return output;
        }
        // Only method 0, stored, and method 8, deflate, are accepted.
        if (method != 8) {
            throw new IOException("unsupported .bkg ZIP method " + method);
        }
        // nowrap mode reads raw deflate data with no zlib header or checksum, which is the form
        // ZIP entries use.
        final Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(file, dataOffset, compressedSize);
            final byte[] output = new byte[uncompressedSize];
            int written = 0;
            // The output array is exactly the declared size. A stream that would inflate to more
            // never reaches finished and is rejected below, as is one that runs out of input
            // early. An empty entry still runs once, so its deflate stream is read to its end.
            while (!inflater.finished() && (written < output.length || output.length == 0)) {
                // Each call may fill only part of the array, so the loop resumes at written until
                // the stream ends or the array is full.
                final int count = inflater.inflate(output, written, output.length - written);
                if (count > 0) {
                    written += count;
                } else if (inflater.needsDictionary() || inflater.needsInput()) {
                    break;
                } else {
                    throw new IOException("stalled .bkg ZIP inflater");
                }
            }
            // Both tests are needed: the stream must have reached its end marker, and exactly the
            // declared number of bytes must have come out.
            if (!inflater.finished() || written != uncompressedSize) {
                throw new IOException("invalid .bkg ZIP inflated size");
            }
            return output;
        } catch (DataFormatException e) {
            // A corrupt deflate stream is reported as an IOException, like the other format
            // errors.
            throw new IOException("invalid .bkg ZIP deflate stream", e);
        } finally {
            // Releases the inflater's native resources on every exit path, including the throws
            // inside the try.
            inflater.end();
        }
    }

    /**
     * The test ignores case, and Locale.US keeps lowercasing the same whatever the default locale
     * is. Example: "Lang/Text.CSV" passes, while "text.csv.gz" does not, because only the last
     * extension counts.
     */
    private static boolean isTextEntryName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        final String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".csv") || lower.endsWith(".tsv") || lower.endsWith(".json")
                || lower.endsWith(".txt") || lower.endsWith(".xml")
                || lower.endsWith(".bytes") || lower.endsWith(".config")
                || lower.endsWith(".lua");
    }

    private static void normalizeZipLocalHeaders(byte[] file) throws IOException {
        final int eocd = findEndHeader(file);
        final int entries = readU16Le(file, eocd + 10);
        final int centralSize = readU32Le(file, eocd + 12);
        final int centralOffset = readU32Le(file, eocd + 16);
        if (entries < 0 || entries > MAX_ZIP_ENTRIES || centralOffset < 0 || centralSize < 0
                || centralOffset > file.length - centralSize) {
            throw new IOException("invalid .bkg ZIP directory");
        }
        int position = centralOffset;
        for (int i = 0; i < entries; i++) {
            if (position < 0 || position > file.length - 46 || readU32Le(file, position) != ZIP_CENTRAL_HEADER) {
                throw new IOException("invalid .bkg ZIP central entry");
            }
            final int nameBytes = readU16Le(file, position + 28);
            final int extraBytes = readU16Le(file, position + 30);
            final int commentBytes = readU16Le(file, position + 32);
            final int localOffset = readU32Le(file, position + 42);
            if (localOffset < 0 || localOffset > file.length - 30
                    || readU32Le(file, localOffset) != ZIP_LOCAL_HEADER) {
                throw new IOException("invalid .bkg ZIP local entry");
            }
            // Copy CRC and sizes from the central directory into the local header.
            copyU32(file, position + 16, localOffset + 14);
            writeU32Le(file, localOffset + 18, readU32Le(file, position + 20));
            writeU32Le(file, localOffset + 22, readU32Le(file, position + 24));
            final long next = position + 46L + nameBytes + extraBytes + commentBytes;
            if (next > file.length) {
                throw new IOException("invalid .bkg ZIP entry size");
            }
            position = (int) next;
        }
        if (position > centralOffset + centralSize) {
            throw new IOException("invalid .bkg ZIP directory size");
        }
    }

    private static int findEndHeader(byte[] file) throws IOException {
        // The end record is at least 22 bytes and may be followed by up to 0xFFFF comment bytes,
        // so only that tail is searched. The search runs backwards, so the last signature wins. A
        // file shorter than 22 bytes skips the loop and throws.
        // The signature is read in halves, so comment bytes of 0x80 and above are passed over.
        final int minimum = Math.max(0, file.length - 22 - 0xFFFF);
        // Example: in a 100-byte file the bound is max(0, 100 - 22 - 65535) = 0, so positions 78
        // down to 0 are tried.
        for (int position = file.length - 22; position >= minimum; position--) {
            if ((readU16Le(file, position) | readU16Le(file, position + 2) << 16) == ZIP_END_HEADER) {
                return position;
            }
        }
        throw new IOException("missing .bkg ZIP end header");
    }

    /**
     * Reads until end of stream and throws once the total would go over limit, so at most limit
     * bytes are ever kept.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        // Starts small so a large limit does not allocate its full size up front.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 0x10000));
        final byte[] buffer = new byte[0x8000];
        int total = 0;
        while (true) {
            final int count = input.read(buffer);
            if (count < 0) {
                return out.toByteArray();
            }
            if (count == 0) {
                continue;
            }
            // Written as a subtraction so total plus count is never computed and cannot overflow.
            // Example: with limit 10 and 6 bytes read, a read of 5 throws because 5 > 4.
            if (count > limit - total) {
                throw new IOException(".bkg exceeds file limit");
            }
            out.write(buffer, 0, count);
            total += count;
        }
    }

    /**
     * Reads an unsigned 16-bit little-endian value, 0 to 65535. An offset that would reach past
     * the array throws a format error, not an index error.
     */
    private static int readU16Le(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset > data.length - 2) {
            throw new IOException(".bkg ZIP EOF");
        }
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reads an unsigned 32-bit little-endian value and rejects anything above Integer.MAX_VALUE.
     * Sizes and offsets are therefore never negative, which the range checks in the callers depend
     * on. Example: bytes FF FF FF FF give 4294967295 and throw.
     */
    private static int readU32Le(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset > data.length - 4) {
            throw new IOException(".bkg ZIP EOF");
        }
        final long value = (data[offset] & 0xFFL) | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16) | ((data[offset + 3] & 0xFFL) << 24);
        if (value > Integer.MAX_VALUE) {
            throw new IOException(".bkg ZIP uint32 overflow");
        }
        return (int) value;
    }

    private static void writeU32Le(byte[] data, int offset, int value) throws IOException {
        if (offset < 0 || offset > data.length - 4 || value < 0) {
            throw new IOException("invalid .bkg ZIP patch");
        }
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }

    private static void copyU32(byte[] data, int source, int target) throws IOException {
        if (source < 0 || source > data.length - 4 || target < 0 || target > data.length - 4) {
            throw new IOException("invalid .bkg ZIP patch range");
        }
        System.arraycopy(data, source, data, target, 4);
    }

    private UnityBkgTextInputStream(InputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public int read() throws IOException {
        return delegate.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // Closing closes whichever stream open built: the in-memory text, or the UnityFS chain.
        delegate.close();
    }

    private static final class ZipTextInputStream extends InputStream {
        private final ZipInputStream zip;
        private final int maxEntries;
        private final long maxEntryBytes;
        private final long maxOutputBytes;
        private int entries;
        private long entryBytes;
        private long outputBytes;
        private boolean entryOpen;
        private boolean separatorPending;
        private boolean finished;

        ZipTextInputStream(InputStream input, int maxEntries, long maxEntryBytes, long maxOutputBytes) {
            this.zip = new ZipInputStream(input);
            this.maxEntries = maxEntries;
            this.maxEntryBytes = maxEntryBytes;
            this.maxOutputBytes = maxOutputBytes;
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            final int count = read(one, 0, 1);
            return count < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (buffer == null) {
                throw new NullPointerException("buffer");
            }
            if (offset < 0 || length < 0 || offset > buffer.length - length) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            int written = 0;
            while (written < length && !finished) {
                if (separatorPending) {
                    buffer[offset + written++] = 0;
                    outputBytes++;
                    separatorPending = false;
                    continue;
                }
                if (!entryOpen && !advance()) {
                    break;
                }
                final long remainingEntry = maxEntryBytes - entryBytes;
                final long remainingOutput = maxOutputBytes - outputBytes;
                if (remainingEntry <= 0L || remainingOutput <= 0L) {
                    finished = true;
                    break;
                }
                final int want = (int) Math.min(length - written, Math.min(remainingEntry, remainingOutput));
                final int count = zip.read(buffer, offset + written, want);
                if (count < 0) {
                    zip.closeEntry();
                    entryOpen = false;
                    separatorPending = outputBytes < maxOutputBytes;
                    continue;
                }
                if (count == 0) {
                    continue;
                }
                written += count;
                entryBytes += count;
                outputBytes += count;
            }
            return written == 0 ? -1 : written;
        }

        private boolean advance() throws IOException {
            while (!finished) {
                if (++entries > maxEntries) {
                    finished = true;
                    return false;
                }
                final ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    finished = true;
                    return false;
                }
                final long declaredSize = entry.getSize();
                if (!entry.isDirectory() && isTextEntry(entry.getName()) && declaredSize <= maxEntryBytes) {
                    entryBytes = 0L;
                    entryOpen = true;
                    return true;
                }
                zip.closeEntry();
            }
            return false;
        }

        @Override
        public void close() throws IOException {
            finished = true;
            zip.close();
        }

        private static boolean isTextEntry(String name) {
            if (name == null || name.isEmpty()) {
                return false;
            }
            final String lower = name.toLowerCase(Locale.US);
            return lower.endsWith(".csv") || lower.endsWith(".tsv") || lower.endsWith(".json")
                    || lower.endsWith(".txt") || lower.endsWith(".xml")
                    || lower.endsWith(".bytes") || lower.endsWith(".config")
                    || lower.endsWith(".lua");
        }
    }
}
