// Stand-in for the host: method signature helpers.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;

public final class MethodSignatureUtil {
  private MethodSignatureUtil() {
  }

  public static boolean areSignaturesEqual(@NotNull MethodSignature method1, @NotNull MethodSignature method2) {
    return method1.equals(method2);
  }
}
