// Stand-in for the host: receives the declarations visible at a place.
package com.intellij.psi.scope;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import org.jetbrains.annotations.NotNull;

public interface PsiScopeProcessor {
  boolean execute(@NotNull PsiElement element, @NotNull ResolveState state);

  default <T> @org.jetbrains.annotations.Nullable T getHint(@NotNull com.intellij.openapi.util.Key<T> hintKey) {
    return null;
  }

  /** Told of events during the walk (e.g. which element holds the declarations that follow); ignored by default. */
  default void handleEvent(@NotNull Event event, @org.jetbrains.annotations.Nullable Object associated) {
  }

  interface Event {
    Event SET_DECLARATION_HOLDER = new Event() {
    };
  }
}
