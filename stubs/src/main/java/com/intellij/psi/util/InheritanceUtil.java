// Stand-in for the host: Java class hierarchy helpers (the stand-in classes have no supertypes).
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InheritanceUtil {
  public static boolean isInheritor(@Nullable PsiClass candidate, @NotNull String baseClassName) {
    return false;
  }

  public static boolean isInheritorOrSelf(@Nullable PsiClass candidate, @Nullable PsiClass baseClass, boolean checkDeep) {
    return candidate != null && candidate == baseClass;
  }
}
