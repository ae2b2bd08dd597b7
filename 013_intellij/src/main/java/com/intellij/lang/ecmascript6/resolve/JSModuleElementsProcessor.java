package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;

/**
 * Takes the elements a module exports: declarations found by name, and the types of exported expressions.
 */
public interface JSModuleElementsProcessor extends JSResolveProcessor, JSTypeProcessor {
}
