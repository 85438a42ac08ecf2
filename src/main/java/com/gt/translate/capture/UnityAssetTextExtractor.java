/*
 * Reads a byte stream up to a limit, decodes UTF-8 by hand, and cuts it into runs at control
 * characters, invalid or overlong sequences, U+FFFD, or 1024 chars. Each run is trimmed and passed
 * to the sink only if it holds at least two CJK ideographs. The result reports bytes consumed,
 * runs passed on, and whether cancellation was observed at the end.
 */
package com.gt.translate.capture;

import java.io.IOException;
import java.io.InputStream;

/** Exact-run UTF-8 string discovery used for Unity asset and data packages. */
final class UnityAssetTextExtractor {
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Measured in UTF-16 chars, so a run of supplementary characters reaches it after 512 code
     * points.
     */
    private static final int MAX_RUN_CHARS = 1024;

    static final class Result {
        final long bytesRead;
        final int emitted;
        final boolean cancelled;
        Result(long bytesRead, int emitted, boolean cancelled) {
            this.bytesRead = bytesRead;
            this.emitted = emitted;
            this.cancelled = cancelled;
        }
    }

    interface Sink { void accept(String value); }
    interface Cancelled { boolean get(); }

    private UnityAssetTextExtractor() {
    }

    /**
     * Checks cancellation once per buffer read, so a cancel takes effect only after the current
     * buffer is processed.
     */
    static Result scan(InputStream input, long maxBytes, Cancelled cancelled, Sink sink) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        StringBuilder current = new StringBuilder(128);
        long bytesRead = 0;
        int emitted = 0;
        int utf8Needed = 0;
        int utf8Value = 0;
        int utf8Minimum = 0;
        while (bytesRead < maxBytes && !cancelled.get()) {
            // Never asks for more than the bytes left, so bytesRead cannot exceed maxBytes.
            int requested = (int) Math.min(buffer.length, maxBytes - bytesRead);
            int read = input.read(buffer, 0, requested);
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            bytesRead += read;
            for (int i = 0; i < read; i++) {
                int value = buffer[i] & 0xff;
                boolean reprocessByte;
                do {
                    reprocessByte = false;
                    if (utf8Needed == 0) {
                        if (value < 0x80) {
                            emitted += appendOrFlush(value, current, sink);
                        } else if (value >= 0xC2 && value <= 0xDF) {
                            utf8Needed = 1;
                            utf8Value = value & 0x1F;
                            utf8Minimum = 0x80;
                        } else if (value >= 0xE0 && value <= 0xEF) {
                            utf8Needed = 2;
                            utf8Value = value & 0x0F;
                            // Smallest code point allowed for this length; e.g. E0 80 80 decodes
                            // to 0, below 0x800, so it ends the run instead.
                            utf8Minimum = 0x800;
                        } else if (value >= 0xF0 && value <= 0xF4) {
                            utf8Needed = 3;
                            utf8Value = value & 0x07;
                            utf8Minimum = 0x10000;
                        } else {
                            emitted += flush(current, sink);
                        }
                    } else if ((value & 0xC0) == 0x80) {
                        // Example: E4 B8 AD gives 4, then 0x138, then 0x4E2D.
                        utf8Value = (utf8Value << 6) | (value & 0x3F);
                        utf8Needed--;
                        if (utf8Needed == 0) {
                            if (utf8Value >= utf8Minimum && utf8Value <= 0x10FFFF
                                    && (utf8Value < 0xD800 || utf8Value > 0xDFFF)) {
                                emitted += appendOrFlush(utf8Value, current, sink);
                            } else {
                                emitted += flush(current, sink);
                            }
                        }
                    } else {
                        utf8Needed = 0;
                        utf8Value = 0;
                        emitted += flush(current, sink);
                        // The byte that broke the sequence is re-read as a fresh lead byte, so an
                        // ASCII byte after a truncated sequence still starts the next run.
                        reprocessByte = true;
                    }
                } while (reprocessByte);
            }
        }
        // A run that ends inside an incomplete UTF-8 sequence is dropped.
        if (utf8Needed != 0) {
            current.setLength(0);
        } else {
            emitted += flush(current, sink);
        }
        return new Result(bytesRead, emitted, cancelled.get());
    }

    private static int appendOrFlush(int codePoint, StringBuilder current, Sink sink) {
        // Control characters, DEL and U+FFFD end the current run and are not kept.
        if (codePoint < 0x20 || codePoint == 0x7F || codePoint == '\uFFFD') {
            return flush(current, sink);
        }
        current.appendCodePoint(codePoint);
        // A run reaching the cap is emitted and a new one begins, so long text is split into
        // pieces.
        return current.length() >= MAX_RUN_CHARS ? flush(current, sink) : 0;
    }

    private static int flush(StringBuilder current, Sink sink) {
        if (current.length() == 0) {
            return 0;
        }
        // Trimming happens before the CJK count, and the buffer is cleared whether or not the run
        // is kept.
        String value = current.toString().trim();
        current.setLength(0);
        if (countCjk(value) < 2) {
            return 0;
        }
        sink.accept(value);
        return 1;
    }

    private static int countCjk(String value) {
        int result = 0;
        for (int i = 0, len = value.length(); i < len; ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            // Counts code points in CJK Extension A, Unified Ideographs and Compatibility
            // Ideographs only.
            if ((cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0x4E00 && cp <= 0x9FFF)
                    || (cp >= 0xF900 && cp <= 0xFAFF)) {
                result++;
            }
        }
        return result;
    }
}
