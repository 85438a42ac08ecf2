/*
 * Parses a native-byte-order batch of OCR results. A header of magic and entry count is followed,
 * for each entry, by a float confidence, an int byte length and that many UTF-8 bytes. Any header
 * mismatch, bad length, bad text or trailing byte makes decode return null for the whole batch.
 */
package com.gt.translate.screenshot;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class OcrBatchResultCodec {
    static final int MAGIC = 0x47544F42;

    private static final int HEADER_BYTES = Integer.BYTES * 2;
    private static final int RECORD_HEADER_BYTES = Float.BYTES + Integer.BYTES;
    /**
     * Caps one record's text at 64 KiB before allocating.
     */
    private static final int MAX_TEXT_BYTES = 64 * 1024;

    private OcrBatchResultCodec() {
    }

    @Nullable
    static List<Entry> decode(@Nullable byte[] payload, int expectedCount) {
        if (payload == null || expectedCount < 0 || payload.length < HEADER_BYTES) return null;
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.nativeOrder());
        if (buffer.getInt() != MAGIC || buffer.getInt() != expectedCount) return null;
        List<Entry> entries = new ArrayList<>(expectedCount);
        for (int i = 0; i < expectedCount; i++) {
            if (buffer.remaining() < RECORD_HEADER_BYTES) return null;
            float confidence = buffer.getFloat();
            int byteCount = buffer.getInt();
            if (byteCount < 0 || byteCount > MAX_TEXT_BYTES || byteCount > buffer.remaining()) {
                return null;
            }
            // A zero-length record stands for an entry with no text. It becomes a null element,
            // and its confidence is not checked.
            if (byteCount == 0) {
                entries.add(null);
                continue;
            }
            if (!Float.isFinite(confidence)) return null;
            byte[] textBytes = new byte[byteCount];
            buffer.get(textBytes);
            // If the text is empty after trimming, the whole batch fails. Otherwise the confidence
            // is clamped to 0..1.
            String text = new String(textBytes, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return null;
            entries.add(new Entry(text, Math.max(0f, Math.min(1f, confidence))));
        }
        return buffer.hasRemaining() ? null : entries;
    }

    static final class Entry {
        final String text;
        final float confidence;

        Entry(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }
}
