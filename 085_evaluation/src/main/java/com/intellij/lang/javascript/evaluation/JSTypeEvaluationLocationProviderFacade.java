package com.intellij.lang.javascript.evaluation;

import com.intellij.psi.PsiElement;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The type evaluation location as seen from code that cannot reach its Kotlin provider. */
public final class JSTypeEvaluationLocationProviderFacade {
  private JSTypeEvaluationLocationProviderFacade() {
  }

  /** Runs code with the given element as the location types are evaluated at. */
  public interface Service {
    <T> T withTypeEvaluationLocation(@Nullable PsiElement location, @NotNull Supplier<T> supplier);

    void withTypeEvaluationLocation(@Nullable PsiElement location, @NotNull Runnable runnable);
  }
}
