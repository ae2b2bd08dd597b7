// Stand-in for the host: helpers for build scopes.
package com.intellij.compiler.impl;

import com.intellij.openapi.compiler.CompileScope;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class CompileScopeUtil {
  public static void setResourcesScopeForExternalBuild(@NotNull CompileScope scope, @NotNull List<String> moduleNames) {
  }
}
