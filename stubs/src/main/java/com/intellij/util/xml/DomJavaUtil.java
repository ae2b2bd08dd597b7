// Stand-in for the host: finds Java classes from DOM elements (the stand-in host has no classes).
package com.intellij.util.xml;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DomJavaUtil {
  private DomJavaUtil() {
  }

  public static @Nullable PsiClass findClass(@Nullable String name, @NotNull DomElement element) {
    return null;
  }
}
