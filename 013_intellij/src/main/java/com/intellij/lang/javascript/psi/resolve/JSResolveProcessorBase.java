package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.psi.scope.PsiScopeProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the resolve processors that look for one name (every name when it is null).
 */
public abstract class JSResolveProcessorBase implements JSResolveProcessor {
  @Nullable protected final String myName;

  protected JSResolveProcessorBase(@Nullable String name) {
    myName = name;
  }

  /** Looks for the name {@code processor} looks for, if it is a resolve processor (else every name). */
  protected JSResolveProcessorBase(@NotNull PsiScopeProcessor processor) {
    this(processor instanceof JSResolveProcessor ? ((JSResolveProcessor)processor).getName() : null);
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }
}
