package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.DialectOptionHolder;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers about classes.
 */
public final class JSClassUtils {
  private JSClassUtils() {
  }

  /** Whether the dialect writes classes the ECMAScript 6 way (`class A extends B {}`), as ES6 and TypeScript do. */
  public static boolean isES6ClassImplementation(@Nullable DialectOptionHolder dialect) {
    return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
  }
}
