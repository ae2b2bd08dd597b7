package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

/**
 * Base of type transformations whose result for a type a type hierarchy may reuse.
 */
public abstract class JSCacheableTypeTransformerBase implements Function<JSType, JSType> {
}
