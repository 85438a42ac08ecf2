/* Stand-in for the native OCR library libgtocr (PP-OCRv5) loaded by PpOcrV5TextDetector: Debian's Tesseract (chi_sim) does the work. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *api;

/* The bitmap as 8-bit gray on white (Bitmap.getWidth/getHeight/getPixels, 0xAARRGGBB). */
static unsigned char *gray(JNIEnv *env, jobject bitmap, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
    jintArray px = (*env)->NewIntArray(env, *w * *h);
    if (px == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           px, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    unsigned char *g = malloc((size_t) *w * *h);
    for (int i = 0; g && i < *w * *h; i++) {
        uint32_t v = (uint32_t) p[i], a = v >> 24;
        uint32_t lum = (((v >> 16) & 255) * 299 + ((v >> 8) & 255) * 587 + (v & 255) * 114) / 1000;
        g[i] = (unsigned char) ((lum * a + 255 * (255 - a)) / 255);
    }
    (*env)->ReleaseIntArrayElements(env, px, p, JNI_ABORT);
    (*env)->DeleteLocalRef(env, px);
    return g;
}

/* At exit, before Tesseract's own clean-up (registered after it): the instance lets go of its data. */
static void release(void) {
    pthread_mutex_lock(&lock);
    if (api != NULL) TessBaseAPIDelete(api);
    api = NULL;
}

/* Called with the lock held: the one Tesseract instance, Chinese (simplified) from the system tessdata. */
static TessBaseAPI *tess(void) {
    if (api == NULL) {
        api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, NULL, "chi_sim") != 0) {
            TessBaseAPIDelete(api);
            api = NULL;
        } else {
            TessBaseAPISetVariable(api, "preserve_interword_spaces", "1");
            atexit(release);
        }
    }
    return api;
}

/* Recognises one line of the gray image: confidence 0..1, UTF-8 text (caller frees), or NULL.
 * The crop is scaled up (bilinear) to a line height Tesseract reads well and framed by its corner colour. */
static char *read_line(TessBaseAPI *t, const unsigned char *g, int w, int l, int tp, int r, int b,
                       float *confidence) {
    if (r - l < 2 || b - tp < 2) return NULL;
    float f = 64.0f / (b - tp) > 1 ? 64.0f / (b - tp) : 1;
    int cw = (int) ((r - l) * f), ch = (int) ((b - tp) * f), pad = ch / 2;
    int fw = cw + 2 * pad, fh = ch + 2 * pad;
    unsigned char *frame = malloc((size_t) fw * fh);
    if (frame == NULL) return NULL;
    memset(frame, g[(size_t) tp * w + l], (size_t) fw * fh);
    for (int y = 0; y < ch; y++) {
        float sy = y / f;
        int y0 = (int) sy, y1 = y0 + 1 < b - tp ? y0 + 1 : y0;
        for (int x = 0; x < cw; x++) {
            float sx = x / f, dx = sx - (int) sx, dy = sy - y0;
            int x0 = (int) sx, x1 = x0 + 1 < r - l ? x0 + 1 : x0;
            const unsigned char *row0 = g + (size_t) (tp + y0) * w + l, *row1 = g + (size_t) (tp + y1) * w + l;
            frame[(size_t) (y + pad) * fw + x + pad] = (unsigned char) (
                    (row0[x0] * (1 - dx) + row0[x1] * dx) * (1 - dy) + (row1[x0] * (1 - dx) + row1[x1] * dx) * dy);
        }
    }
    TessBaseAPISetPageSegMode(t, PSM_SINGLE_LINE);
    TessBaseAPISetImage(t, frame, fw, fh, 1, fw);
    TessBaseAPISetSourceResolution(t, 300);
    char *text = TessBaseAPIGetUTF8Text(t);
    *confidence = TessBaseAPIMeanTextConf(t) / 100.0f;
    free(frame);
    if (text == NULL) return NULL;
    char *out = strdup(text);
    TessDeleteText(text);
    size_t n = strlen(out);
    while (n > 0 && (out[n - 1] == '\n' || out[n - 1] == ' ')) out[--n] = 0;
    if (n == 0) {
        free(out);
        return NULL;
    }
    return out;
}

JNIEXPORT jfloatArray JNICALL Java_com_gt_translate_screenshot_PpOcrV5TextDetector_nativeDetect(
        JNIEnv *env, jclass cls, jobject assets, jobject bitmap, jint targetEdge) {
    int w, h;
    unsigned char *g = gray(env, bitmap, &w, &h);
    if (g == NULL) return NULL;
    /* Map at scale 1 (or down to targetEdge on the long side), no pads: 1.0 inside each text line. */
    float scale = w > targetEdge || h > targetEdge ? (float) targetEdge / (w > h ? w : h) : 1.0f;
    int mw = (int) (w * scale + 0.5f), mh = (int) (h * scale + 0.5f);
    float *map = calloc((size_t) 5 + (size_t) mw * mh, sizeof(float));
    jfloatArray result = NULL;
    pthread_mutex_lock(&lock);
    TessBaseAPI *t = tess();
    if (map != NULL && t != NULL) {
        map[0] = mw; map[1] = mh; map[2] = 0; map[3] = 0; map[4] = scale;
        /* The automatic layout finds no line in some short crops: sparse text is tried then. */
        int lines = 0;
        for (int pass = 0; pass < 2 && lines == 0; pass++) {
            TessBaseAPISetPageSegMode(t, pass == 0 ? PSM_AUTO : PSM_SPARSE_TEXT);
            TessBaseAPISetImage(t, g, w, h, 1, w);
            TessBaseAPISetSourceResolution(t, 300);
            TessPageIterator *it = TessBaseAPIAnalyseLayout(t);
            if (it == NULL) continue;
            do {
                int l, tp, r, b;
                if (!TessPageIteratorBoundingBox(it, RIL_TEXTLINE, &l, &tp, &r, &b)) continue;
                lines++;
                for (int y = (int) (tp * scale); y < (int) (b * scale) && y < mh; y++)
                    for (int x = (int) (l * scale); x < (int) (r * scale) && x < mw; x++)
                        map[5 + (size_t) y * mw + x] = 1.0f;
            } while (TessPageIteratorNext(it, RIL_TEXTLINE));
            TessPageIteratorDelete(it);
        }
        TessBaseAPIClear(t);
        result = (*env)->NewFloatArray(env, 5 + mw * mh);
        if (result != NULL) (*env)->SetFloatArrayRegion(env, result, 0, 5 + mw * mh, map);
    }
    pthread_mutex_unlock(&lock);
    free(map);
    free(g);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_gt_translate_screenshot_PpOcrV5TextDetector_nativeRecognize(
        JNIEnv *env, jclass cls, jobject assets, jobject bitmap) {
    int w, h;
    unsigned char *g = gray(env, bitmap, &w, &h);
    if (g == NULL) return NULL;
    float confidence = 0;
    char *text = NULL;
    pthread_mutex_lock(&lock);
    TessBaseAPI *t = tess();
    if (t != NULL) {
        text = read_line(t, g, w, 0, 0, w, h, &confidence);
        TessBaseAPIClear(t);
    }
    pthread_mutex_unlock(&lock);
    free(g);
    if (text == NULL) return NULL;
    /* float32 confidence, then the UTF-8 text (no length, no terminator). */
    int n = (int) strlen(text);
    jbyteArray result = (*env)->NewByteArray(env, 4 + n);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, 4, (const jbyte *) &confidence);
        (*env)->SetByteArrayRegion(env, result, 4, n, (const jbyte *) text);
    }
    free(text);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_gt_translate_screenshot_PpOcrV5TextDetector_nativeRecognizeBatch(
        JNIEnv *env, jclass cls, jobject assets, jobject bitmap, jintArray bounds) {
    int w, h;
    unsigned char *g = gray(env, bitmap, &w, &h);
    if (g == NULL) return NULL;
    int32_t count = (*env)->GetArrayLength(env, bounds) / 4;
    jint *box = (*env)->GetIntArrayElements(env, bounds, NULL);
    /* int32 magic, int32 count, then per box float32 confidence, int32 length, UTF-8 text. */
    size_t size = 8, cap = 8 + (size_t) count * 8 + 1024;
    unsigned char *out = malloc(cap);
    int32_t magic = 0x47544F42;
    if (out != NULL) {
        memcpy(out, &magic, 4);
        memcpy(out + 4, &count, 4);
    }
    pthread_mutex_lock(&lock);
    TessBaseAPI *t = tess();
    for (int i = 0; i < count && out != NULL; i++) {
        int l = box[i * 4], tp = box[i * 4 + 1], r = box[i * 4 + 2], b = box[i * 4 + 3];
        float confidence = 0;
        char *text = t != NULL && l >= 0 && tp >= 0 && r <= w && b <= h
                     ? read_line(t, g, w, l, tp, r, b, &confidence) : NULL;
        int32_t n = text == NULL ? 0 : (int32_t) strlen(text);
        if (size + 8 + n > cap) {
            cap = (size + 8 + n) * 2;
            unsigned char *grown = realloc(out, cap);
            if (grown == NULL) free(out);
            out = grown;
        }
        if (out != NULL) {
            memcpy(out + size, &confidence, 4);
            memcpy(out + size + 4, &n, 4);
            if (n > 0) memcpy(out + size + 8, text, n);
            size += 8 + n;
        }
        free(text);
    }
    if (t != NULL) TessBaseAPIClear(t);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, bounds, box, JNI_ABORT);
    free(g);
    if (out == NULL) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) out);
    free(out);
    return result;
}
