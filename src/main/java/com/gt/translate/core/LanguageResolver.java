/*
 * Picks a default target-language code from the primary system locale read through
 * Resources.getSystem(). Vietnamese and Chinese are decided directly, with Chinese split into
 * "zh-TW" for the Hant script or the TW, HK and MO regions and "zh-CN" otherwise. Other locales
 * try the full language tag, then language-country, then language alone, each passed through
 * Lang.normalize. The first that Lang.isSupportedTarget accepts wins, and "en" is the fallback.
 */
package com.gt.translate.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.gt.translate.model.Lang;

import java.util.Locale;

/** 根据 Android 系统语言解析默认目标语言。 */
public final class LanguageResolver {
    private LanguageResolver() {
    }

    /** 解析系统语言 */
    @SuppressWarnings("deprecation")
    public static String resolveSystemTarget(Context context) {
        Locale locale = currentLocale();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Locale.getScript and toLanguageTag need API 21, so older devices decide without the
        // script and without the full tag.
        String script = Build.VERSION.SDK_INT >= 21 ? locale.getScript() : "";

        if ("vi".equals(language)) {
            return "vi";
        }
        if ("zh".equals(language)) {
            boolean traditional = "Hant".equalsIgnoreCase(script)
                    || "TW".equalsIgnoreCase(country)
                    || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country);
            return traditional ? "zh-TW" : "zh-CN";
        }

        String tag = "";
        if (Build.VERSION.SDK_INT >= 21) {
            tag = Lang.normalize(locale.toLanguageTag());
        }
        String languageCountry = country == null || country.isEmpty()
                ? ""
                : Lang.normalize(language + "-" + country);
        String languageOnly = Lang.normalize(language);
        // Empty candidates are skipped, e.g. a locale with no country only tries the tag and the
        // language alone.
        for (String candidate : new String[]{tag, languageCountry, languageOnly}) {
            if (!candidate.isEmpty() && Lang.isSupportedTarget(candidate)) {
                return candidate;
            }
        }
        return "en";
    }

    @SuppressWarnings("deprecation")
    private static Locale currentLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // choice; older releases expose only the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
