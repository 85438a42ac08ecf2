package com.gt.translate.missing;

import android.content.Context;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.engine.EngineType;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Batches recorded runtime translation terms and reports them to the backend.
 */
public final class MissingReporter {

    private static final long FLUSH_INTERVAL_MS = 60_000L;
    private static final int FLUSH_SIZE = 40;
    private static final int BULK_FLUSH_SIZE = 100;
    private static final int MAX_BULK_PENDING = 400;

    public interface Cancelled {
        boolean get();
    }

    private final Context context;
    private final BackendClient backend;
    private final Map<String, Item> pending = new LinkedHashMap<>();
    private final Set<String> sessionSeen = new HashSet<>();
    public static final String MODE_AUTO = "auto";
    public static final String MODE_BULK = "bulk";
    public static final String MODE_OCR = "ocr";

    private final ArrayDeque<Item> bulkPending = new ArrayDeque<>();
    private boolean bulkDrainRunning;

    private String packageName = "";
    private String appName = "";
    private volatile boolean flushScheduled;
    private EngineType engineType = EngineType.UNKNOWN;
    private volatile boolean runtimeCaptureEnabled = true;

    public MissingReporter(Context context, BackendClient backend) {
        this.context = context.getApplicationContext();
        this.backend = backend;
        this.packageName = context.getPackageName();
        this.appName = resolveAppName(this.context);
    }

    private static String resolveAppName(Context context) {
        try {
            CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void setEngineType(EngineType engineType) {
        this.engineType = engineType;
    }

    public void setGameName(String name) {
        if (name != null && !name.isEmpty()) {
            this.appName = name;
        }
    }

    public synchronized void record(String source, String targetLanguage, String screen) {
        record(source, targetLanguage, screen, MODE_AUTO);
    }

    public synchronized void recordOcr(String source, String targetLanguage, String screen) {
        record(source, targetLanguage, screen, MODE_OCR);
    }

    private void record(String source, String targetLanguage, String screen, String captureMode) {
        if (MODE_AUTO.equals(captureMode) && !runtimeCaptureEnabled) {
            return;
        }
        if (source == null || source.trim().isEmpty()) {
            return;
        }
        String key = pendingKey(captureMode, targetLanguage, source, screen == null ? "" : screen);
        Item item = pending.get(key);
        if (item == null) {
            if (!sessionSeen.add(key)) return;
            item = new Item(source, targetLanguage, screen == null ? "" : screen, captureMode);
            pending.put(key, item);
        } else {
            item.count++;
        }
        GtLog.i("term recorded: \"" + source + "\" [" + targetLanguage + "] source=" + (screen == null ? "" : screen) + " pending=" + pending.size());
        if (pending.size() >= FLUSH_SIZE) {
            flush();
        } else {
            scheduleFlush();
        }
    }

    /**
     * Queue a bulk term for reporting, blocking while the upload queue is full. Returns false
     * when cancelled or interrupted; duplicates are considered delivered.
     */
    public boolean recordBulk(String source, String targetLanguage, String screen, Cancelled cancelled) {
        if (source == null || source.trim().isEmpty()) return true;
        String safeScreen = screen == null ? "" : screen;
        String key = pendingKey(MODE_BULK, targetLanguage, source, safeScreen);
        synchronized (this) {
            if (sessionSeen.contains(key)) return true;
            while (bulkPending.size() >= MAX_BULK_PENDING) {
                if (cancelled != null && cancelled.get()) return false;
                try {
                    wait(250L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (cancelled != null && cancelled.get()) return false;
            if (!sessionSeen.add(key)) return true;
            bulkPending.addLast(new Item(source, targetLanguage, safeScreen, MODE_BULK));
            if (!bulkDrainRunning) {
                bulkDrainRunning = true;
                MainThread.background(this::drainBulkQueue);
            }
            return true;
        }
    }

    private void drainBulkQueue() {
        while (true) {
            List<Item> batch = new ArrayList<>(BULK_FLUSH_SIZE);
            synchronized (this) {
                while (!bulkPending.isEmpty() && batch.size() < BULK_FLUSH_SIZE) {
                    batch.add(bulkPending.removeFirst());
                }
                notifyAll();
                if (batch.isEmpty()) {
                    bulkDrainRunning = false;
                    return;
                }
            }
            sendBatch(batch);
        }
    }

    static String pendingKey(String targetLanguage, String source, String screen) {
        return pendingKey(MODE_AUTO, targetLanguage, source, screen);
    }

    static String pendingKey(String captureMode, String targetLanguage, String source, String screen) {
        return captureMode + "\u0001" + targetLanguage + "\u0001" + screen + "\u0001" + source;
    }

    /** Toggles runtime capture; disabling drops queued auto-captured terms. */
    public synchronized void setRuntimeCaptureEnabled(boolean enabled) {
        runtimeCaptureEnabled = enabled;
        if (!enabled) {
            pending.entrySet().removeIf(entry -> MODE_AUTO.equals(entry.getValue().captureMode));
            sessionSeen.removeIf(key -> key.startsWith(MODE_AUTO + "\u0001"));
        }
    }

    private void scheduleFlush() {
        if (flushScheduled) return;
        flushScheduled = true;
        MainThread.postDelayed(this::flush, FLUSH_INTERVAL_MS);
    }

    public synchronized void flush() {
        flushScheduled = false;
        GtLog.i("flush() called: pending=" + pending.size() + " backend=" + (backend != null && backend.isEnabled() ? "enabled" : "disabled"));
        if (pending.isEmpty() || backend == null || !backend.isEnabled()) {
            return;
        }
        List<Item> batch = new ArrayList<>(pending.values());
        pending.clear();
        MainThread.background(() -> sendBatch(batch));
    }

    /** Drop queued terms whose screen is one of the given sources. */
    public synchronized void discardSources(Collection<String> sources) {
        if (sources == null || sources.isEmpty()) return;
        pending.entrySet().removeIf(entry -> sources.contains(entry.getValue().screen));
        bulkPending.removeIf(item -> sources.contains(item.screen));
        for (String source : sources) {
            String marker = "\u0001" + source + "\u0001";
            sessionSeen.removeIf(key -> key.contains(marker));
        }
        notifyAll();
    }

    private void sendBatch(List<Item> batch) {
        try {
            JSONObject root = new JSONObject();
            root.put("packageName", packageName);
            root.put("gameName", appName);
            root.put("engineType", engineType.name());
            JSONArray items = new JSONArray();
            for (Item it : batch) {
                JSONObject o = new JSONObject();
                o.put("source", it.source);
                o.put("targetLanguage", it.targetLanguage);
                o.put("screen", it.screen);
                o.put("count", it.count);
                o.put("firstSeen", it.firstSeen);
                o.put("captureMode", it.captureMode);
                items.put(o);
            }
            root.put("items", items);
            backend.reportRuntimeTerms(root);
            GtLog.i("Reported " + batch.size() + " runtime translation terms");
        } catch (Exception e) {
            GtLog.w("Missing report failed: " + e.getMessage());
        }
    }

    private static final class Item {
        final String source;
        final String targetLanguage;
        final String screen;
        final String captureMode;
        final long firstSeen = System.currentTimeMillis();
        int count = 1;

        Item(String source, String targetLanguage, String screen, String captureMode) {
            this.source = source;
            this.targetLanguage = targetLanguage;
            this.screen = screen == null ? "" : screen;
            this.captureMode = captureMode;
        }
    }
}
