/*
 * Debounces per-label text frames from native hooks so that only the final untranslated text of a
 * typing animation reaches the sink. Each labelId owns a Slot in an access-ordered LRU map;
 * deferFrame and noteResolved update it under the object lock, and deferFrame schedules a settle
 * check that carries the slot's sequence number. That check reports only if no later frame has
 * bumped the sequence. Sink calls happen outside the lock, including text left pending by evicted
 * slots.
 */
package com.gt.translate.core;

import android.os.SystemClock;

import com.gt.translate.util.MainThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * native 钩子“打字机”过滤器：按 labelId 跟踪逐帧变化的文本，中间帧不上报，
 * 只在文本停稳或被无关文本替换时把未译的最终文本交给 sink。
 *
 * 相关（新串与上版互为前缀且在 WINDOW_MS 内）→ 重置停稳计时，不上报中间帧。
 * 无关或超窗 → 立即上报上版未译文本。
 * 停稳（SETTLE_MS 内无新帧）→ 上报当前未译文本；已译文本不上报。
 */
final class TypewriterFilter {

    /** 停稳窗口（ms）：超过此时长无新帧即上报。 */
    private static final long SETTLE_MS = 500L;

    /** 相关帧的最大间隔（ms）：超过即视为新文本，上报上版。 */
    private static final long WINDOW_MS = 400L;

    /** LRU 槽位上限；淘汰时上版未登记文本仍会上报。 */
    private static final int MAX_LABELS = 256;

    /** 接收待登记的未译最终文本；在锁外调用。 */
    interface Sink {
        void report(String text);
    }

    /** 当前时间来源（ms）。 */
    interface Clock {
        long nowMs();
    }

    /** 延迟执行停稳检查。 */
    interface Scheduler {
        void postDelayed(Runnable command, long delayMs);
    }

    private static final class Slot {
        String text = "";
        /** true=当前文本未译，待登记 */
        boolean reportable;
        long atMs;
        /**
         * Incremented on every text change; a settle callback whose captured value differs from
         * this is stale and does nothing.
         */
        long seq;
    }

    /**
     * Access order lets each get or put refresh a label's recency; puts happen under the lock, so
     * an evicted slot's pending text is queued in evicted rather than sent to the sink here.
     */
    private final Map<Long, Slot> slots = new LinkedHashMap<Long, Slot>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Slot> eldest) {
            if (size() <= MAX_LABELS) return false;
            String pending = take(eldest.getValue());
            if (pending != null) evicted.add(pending);
            return true;
        }
    };
    /** LRU 淘汰时尚未上报的文本，下次 deferFrame 时在锁外上报。 */
    private final List<String> evicted = new ArrayList<>(2);

    private final Clock clock;
    private final Scheduler scheduler;
    private final Sink sink;

    TypewriterFilter(Sink sink) {
        this(sink, () -> SystemClock.uptimeMillis(), MainThread::postDelayed);
    }

    TypewriterFilter(Sink sink, Clock clock, Scheduler scheduler) {
        this.sink = sink;
        this.clock = clock;
        this.scheduler = scheduler;
    }

    /**
     * 登记一次未译帧；SETTLE_MS 内无新帧则上报该文本。不改变当前显示（调用方仍原样返回）。
     * 无关新文本或超出 WINDOW_MS 时立即上报上版未译文本。
     */
    boolean deferFrame(long labelId, String text) {
        if (text == null || text.isEmpty()) return false;
        long seq;
        String supersededFinalText = null;
        List<String> displaced = null;
        synchronized (this) {
            long now = clock.nowMs();
            Slot s = slots.get(labelId);
            if (s != null && text.equals(s.text)) {
                // 去抖：同一文本重复出现，只刷新时间。
                s.atMs = now;
                // No new settle check is scheduled and seq stays unchanged, so the check already
                // pending still fires SETTLE_MS after this text first appeared.
                return true;
            }
            if (s == null) {
                s = new Slot();
                slots.put(labelId, s);
            } else if (!related(s.text, text)
                    || now - s.atMs > WINDOW_MS) {
                // 无关换码 / 超窗：立即提交上版最终态。
                supersededFinalText = take(s);
            }
            s.text = text;
            // 中间帧不进诊；唯停稳后的最终态进诊。
            s.reportable = true;
            s.atMs = now;
            seq = ++s.seq;
            if (!evicted.isEmpty()) {
                displaced = new ArrayList<>(evicted);
                evicted.clear();
            }
        }
        if (supersededFinalText != null) sink.report(supersededFinalText);
        if (displaced != null) {
            for (String t : displaced) {
                sink.report(t);
            }
        }
        // Scheduled after the lock is released; the captured seq identifies this frame.
        scheduler.postDelayed(() -> settle(labelId, seq), SETTLE_MS);
        return true;
    }

    /** 文本已译：更新槽位但不登记；无关换码或超窗则上报上版未译文本。 */
    void noteResolved(long labelId, String text) {
        if (text == null || text.isEmpty()) return;
        String supersededFinalText = null;
        synchronized (this) {
            long now = clock.nowMs();
            Slot s = slots.get(labelId);
            if (s == null) {
                s = new Slot();
                slots.put(labelId, s);
            } else if (text.equals(s.text)) {
                s.atMs = now;
                return;
            } else if (!related(s.text, text)
                    || now - s.atMs > WINDOW_MS) {
                supersededFinalText = take(s);
            }
            s.text = text;
            // A translated text is never reported, and the seq bump cancels any settle check still
            // pending for an earlier untranslated frame.
            s.reportable = false;
            s.atMs = now;
            s.seq++;
        }
        if (supersededFinalText != null) sink.report(supersededFinalText);
    }

    private void settle(long labelId, long seq) {
        String finalText;
        synchronized (this) {
            Slot s = slots.get(labelId);
            // 已被更新事件接管，本计时作废。
            if (s == null || s.seq != seq) return;
            finalText = take(s);
        }
        if (finalText != null) {
            sink.report(finalText);
        }
    }

    private static String take(Slot s) {
        // Clearing reportable ensures a given frame's text is handed out once, whether by settle,
        // supersession or eviction.
        if (!s.reportable || s.text.isEmpty()) return null;
        s.reportable = false;
        return s.text;
    }

    /** 新串与上版互为前缀（且不相等）= 同一打字机链。 */
    private static boolean related(String oldText, String newText) {
        if (oldText == null || newText == null
                || oldText.isEmpty() || newText.isEmpty() || oldText.equals(newText)) return false;
        // Either direction counts, so typing ("ab" to "abc") and deleting ("abc" to "ab") are both
        // related, while "ab" to "ac" is not.
        return oldText.length() < newText.length()
                ? newText.startsWith(oldText)
                : oldText.startsWith(newText);
    }
}
