package com.intellij.lang.javascript.findUsages;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;

/**
 * Tells reads from writes in the code of a JavaScript dialect.
 */
public abstract class JSDialectSpecificReadWriteAccessDetector extends ReadWriteAccessDetector {
}
