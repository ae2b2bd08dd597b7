package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.scope.PsiScopeProcessor;

/**
 * A resolve processor the dialect factory hands out for a name and a place.
 */
public interface JSResolveProcessorEx extends PsiScopeProcessor {
}
