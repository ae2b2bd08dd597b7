/*
 * Adapts a plain scope processor to module-element processing. Each element reached through the
 * module goes to the delegate, whether it comes from a scope walk or is resolved by evaluation.
 * Evaluated types are dropped. The name is taken from the delegate only when it is a
 * JSResolveProcessor.
 */
package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands the elements a module exports on to a plain scope processor; evaluated types carry nothing for it.
 */
public class JSModuleElementsResolveProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {
  /**
   * Every element is forwarded to this processor, which is fixed at construction.
   */
  private final PsiScopeProcessor myDelegate;

  public JSModuleElementsResolveProcessor(@NotNull PsiScopeProcessor delegate) {
    myDelegate = delegate;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // The delegate's result is passed back, so a false from it stops the walk.
    return myDelegate.execute(element, state);
  }

  @Override
  public @Nullable String getName() {
    // Only a JSResolveProcessor delegate can supply a name; any other delegate gives null here.
    return myDelegate instanceof JSResolveProcessor ? ((JSResolveProcessor)myDelegate).getName() : null;
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    // A resolved element arrives with no ResolveState, so the delegate gets the initial one. Its
    // boolean result is ignored, so the delegate cannot stop processing from this path.
    myDelegate.execute(element, ResolveState.initial());
  }
}
