package com.intellij.lang.javascript.psi.resolve;

/**
 * A resolve processor that passes what it finds to a result sink.
 */
public interface JSSinkResolveProcessor extends JSResolveProcessorEx {
}
