package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler.IntroductionScope;
import com.intellij.openapi.util.Pass;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Lets the user pick the scope an extracted or created function goes to, and hands the pick on to the callback. */
public interface JSScopeSelectionUI {
  void show(@NotNull IntroductionScope defaultSuggestedScope,
            @NotNull List<ScopePresentation> scopeList,
            @NotNull Pass<IntroductionScope> callback);

  /** A chooser that asks no one: it hands on at once the scope the selector picks from the offered ones. */
  @NotNull
  static JSScopeSelectionUI syncTestScopeSelector(@NotNull Function<List<IntroductionScope>, IntroductionScope> selector) {
    return (defaultSuggestedScope, scopeList, callback) ->
      callback.pass(selector.fun(ContainerUtil.map(scopeList, presentation -> presentation.getScope())));
  }

  /** One offered scope: the signature the function would get there and the offset its hint points at. */
  class ScopePresentation {
    private final IntroductionScope myScope;
    private final String mySignature;
    private final int myHintPosition;

    public ScopePresentation(@NotNull IntroductionScope scope, @NotNull String signature, int hintPosition) {
      myScope = scope;
      mySignature = signature;
      myHintPosition = hintPosition;
    }

    @NotNull
    public IntroductionScope getScope() {
      return myScope;
    }

    @NotNull
    public String getSignature() {
      return mySignature;
    }

    public int getHintPosition() {
      return myHintPosition;
    }
  }
}
