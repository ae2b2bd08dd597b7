// Stand-in for the host: the build driver.
package com.intellij.compiler.impl;

import com.intellij.openapi.compiler.CompileScope;
import org.jetbrains.annotations.NotNull;

public class CompileDriver {
  public static void setCompilationStartedAutomatically(@NotNull CompileScope scope) {
  }
}
