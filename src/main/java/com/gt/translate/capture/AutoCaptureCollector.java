/*
 * Contract for an engine-specific capture hook that can be matched to an engine, switched on or
 * off, and told to drop buffered work.
 */
package com.gt.translate.capture;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;

public interface AutoCaptureCollector {
    EngineType engineType();

    String name();

    boolean supports(EngineInfo engineInfo);

    void setEnabled(boolean enabled);

    void discardPending();
}
