/*
 * Captures the screen, runs OCR on the whole screenshot or on a clamped crop of it, and translates
 * each recognized block. Local patch hits are used first, and the remaining segments go to the
 * backend in one batch. Styled overlay blocks are then posted to the main thread for display. Only
 * one TranslationJob is current at a time: starting a new one cancels the previous one. Each stage
 * rechecks isActive, so superseded work stops early and still recycles its bitmaps. The worker
 * owns the screenshot until it posts results; after that the result path recycles it or hands it
 * to the overlay.
 */
package com.gt.translate.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.core.DynamicPlaceholderRestorer;
import com.gt.translate.core.OcrTextSanitizer;
import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TextNormalizer;
import com.gt.translate.core.TranslatableTextSegments;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.model.Lang;
import com.gt.translate.model.TranslationResult;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenshotTranslator {
  /**
   * Screen tag sent with backend batch requests and used when recording OCR text that found no
   * translation.
   */
  private static final String FULLSCREEN_OCR_SCREEN = "fullscreen_ocr";

  private final Context context;
  private final TranslationCore core;
  private final BackendClient backend;
  private final OcrProvider ocr;
  private final ScreenOverlay overlay;
  private final EngineInfo engineInfo;
  private final String gameName;
  final ScreenScanOverlay scanOverlay;
  final ActivityProvider activityProvider;
  /**
   * The single current job, swapped and compared under this instance's lock; null when nothing is
   * running or the last job has finished.
   */
  @Nullable
  private volatile TranslationJob activeJob;

  public ScreenshotTranslator(
      Context context,
      TranslationCore core,
      BackendClient backend,
      String gameName,
      EngineInfo engineInfo,
      ActivityProvider activityProvider) {
    // OCR and the package name use the application context, while both overlays are built from the
    // context as passed in.
    this.context = context.getApplicationContext();
    this.core = core;
    this.backend = backend;
    this.gameName = gameName == null ? "" : gameName;
    this.engineInfo = engineInfo;
    this.activityProvider = activityProvider;
    this.ocr = new OcrProvider(this.context);
    this.overlay = new ScreenOverlay(context);
    this.scanOverlay = new ScreenScanOverlay(context);
  }

  public void translateCurrentScreen(@Nullable TranslateCallback callback) {
    translate(null, callback, null);
  }

  public void translateCurrentScreen(
      @Nullable TranslateCallback callback, @Nullable Runnable captureFinished) {
    translate(null, callback, captureFinished);
  }

  public void translateRegion(Rect region, @Nullable TranslateCallback callback) {
    translate(region, callback, null);
  }

  public void translateRegion(
      Rect region, @Nullable TranslateCallback callback, @Nullable Runnable captureFinished) {
    translate(region, callback, captureFinished);
  }

  /**
   * Clears both overlays, then begins a job that cancels any earlier one before the capture is
   * requested.
   */
  private void translate(
      @Nullable Rect region,
      @Nullable TranslateCallback callback,
      @Nullable Runnable captureFinished) {
    overlay.clear();
    scanOverlay.clear();
    TranslationJob job = beginJob();
    Activity activity = activityProvider.currentActivity();
    ScreenCaptureController.get().capture(activity, new ScreenCaptureController.BitmapCallback() {
      @Override public void onBitmap(Bitmap bitmap) {
        // Runs on both success and error, before the active check, so the caller learns the
        // capture ended even when the job has been superseded.
        if (captureFinished != null) {
          captureFinished.run();
        }
        // No worker will own this bitmap for a stale job, so it is recycled here.
        if (!isActive(job)) {
          bitmap.recycle();
          return;
        }
        scanOverlay.show(activityProvider.currentActivity());
        MainThread.background(() -> {
          // Lets cancel() interrupt this thread; if the job was already cancelled, bindWorker
          // interrupts the thread at once instead.
          job.bindWorker(Thread.currentThread());
          try {
            process(job, bitmap, region, callback);
          } finally {
            job.clearWorker(Thread.currentThread());
          }
        });
      }

      @Override public void onError(String message) {
        if (captureFinished != null) {
          captureFinished.run();
        }
        scanOverlay.clear();
        // Only a job that is still current reports the error, and finishing it also clears
        // activeJob.
        if (finishIfActive(job) && callback != null) {
          callback.onError(message);
        }
      }
    });
  }

  void process(
      TranslationJob job,
      Bitmap full,
      @Nullable Rect region,
      @Nullable TranslateCallback callback) {
    Bitmap target = full;
    boolean handedToResultLayer = false;
    try {
      if (!isActive(job)) {
        return;
      }
      // With an unsupported target, no OCR runs; an empty summary (0, 0, 0) is reported through
      // the scan overlay's runAfterScan, and only if the job is still current.
      if (!Lang.isSupportedTarget(core.getTargetLanguage())) {
        MainThread.post(() -> {
          if (!isActive(job)) {
            return;
          }
          scanOverlay.runAfterScan(() -> {
            if (!finishIfActive(job)) {
              return;
            }
            overlay.clear();
            if (callback != null) {
              callback.onSuccess(new ScreenTranslationSummary(0, 0, 0));
            }
          });
        });
        GtLog.i("screen translate skipped for source language " + core.getTargetLanguage());
        return;
      }
      int offX = 0;
      int offY = 0;
      if (region != null) {
        // Example: region (-10, 20, 3000, 50) on a 1080x2400 screenshot becomes (0, 20, 1080, 50);
        // a region wholly off-screen clamps to zero width and fails here.
        Rect safe = clamp(region, full.getWidth(), full.getHeight());
        if (safe.width() <= 0 || safe.height() <= 0) {
          finishError(job, callback, "invalid region");
          return;
        }
        // The finally block recycles target only when it is a different object from full, so the
        // screenshot is never recycled twice through this path.
        target = Bitmap.createBitmap(full, safe.left, safe.top, safe.width(), safe.height());
        offX = safe.left;
        offY = safe.top;
      }
      List<OcrProvider.Block> ocrBlocks = ocr.recognizeBlocking(target);
      if (!isActive(job)) {
        return;
      }
      List<PendingBlock> pendingBlocks = new ArrayList<>();
      List<String> pendingSources = new ArrayList<>();
      // Keeps each distinct segment once, in first-seen order, so the batch request has no
      // duplicates.
      Map<String, Boolean> pendingSeen = new LinkedHashMap<>();
      List<OverlayBlock> overlayBlocks = new ArrayList<>();
      int recognized = 0;
      int translated = 0;
      for (OcrProvider.Block block : ocrBlocks) {
        if (!isActive(job)) {
          return;
        }
        String source = OcrTextSanitizer.sanitize(block.text);
        if (!TextNormalizer.isLikelyOcrSource(source)) {
          continue;
        }
        // Only blocks that pass the sanitizer and the OCR-source check count as recognized.
        recognized++;
        // OCR ran on the cropped region; shift coordinates back to the full screenshot.
        Rect bounds = new Rect(block.bounds);
        bounds.offset(offX, offY);
        float[] quad = offsetQuad(block.quad, offX, offY);
        Rect coverBounds = new Rect(block.coverBounds);
        coverBounds.offset(offX, offY);
        float[] coverQuad = offsetQuad(block.coverQuad, offX, offY);
        // Patch-only lookup is local; a hit becomes an overlay block right away, and a miss is
        // deferred until the batch reply arrives.
        TranslationResult result = core.translatePatchOnly(source);
        if (result.isHit()) {
          translated++;
          overlayBlocks.add(styledBlock(full, bounds, quad, coverBounds, coverQuad, source, result.target, true));
        } else {
          pendingBlocks.add(new PendingBlock(bounds, quad, coverBounds, coverQuad, source));
          for (String segment : TranslatableTextSegments.segments(source)) {
            if (!pendingSeen.containsKey(segment)) {
              pendingSeen.put(segment, true);
              pendingSources.add(segment);
            }
          }
        }
      }
      // One batch call for all pending segments; the job is passed so cancel() can disconnect the
      // open request.
      Map<String, BackendClient.BatchTranslation> backendMap = translateMissing(pendingSources, job);
      if (!isActive(job)) {
        return;
      }
      for (PendingBlock pending : pendingBlocks) {
        if (!isActive(job)) {
          return;
        }
        // Rebuilds the block text segment by segment, using backend hits with their numbers
        // restored; a null from the lambda leaves that segment unresolved.
        TranslatableTextSegments.ComposeResult composed = TranslatableTextSegments.compose(
            pending.source,
            core.getTargetLanguage(),
            segment -> {
              BackendClient.BatchTranslation row = backendMap.get(segment);
              return row != null && row.isHit()
                  ? DynamicPlaceholderRestorer.restoreNumbers(segment, row.target)
                  : null;
            });
        boolean hit = composed.anyHit;
        String targetText = hit ? composed.text : pending.source;
        // A block with no hit whose Simplified Chinese segments the backend all marked ignored is
        // neither shown nor recorded as missing.
        boolean ignoredOriginal = !hit && isIgnoredBackendResult(pending.source, backendMap);
        if (hit) {
          translated++;
          // A partial hit still records each unresolved segment as missing.
          for (String missing : composed.missingSegments) {
            core.recordOcrMissing(missing, FULLSCREEN_OCR_SCREEN);
          }
          // Stores every backend hit per normalized translatable token in the core.
          for (TranslatableTextSegments.Token token : TranslatableTextSegments.tokenize(pending.source)) {
            if (!token.translatable) {
              continue;
            }
            String segment = TranslatableTextSegments.normalizeSegment(token.text);
            BackendClient.BatchTranslation row = backendMap.get(segment);
            if (row != null && row.isHit()) {
              core.cacheBackendTranslation(segment, row.target);
            }
          }
        } else if (!ignoredOriginal) {
          core.recordOcrMissing(pending.source, FULLSCREEN_OCR_SCREEN);
        }
        // Blocks with no hit are still shown, with their source text and hit=false.
        if (!ignoredOriginal) {
          overlayBlocks.add(styledBlock(
            full,
            pending.bounds,
            pending.quad,
            pending.coverBounds,
            pending.coverQuad,
            pending.source,
            targetText,
            hit));
        }
      }
      // Ignored blocks count as recognized but not translated, so they are included here; e.g. 5
      // recognized and 3 translated gives 2 missing.
      int missing = Math.max(0, recognized - translated);
      // From here on the full screenshot belongs to the result layer, which recycles it.
      handedToResultLayer = true;
      MainThread.post(new ProcessRunnable(this, job, full, overlayBlocks, callback,
          recognized, translated, missing));
    } catch (Exception e) {
      // Cancellation can surface as an exception from an interrupt or a disconnect; a cancelled
      // job exits quietly instead of reporting an error.
      if (job.isCancelled()) {
        GtLog.i("screen translate worker cancelled");
        return;
      }
      finishError(job, callback, "screen translate failed: " + e.getMessage());
    } finally {
      if (target != full) {
        recycle(target);
      }
      if (!handedToResultLayer) {
        recycle(full);
      }
    }
  }

  private OverlayBlock styledBlock(
      Bitmap screenshot,
      Rect bounds,
      float[] quad,
      Rect coverBounds,
      float[] coverQuad,
      String source,
      String translated,
      boolean hit) {
    // Style is sampled from the full screenshot at the already-shifted bounds, so full must still
    // be unrecycled when this runs.
    OverlayStyle overlayStyle = ScreenshotStyleAnalyzer.analyze(screenshot, bounds, hit);
    return new OverlayBlock(bounds, source, translated, hit, overlayStyle, quad, coverBounds, coverQuad);
  }

  /**
   * A quad is four x,y pairs; e.g. [0,0,10,0,10,5,0,5] with dx=5, dy=2 gives [5,2,15,2,15,7,5,7].
   * Null or a length other than 8 yields null, and the input array is left unchanged.
   */
  private static float[] offsetQuad(float[] quad, int dx, int dy) {
    if (quad == null || quad.length != 8) {
      return null;
    }
    float[] result = quad.clone();
    for (int i = 0; i < result.length; i += 2) {
      result[i] += dx;
      result[i + 1] += dy;
    }
    return result;
  }

  private Map<String, BackendClient.BatchTranslation> translateMissing(
      List<String> sources, TranslationJob job) {
    // With nothing pending or the backend off, the map is empty, so every pending block composes
    // with no hit.
    if (sources.isEmpty() || backend == null || !backend.isEnabled()) {
      return new LinkedHashMap<>();
    }
    // The engine name falls back to "UNKNOWN" when the engine info or its type is null.
    String engine = engineInfo == null || engineInfo.engineType == null
        ? "UNKNOWN"
        : engineInfo.engineType.name();
    return backend.translateTermsBatch(
        context.getPackageName(),
        gameName,
        engine,
        core.getTargetLanguage(),
        FULLSCREEN_OCR_SCREEN,
        sources,
        job);
  }

  /**
   * Logs on the calling thread, then clears the scan overlay and reports the error on the main
   * thread, but only for a still-current job.
   */
  private void finishError(
      TranslationJob job,
      @Nullable TranslateCallback callback,
      String message) {
    GtLog.w(message);
    MainThread.post(() -> {
      scanOverlay.clear();
      if (finishIfActive(job) && callback != null) {
        callback.onError(message);
      }
    });
  }

  /**
   * Detaches the job under the lock and cancels it outside the lock; returns false when no job was
   * running.
   */
  public boolean cancelActiveTranslation() {
    TranslationJob job;
    synchronized (this) {
      job = activeJob;
      activeJob = null;
    }
    if (job == null) {
      return false;
    }
    job.cancel();
    scanOverlay.clear();
    return true;
  }

  /**
   * Installs the new job before cancelling the previous one, so a stale callback already fails
   * isActive by the time it checks.
   */
  private TranslationJob beginJob() {
    TranslationJob next = new TranslationJob();
    TranslationJob previous;
    synchronized (this) {
      previous = activeJob;
      activeJob = next;
    }
    if (previous != null) previous.cancel();
    return next;
  }

  /**
   * Rechecks the job on the main thread and again inside runAfterScan. The screenshot is recycled
   * on every path except when the overlay is shown with it; the second runnable given to
   * runAfterScan also recycles it. Success is reported even when there is no foreground activity
   * to draw on, and the job is finished only after the callback.
   */
  static void processTranslationResult(ScreenshotTranslator translator, TranslationJob job,
      Bitmap screenshot, List<OverlayBlock> blocks, @Nullable TranslateCallback callback,
      int recognized, int translated, int missing) {
    if (!translator.isActive(job)) {
      recycle(screenshot);
      return;
    }
    translator.scanOverlay.runAfterScan(() -> {
      if (!translator.isActive(job)) {
        recycle(screenshot);
        return;
      }
      Activity topActivity = translator.activityProvider == null ? null : translator.activityProvider.currentActivity();
      if (blocks.isEmpty()) {
        recycle(screenshot);
      } else if (topActivity != null) {
        translator.overlay.show(topActivity, screenshot, blocks);
      } else {
        recycle(screenshot);
        GtLog.w("screen overlay skipped; no foreground activity");
      }
      if (callback != null) {
        callback.onSuccess(new ScreenTranslationSummary(recognized, translated, missing));
      }
      translator.finishIfActive(job);
      if (recognized > 0 && translated == 0) {
        GtLog.i("OCR recognized text but no translation matched");
      }
    }, () -> recycle(screenshot));
  }

  /**
   * A job is active only if it is still the installed one and has not been cancelled; this shares
   * its lock with beginJob.
   */
  synchronized boolean isActive(TranslationJob job) {
    return activeJob == job && !job.isCancelled();
  }

  /**
   * Returns true at most once per job, because it clears activeJob; that makes success and error
   * reporting mutually exclusive.
   */
  synchronized boolean finishIfActive(TranslationJob job) {
    if (activeJob == job && !job.isCancelled()) {
      activeJob = null;
      return true;
    }
    return false;
  }

  /**
   * Both overlays are cleared on the main thread, so this may be called from any thread.
   */
  public void clear() {
    MainThread.post(() -> {
      scanOverlay.clear();
      overlay.clear();
    });
  }

  public boolean isOverlayShowing() {
    return overlay.isShowing();
  }

  public void setDismissListener(@Nullable ScreenOverlay.DismissListener listener) {
    overlay.setDismissListener(listener);
  }

  /**
   * Each edge is forced into [0, w] or [0, h], with right >= left and bottom >= top, so the result
   * may be empty but never inverted.
   */
  private static Rect clamp(Rect r, int w, int h) {
    int left = Math.max(0, Math.min(r.left, w));
    int top = Math.max(0, Math.min(r.top, h));
    int right = Math.max(left, Math.min(r.right, w));
    int bottom = Math.max(top, Math.min(r.bottom, h));
    return new Rect(left, top, right, bottom);
  }

  private static void recycle(@Nullable Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  /**
   * Returns true only when at least one segment contains Simplified Chinese and every such segment
   * has a backend row marked ignored; segments without it are skipped, and a source with none
   * returns false.
   */
  private boolean isIgnoredBackendResult(String source, Map<String, BackendClient.BatchTranslation> backendMap) {
    boolean sawTranslatable = false;
    for (String segment : TranslatableTextSegments.segments(source)) {
      if (!TextNormalizer.containsSimplifiedChinese(segment)) continue;
      sawTranslatable = true;
      BackendClient.BatchTranslation row = backendMap.get(segment);
      if (row == null || !row.isIgnored()) return false;
    }
    return sawTranslatable;
  }

  public interface ActivityProvider {
    @Nullable Activity currentActivity();
  }

  /**
   * Cancellation token for one run. cancel() takes effect once: it interrupts the bound worker and
   * disconnects the open request. A worker or connection registered after cancellation is stopped
   * immediately.
   */
  static final class TranslationJob implements BackendClient.RequestCancellation {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    @Nullable
    private Thread worker;
    @Nullable
    private HttpURLConnection connection;

    private TranslationJob() {}

    @Override public boolean isCancelled() {
      return cancelled.get();
    }

    synchronized void bindWorker(Thread next) {
      if (cancelled.get()) {
        next.interrupt();
      } else {
        worker = next;
      }
    }

    /**
     * Clears the worker only if it is the same thread, so a stale clear cannot drop a newer
     * binding.
     */
    synchronized void clearWorker(Thread current) {
      if (worker == current) {
        worker = null;
      }
    }

    synchronized void cancel() {
      if (!cancelled.compareAndSet(false, true)) {
        return;
      }
      if (worker != null) worker.interrupt();
      if (connection != null) connection.disconnect();
      worker = null;
      connection = null;
    }

    /**
     * A request opened after cancellation is disconnected at once rather than kept.
     */
    @Override public synchronized void onConnectionOpened(HttpURLConnection next) {
      if (cancelled.get()) {
        next.disconnect();
      } else {
        connection = next;
      }
    }

    /**
     * Clears the stored connection only if it is the same one, so a stale close cannot drop a
     * newer connection.
     */
    @Override public synchronized void onConnectionClosed(HttpURLConnection current) {
      if (connection == current) {
        connection = null;
      }
    }
  }

  /**
   * Holds a patch miss until the batch reply arrives. Its bounds are fresh, already-offset Rects
   * made in process; the quad arrays are copied.
   */
  private static final class PendingBlock {
    final Rect bounds;
    final float[] quad;
    final Rect coverBounds;
    final float[] coverQuad;
    final String source;

    PendingBlock(Rect bounds, float[] quad, Rect coverBounds, float[] coverQuad, String source) {
      this.bounds = bounds;
      this.quad = quad == null ? null : quad.clone();
      this.coverBounds = coverBounds;
      this.coverQuad = coverQuad == null ? null : coverQuad.clone();
      this.source = source;
    }
  }
}
