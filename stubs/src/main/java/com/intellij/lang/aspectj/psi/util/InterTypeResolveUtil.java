// Stand-in for the host: resolve helpers of the AspectJ PSI (no type parameters are found here).
package com.intellij.lang.aspectj.psi.util;

import com.intellij.lang.aspectj.psi.PsiInterTypeReference;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterTypeResolveUtil {
  /** The position and type element of the type parameter named {@code name} in the reference, if any. */
  public static @Nullable Pair<Integer, PsiTypeElement> findTypeReferenceByName(@NotNull PsiInterTypeReference reference, @Nullable String name) {
    return null;
  }

  /** Hands the class's type parameter at {@code index} to the processor; false stops the walk. */
  public static boolean resolveToClassTypeParameter(@NotNull PsiClass psiClass, int index, @NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state, @Nullable String name) {
    return true;
  }
}
