/*
 * Immutable record of one patch line. The constructor derives template from source and target
 * through TemplatePattern.parse, leaving it null when the source has no {name} placeholder. The
 * four-argument form creates an entry that is not ignored.
 */
package com.gt.translate.patch;

public final class PatchEntry {
    public final String source;
    public final String target;
    public final String key;
    public final String scene;
    public final boolean ignored;
    public final TemplatePattern template;

    public PatchEntry(String source, String target, String key, String scene) {
        this(source, target, key, scene, false);
    }

    public PatchEntry(String source, String target, String key, String scene, boolean ignored) {
        this.source = source;this.target = target;this.key = key;this.scene = scene;this.ignored = ignored;
        this.template = TemplatePattern.parse(source, target);
    }
}
