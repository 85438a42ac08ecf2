/*
 * Holds an immutable set of settings for a game's translation integration, created through the
 * nested builder. Calling builder(gameId) or builder() gives a Builder preloaded with defaults.
 * Each setter changes one field and returns the same builder so calls can be chained. build() then
 * copies the builder's current values into the public final fields, and later changes to the
 * builder do not reach a config that is already built.
 */
package com.gt.translate;

/**
 * 游戏端接入配置。
 *
 * 使用示例：
 *
 *   GtConfig config = GtConfig.builder("compilation-game-001")
 *       .enableAutoTranslate(true)
 *       .enableFontPatch(true)
 *       .build();
 */
public final class GtConfig {

    // ---- 游戏标识 ----
    public final String gameId;
    public final String gameName;

    // ---- 语言配置 ----
    public final String sourceLanguage;   // 游戏原文语言，默认 "zh-CN"
    public final String targetLanguage;   // 目标语言，默认 "en"
    /**
     * True only if targetLanguage(...) was called on the builder, so a config using the default
     * "en" can be told apart from one where "en" was chosen explicitly.
     */
    public final boolean targetLanguageExplicit;
    public final boolean followSystemLanguage;  // 是否跟随系统语言自动切换，默认 true

    // ---- 功能开关 ----
    public final boolean enableAutoTranslate;     // 自动翻译，默认 true
    public final boolean enableRuntimeCapture;    // 运行期文本采集，默认 true
    public final boolean enableScreenshotTranslate; // 截图翻译，默认 true
    public final boolean enableFloatingTool;      // 浮窗翻译工具，默认 true
    public final boolean enableH5Hook;            // H5 hook，默认 true
    public final boolean enableNativeEngineHook;  // 原生引擎 hook，默认 false
    public final boolean enableImageTexturePatch; // 图片/纹理补丁，默认 false
    public final boolean enableFontPatch;         // 字体补丁，默认 false
    @Deprecated
    public final boolean enableMtFallback;        // MT 回退开关，恒定为 false
    public final boolean enableOcrAutoScan;       // OCR 自动扫描，默认 false

    // ---- 后端地址 ----
    public final String backendBaseUrl;

    // ---- 日志 ----
    public final boolean verboseLog;

    /**
     * Reachable only through Builder.build(); it reads each builder field once at construction
     * time, which makes the result a snapshot of the builder.
     */
    private GtConfig(Builder b) {
        this.gameId               = b.gameId;
        this.gameName             = b.gameName;
        this.sourceLanguage       = b.sourceLanguage;
        this.targetLanguage       = b.targetLanguage;
        this.targetLanguageExplicit = b.targetLanguageExplicit;
        this.followSystemLanguage = b.followSystemLanguage;
        this.enableAutoTranslate  = b.enableAutoTranslate;
        this.enableRuntimeCapture = b.enableRuntimeCapture;
        this.enableScreenshotTranslate = b.enableScreenshotTranslate;
        this.enableFloatingTool   = b.enableFloatingTool;
        this.enableH5Hook         = b.enableH5Hook;
        this.enableNativeEngineHook = b.enableNativeEngineHook;
        this.enableImageTexturePatch = b.enableImageTexturePatch;
        this.enableFontPatch      = b.enableFontPatch;
        // Always false: the builder keeps no value for this flag, so nothing a caller passes can
        // change it.
        this.enableMtFallback     = false;
        this.enableOcrAutoScan    = b.enableOcrAutoScan;
        this.backendBaseUrl       = b.backendBaseUrl;
        this.verboseLog           = b.verboseLog;
    }

    public static Builder builder(String gameId) {
        return new Builder(gameId);
    }

    /** 无 gameId 的构建入口，gameId 为空串 */
    public static Builder builder() {
        return new Builder("");
    }

    public static final class Builder {
        private final String gameId;
        private String gameName = "";
        private String sourceLanguage = "zh-CN";
        private String targetLanguage = "en";
        private boolean targetLanguageExplicit = false;
        private boolean followSystemLanguage = true;
        private boolean enableAutoTranslate = true;
        private boolean enableRuntimeCapture = true;
        private boolean enableScreenshotTranslate = true;
        private boolean enableFloatingTool = true;
        private boolean enableH5Hook = true;
        private boolean enableNativeEngineHook = false;
        private boolean enableImageTexturePatch = false;
        private boolean enableFontPatch = false;
        private boolean enableOcrAutoScan = false;
        private String backendBaseUrl = "";
        /**
         * Unlike the other optional switches, verbose logging starts enabled, so a config built
         * with no setters logs verbosely.
         */
        private boolean verboseLog = true;

        /**
         * Package-private, so outside code must go through GtConfig.builder. The gameId is stored
         * as given with no null replacement, unlike gameName and backendBaseUrl.
         */
        Builder(String gameId) {
            this.gameId = gameId;
        }

        public Builder gameName(String v) {
            // Null is turned into "", so gameName is never null after this call.
            this.gameName = v != null ? v : ""; return this;
        }

        public Builder sourceLanguage(String v) {
            // The value is stored unchecked, so null or any string passes straight through to the
            // built config.
            this.sourceLanguage = v; return this;
        }

        public Builder targetLanguage(String v) {
            // Any call sets the explicit flag, whatever the value: targetLanguage("en") gives "en"
            // with the flag true, while never calling it gives "en" with the flag false.
            this.targetLanguage = v;
            this.targetLanguageExplicit = true;
            return this;
        }

        /** 是否跟随系统语言自动切换（默认 true） */
        public Builder followSystemLanguage(boolean v) {
            this.followSystemLanguage = v; return this;
        }

        public Builder enableAutoTranslate(boolean v) {
            this.enableAutoTranslate = v; return this;
        }

        public Builder enableRuntimeCapture(boolean v) {
            this.enableRuntimeCapture = v; return this;
        }

        public Builder enableScreenshotTranslate(boolean v) {
            this.enableScreenshotTranslate = v; return this;
        }

        public Builder enableFloatingTool(boolean v) {
            this.enableFloatingTool = v; return this;
        }

        public Builder enableH5Hook(boolean v) {
            this.enableH5Hook = v; return this;
        }

        public Builder enableNativeEngineHook(boolean v) {
            this.enableNativeEngineHook = v; return this;
        }

        public Builder enableImageTexturePatch(boolean v) {
            this.enableImageTexturePatch = v; return this;
        }

        public Builder enableFontPatch(boolean v) {
            this.enableFontPatch = v; return this;
        }

        /**
         * @deprecated 参数被忽略，enableMtFallback 恒定为 false；保留签名仅兼容旧调用。
         */
        @Deprecated
        public Builder enableMtFallback(boolean v) {
            // The argument is ignored and the builder comes back unchanged, so chained calls still
            // compile and run.
            return this;
        }

        public Builder enableOcrAutoScan(boolean v) {
            this.enableOcrAutoScan = v; return this;
        }

        public Builder backendBaseUrl(String v) {
            // Null is mapped to "", so backendBaseUrl is never null in a built config.
            this.backendBaseUrl = v != null ? v : ""; return this;
        }

        public Builder verboseLog(boolean v) {
            this.verboseLog = v; return this;
        }

        /**
         * Can be called more than once. Each call makes a new GtConfig from the builder's state at
         * that moment.
         */
        public GtConfig build() {
            return new GtConfig(this);
        }
    }
}
