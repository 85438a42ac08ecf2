/*
 * Immutable code and label pair whose code goes through Lang.normalize and whose blank label falls
 * back to that code.
 */
package com.gt.translate.model;

public final class LanguageOption {
    public final String code;
    public final String label;

    public LanguageOption(String code, String label) {
        this.code = Lang.normalize(code);
        this.label = label == null || label.trim().isEmpty() ? this.code : label.trim();
    }
}
