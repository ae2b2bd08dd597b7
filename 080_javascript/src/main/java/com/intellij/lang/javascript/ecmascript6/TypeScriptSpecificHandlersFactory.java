/*
 * TypeScript dialect handlers that keep everything from the ES6 factory except reference
 * resolution. Each reference expression gets a TypeScript resolver built for it and its containing
 * file.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.ES6SpecificHandlersFactory;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;

/**
 * The dialect handlers of TypeScript: the ES6 ones, with references resolved by the TypeScript resolver
 * (through the qualifier's type).
 */
public class TypeScriptSpecificHandlersFactory extends ES6SpecificHandlersFactory {
  @NotNull
  @Override
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(@NotNull JSReferenceExpressionImpl referenceExpression,
                                                                                                       boolean ignorePerformanceLimits) {
    // One resolver is built per call, bound to this expression and its file.
    final TypeScriptReferenceExpressionResolver resolver =
      new TypeScriptReferenceExpressionResolver(referenceExpression, referenceExpression.getContainingFile());
    // The returned resolver calls doResolve on the captured expression, whatever reference and
    // incompleteCode flag the cache passes in.
    return (reference, incompleteCode) -> resolver.doResolve();
  }
}
