/*
 * Translates Simplified Chinese text and hints of TextViews in the current activity's decor view
 * and in every other window root, which it reads by reflection on WindowManagerGlobal. Layout
 * listeners mark a tree dirty, and pre-draw listeners then walk it and rewrite views. Tags on each
 * TextView keep the source string and the target language used, so a later pass can tell its own
 * output from text replaced elsewhere. start binds the activity and begins a self-rescheduling
 * window-root poll through MainThread; stop removes all listeners and the pending poll.
 */
package com.gt.translate.inject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.gt.translate.core.TextNormalizer;
import com.gt.translate.core.TranslationCore;
import com.gt.translate.model.TranslationResult;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Translates TextView texts and hints in the activity and other window roots.
 * Original strings are kept in view tags, and text is only rewritten when a
 * translation is available.
 */
public final class ViewTranslator {
    /**
     * Invoked for each attached root seen by the poll and on each layout or pre-draw of an
     * observed root, so it can fire many times for the same root.
     */
    public interface WindowRootListener {
        void onWindowRoot(View root);
    }

    /**
     * View tag keys. Text and hint each have their own source/language pair, so either can be
     * restored or re-based independently.
     */
    private static final int TAG_ORIGINAL_TEXT = 0x7F675401;

    private static final int TAG_TRANSLATED_LANG = 0x7F675402;

    private static final int TAG_ORIGINAL_HINT = 0x7F675403;

    private static final int TAG_TRANSLATED_HINT_LANG = 0x7F675404;

    /**
     * After a root is first attached, three extra passes at these delays mark it dirty and
     * invalidate it, so text filled in shortly after the window appears is walked again.
     */
    private static final long[] WINDOW_SETTLE_RESCAN_DELAYS_MS = new long[]{48L, 160L, 320L};

    private final TranslationCore core;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private boolean running;
    private WindowRootListener windowRootListener;
    private boolean windowRootReflectionLogged;
    private boolean windowScanScheduled;
    /**
     * Weak-keyed sets and maps let the roots of dismissed windows be collected without explicit
     * removal. observedWindowRoots holds roots with registered listeners; dirtyWindowRoots holds
     * roots waiting for a walk on their next pre-draw.
     */
    private final Set<View> observedWindowRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, ViewTreeObserver.OnPreDrawListener> windowPreDrawListeners = new WeakHashMap<>();
    private final Map<View, ViewTreeObserver.OnGlobalLayoutListener> windowLayoutListeners = new WeakHashMap<>();
    private final Map<View, ViewTreeObserver> windowObservers = new WeakHashMap<>();
    private final Set<View> dirtyWindowRoots = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Starts true, so the first pre-draw after binding walks the decor view.
     */
    private volatile boolean dirty = true;

    /**
     * The scheduled flag is cleared before scanning and set again by the reschedule, so while
     * running the scan repeats every 32 ms plus its own duration.
     */
    private final Runnable windowScanRunnable = new Runnable() {
        @Override
        public void run() {
            windowScanScheduled = false;
            if (!running) return;
            scanAllWindowRoots();
            scheduleWindowRootScan();
        }
    };

    public ViewTranslator(TranslationCore core) {
        this.core = core;
    }

    public void setWindowRootListener(WindowRootListener listener) {
        this.windowRootListener = listener;
    }

    /**
     * Must be called before onActivityChanged or refresh, which do nothing while not running.
     */
    public void start(Activity activity) {
        running = true;
        bind(activity);
        scheduleWindowRootScan();
    }

    public void stop() {
        running = false;
        detachListeners();
        detachWindowRootListeners();
        MainThread.removeCallbacks(windowScanRunnable);
        windowScanScheduled = false;
    }

    public void onActivityChanged(Activity activity) {
        if (!running) return;
        bind(activity);
    }

    /**
     * Restores all stored original texts and hints and marks the tree dirty so
     * the next pre-draw translates them again.
     */
    public void refresh() {
        if (!running) return;
        Activity a = activityRef.get();
        if (a == null) return;
        // Restoring clears the tags, so the next walk treats the original text as fresh source and
        // translates it into the current target language.
        restoreOriginals(a.getWindow().getDecorView());
        for (View root : windowRoots()) {
            restoreOriginals(root);
        }
        dirty = true;
        // The invalidate forces a draw, so the pre-draw listener runs even if nothing else
        // changes.
        a.getWindow().getDecorView().invalidate();
    }

    /**
     * Old decor and window-root listeners are removed before new ones are added, so a decor view
     * never holds two pairs. Window roots are re-attached and walked by the next scan.
     */
    private void bind(Activity activity) {
        detachListeners();
        detachWindowRootListeners();
        activityRef = new WeakReference<>(activity);
        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver vto = decor.getViewTreeObserver();
        // A layout pass only raises the flag; the actual walk happens once, in pre-draw.
        layoutListener = () -> dirty = true;
        preDrawListener = this::onPreDraw;
        vto.addOnGlobalLayoutListener(layoutListener);
        vto.addOnPreDrawListener(preDrawListener);
        dirty = true;
        decor.invalidate();
        scheduleWindowRootScan();
    }

    /**
     * ViewTreeObserver throws when it is no longer alive, so removal errors are ignored and the
     * fields are cleared regardless.
     */
    private void detachListeners() {
        Activity a = activityRef.get();
        if (a != null) {
            try {
                ViewTreeObserver vto = a.getWindow().getDecorView().getViewTreeObserver();
                if (layoutListener != null) vto.removeOnGlobalLayoutListener(layoutListener);
                if (preDrawListener != null) vto.removeOnPreDrawListener(preDrawListener);
            } catch (Exception ignored) {
            }
        }
        layoutListener = null;
        preDrawListener = null;
    }

    /**
     * Returning false cancels the current draw after a rewrite, so a fresh pass lays out the
     * translated text. That relayout sets dirty again, the repeat walk finds every tag matching,
     * and the draw proceeds.
     */
    private boolean onPreDraw() {
        if (!running || !dirty) return true;
        dirty = false;
        Activity a = activityRef.get();
        if (a == null) return true;
        try {
            boolean changed = walk(a.getWindow().getDecorView(), a.getClass().getSimpleName());
            return !changed;
        } catch (Exception e) {
            GtLog.w("view scan failed: " + e.getMessage());
            return true;
        }
    }

    private void scheduleWindowRootScan() {
        if (!running || windowScanScheduled) return;
        windowScanScheduled = true;
        MainThread.postDelayed(windowScanRunnable, 32L);
    }

    private void scanAllWindowRoots() {
        List<View> roots = windowRoots();
        // A reflection failure yields an empty list, so the scan does nothing.
        if (roots.isEmpty()) return;
        Activity activity = activityRef.get();
        String screen = activity == null ? "Window" : "Window:" + activity.getClass().getSimpleName();
        int changedRoots = 0;
        for (View root : roots) {
            if (root == null || !root.isAttachedToWindow()) continue;
            boolean newlyAttached = attachWindowRoot(root, screen);
            if (windowRootListener != null) {
                windowRootListener.onWindowRoot(root);
            }
            // A root already observed is left to its own pre-draw listener. Only newly attached
            // roots, or roots whose attach failed and are therefore not observed, are walked here.
            if (!newlyAttached && observedWindowRoots.contains(root)) continue;
            if (walk(root, screen)) changedRoots++;
        }
        if (changedRoots > 0) {
            GtLog.i("view window scan translated roots=" + changedRoots + "/" + roots.size());
        }
    }

    /**
     * Copies the hidden mViews list so the scan never iterates the live one. A reflection failure
     * is logged once and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<View> windowRoots() {
        try {
            Class<?> managerClass = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = managerClass.getDeclaredMethod("getInstance");
            Object manager = getInstance.invoke(null);
            Field viewsField = managerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object value = viewsField.get(manager);
            if (value instanceof List) {
                return new ArrayList<>((List<View>) value);
            }
        } catch (Throwable t) {
            if (!windowRootReflectionLogged) {
                windowRootReflectionLogged = true;
                GtLog.w("window root scan unavailable: " + t.getMessage());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns true only when new listeners were registered. An observed root whose observer is the
     * same live one stays untouched; otherwise any stale registration is removed first, so a root
     * never carries two listener pairs.
     */
    private boolean attachWindowRoot(View root, String screen) {
        ViewTreeObserver vto = root.getViewTreeObserver();
        ViewTreeObserver registeredVto = windowObservers.get(root);
        if (observedWindowRoots.contains(root) && registeredVto == vto && vto.isAlive()) return false;
        removeWindowRootRegistration(root);
        // The listeners hold the root weakly: they are values of the weak maps keyed by it, and a
        // strong hold would keep a dismissed dialog's root alive until stop().
        WeakReference<View> rootRef = new WeakReference<>(root);
        try {
            ViewTreeObserver.OnGlobalLayoutListener onLayout = () -> {
                View current = rootRef.get();
                if (current == null) return;
                dirtyWindowRoots.add(current);
                if (windowRootListener != null) windowRootListener.onWindowRoot(current);
            };
            // Walks only when a layout or settle rescan has put the root in dirtyWindowRoots.
            // Removing it consumes the mark, and the false return works as in onPreDraw.
            ViewTreeObserver.OnPreDrawListener onDraw = () -> {
                View current = rootRef.get();
                if (!running || current == null || !current.isAttachedToWindow()) return true;
                if (!dirtyWindowRoots.remove(current)) return true;
                try {
                    if (windowRootListener != null) windowRootListener.onWindowRoot(current);
                    boolean changed = walk(current, screen);
                    return !changed;
                } catch (Exception e) {
                    GtLog.w("window pre-draw scan failed: " + e.getMessage());
                    return true;
                }
            };
            vto.addOnGlobalLayoutListener(onLayout);
            vto.addOnPreDrawListener(onDraw);
            windowObservers.put(root, vto);
            windowLayoutListeners.put(root, onLayout);
            windowPreDrawListeners.put(root, onDraw);
            // Marked dirty so the first pre-draw after attaching also walks the root.
            dirtyWindowRoots.add(root);
            observedWindowRoots.add(root);
            scheduleWindowSettleRescans(root, screen);
            return true;
        } catch (Throwable t) {
            removeWindowRootRegistration(root);
            GtLog.w("window root listener attach failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * At 48, 160 and 320 ms, re-attaches first if the root's observer was replaced or died
     * (scheduling three more rescans), then marks the root dirty and invalidates it. Each runnable
     * holds the root strongly until it runs.
     */
    private void scheduleWindowSettleRescans(View root, String screen) {
        for (long delayMs : WINDOW_SETTLE_RESCAN_DELAYS_MS) {
            MainThread.postDelayed(() -> {
                if (!running || !root.isAttachedToWindow() || !observedWindowRoots.contains(root)) {
                    return;
                }
                ViewTreeObserver currentVto = root.getViewTreeObserver();
                if (windowObservers.get(root) != currentVto || !currentVto.isAlive()) {
                    attachWindowRoot(root, screen);
                }
                dirtyWindowRoots.add(root);
                root.invalidate();
            }, delayMs);
        }
    }

    /**
     * Listeners are removed only from a live observer, since a dead one rejects removal. Both sets
     * are cleared so the next attach starts fresh.
     */
    private void removeWindowRootRegistration(View root) {
        ViewTreeObserver oldVto = windowObservers.remove(root);
        ViewTreeObserver.OnPreDrawListener oldDraw = windowPreDrawListeners.remove(root);
        ViewTreeObserver.OnGlobalLayoutListener oldLayout = windowLayoutListeners.remove(root);
        if (oldVto != null && oldVto.isAlive()) {
            try {
                if (oldDraw != null) oldVto.removeOnPreDrawListener(oldDraw);
                if (oldLayout != null) oldVto.removeOnGlobalLayoutListener(oldLayout);
            } catch (Exception ignored) {
            }
        }
        dirtyWindowRoots.remove(root);
        observedWindowRoots.remove(root);
    }

    private void detachWindowRootListeners() {
        // Iterates a copy because removeWindowRootRegistration mutates observedWindowRoots. The
        // clears afterwards drop entries for roots that were not in the observed set.
        for (View root : new ArrayList<>(observedWindowRoots)) {
            removeWindowRootRegistration(root);
        }
        windowPreDrawListeners.clear();
        windowLayoutListeners.clear();
        windowObservers.clear();
        dirtyWindowRoots.clear();
        observedWindowRoots.clear();
    }

    /** Returns true if any view in this subtree was rewritten. */
    private boolean walk(View view, String screen) {
        // Keeps walking every child after a change, so one pass handles the whole subtree.
        boolean changed = false;
        if (view instanceof TextView) {
            changed = handleTextView((TextView) view, screen);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (walk(vg.getChildAt(i), screen)) changed = true;
            }
        }
        return changed;
    }

    private boolean handleTextView(TextView tv, String screen) {
        boolean changed = handleText(tv, screen);
        if (handleHint(tv, screen)) changed = true;
        return changed;
    }

    /**
     * Example: stored "开始" peeks as a hit "Start"; if current is "Start" and the language is
     * unchanged, it returns false. If the app sets "继续", the tags are dropped and "继续" is
     * translated as new source. If the peek misses, the expected display is the stored text, so
     * untranslated text is left alone.
     */
    private boolean handleText(TextView tv, String screen) {
        CharSequence currentCs = tv.getText();
        // What the user types into an input is left as typed; only its hint is translated.
        if (TextUtils.isEmpty(currentCs) || tv.onCheckIsTextEditor()) return false;
        String current = currentCs.toString();
        String stored = (String) tv.getTag(TAG_ORIGINAL_TEXT);
        String lastLang = (String) tv.getTag(TAG_TRANSLATED_LANG);

        if (stored != null) {
            // The text is either our own translated output (kept if it still matches
            // and the language is unchanged) or was replaced elsewhere, in which case
            // the current text becomes the new source.
            String expectedDisplay = null;
            TranslationResult knownStored = core.peek(stored);
            if (knownStored != null && knownStored.isHit()) {
                expectedDisplay = knownStored.target;
            } else {
                expectedDisplay = stored;
            }
            boolean langUnchanged = core.getTargetLanguage().equals(lastLang);
            if (current.equals(expectedDisplay) && langUnchanged) {
                return false;
            }
            // Re-base: forget old tags, fall through to fresh translation for `current`.
            tv.setTag(TAG_ORIGINAL_TEXT, null);
            tv.setTag(TAG_TRANSLATED_LANG, null);
        }
        // Text without Simplified Chinese is not translated, and after a re-base its tags stay
        // cleared.
        if (!TextNormalizer.containsSimplifiedChinese(current)) return false;

        TranslationResult r = core.translate(current, screen);
        // Tags are set even on a miss. Later passes then skip the unchanged text until a peek of
        // it hits, which triggers a re-base and a new translate that can apply the result.
        tv.setTag(TAG_ORIGINAL_TEXT, current);
        tv.setTag(TAG_TRANSLATED_LANG, core.getTargetLanguage());
        // A target identical to the source counts as no change.
        if (r.isHit() && !r.target.equals(current)) {
            tv.setText(r.target);
            adaptLatinLabelLayout(tv, current, r.target);
            return true;
        }
        return false;
    }

    /**
     * Follows the same rules as handleText with its own tag pair and a ":hint" screen suffix.
     * Editors are included, because only their typed text is skipped.
     */
    private boolean handleHint(TextView tv, String screen) {
        CharSequence hintCs = tv.getHint();
        if (TextUtils.isEmpty(hintCs)) return false;
        String current = hintCs.toString();
        String stored = (String) tv.getTag(TAG_ORIGINAL_HINT);
        String lastLang = (String) tv.getTag(TAG_TRANSLATED_HINT_LANG);

        if (stored != null) {
            String expectedDisplay = null;
            TranslationResult knownStored = core.peek(stored);
            if (knownStored != null && knownStored.isHit()) {
                expectedDisplay = knownStored.target;
            } else {
                expectedDisplay = stored;
            }
            boolean langUnchanged = core.getTargetLanguage().equals(lastLang);
            if (current.equals(expectedDisplay) && langUnchanged) {
                return false;
            }
            tv.setTag(TAG_ORIGINAL_HINT, null);
            tv.setTag(TAG_TRANSLATED_HINT_LANG, null);
        }

        if (!TextNormalizer.containsSimplifiedChinese(current)) return false;
        TranslationResult r = core.translate(current, screen + ":hint");
        tv.setTag(TAG_ORIGINAL_HINT, current);
        tv.setTag(TAG_TRANSLATED_HINT_LANG, core.getTargetLanguage());
        if (r.isHit() && !r.target.equals(current)) {
            tv.setHint(r.target);
            adaptLatinLabelLayout(tv, current, r.target);
            return true;
        }
        return false;
    }

    /**
     * Widens the translated view itself when a short Latin translation, longer
     * than its source, would otherwise clip.
     */
    private void adaptLatinLabelLayout(TextView tv, String source, String target) {
        if (TextUtils.isEmpty(target) || TextNormalizer.containsSimplifiedChinese(target)) return;
        // Example: source "开始" (2 chars) and target "Start" (5) pass, since 5 > 2 + 2; targets
        // over 32 chars are skipped.
        if (target.length() > 32 || target.length() <= source.length() + 2) return;
        int available = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
        if (available <= 0) return;
        float desired = tv.getPaint().measureText(target);
        // Widens only when the measured text exceeds the available width by more than 15%: with
        // 100 px available, 120 px widens and 110 px does not.
        if (desired <= available * 1.15f) return;
        tv.setSingleLine(true);
        tv.setHorizontallyScrolling(true);
        // The minimum width is the measured text rounded up plus padding. Single-line mode with
        // horizontal scrolling keeps the label on one line.
        tv.setMinWidth((int) Math.ceil(desired) + tv.getPaddingLeft() + tv.getPaddingRight());
    }

    /**
     * Restores text and hint only where a String tag exists, clearing both tags of that pair.
     */
    private void restoreOriginals(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Object original = tv.getTag(TAG_ORIGINAL_TEXT);
            if (original instanceof String) {
                tv.setText((String) original);
                tv.setTag(TAG_TRANSLATED_LANG, null);
                tv.setTag(TAG_ORIGINAL_TEXT, null);
            }
            Object originalHint = tv.getTag(TAG_ORIGINAL_HINT);
            if (originalHint instanceof String) {
                tv.setHint((String) originalHint);
                tv.setTag(TAG_TRANSLATED_HINT_LANG, null);
                tv.setTag(TAG_ORIGINAL_HINT, null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                restoreOriginals(vg.getChildAt(i));
            }
        }
    }
}
