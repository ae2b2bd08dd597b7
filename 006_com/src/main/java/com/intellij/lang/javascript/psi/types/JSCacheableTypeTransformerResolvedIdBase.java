package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;

/**
 * Base of type transformations that a type hierarchy may apply once per resolved type and reuse the result.
 */
public abstract class JSCacheableTypeTransformerResolvedIdBase implements JSRecursiveTypeTransformer {
}
