package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.psi.scope.PsiScopeProcessor;
import org.jetbrains.annotations.Nullable;

/**
 * A scope processor looking for declarations of one name; a null name asks for every declaration.
 */
public interface JSResolveProcessor extends PsiScopeProcessor {
  @Nullable
  String getName();
}
