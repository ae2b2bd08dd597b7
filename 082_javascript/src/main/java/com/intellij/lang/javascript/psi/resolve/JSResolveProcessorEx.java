package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;

/**
 * A resolve processor the dialect factory hands out for a name and a place (a null name asks for every declaration).
 */
public interface JSResolveProcessorEx extends JSResolveProcessor {
}
