// Stand-in for the host: the Ruby plug-in's runner of gem executables (no Ruby here: nothing is run).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionMode;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs nothing: every call returns null output and never throws.
 */
public final class GemsRunner {
  private GemsRunner() {
  }

  public static @Nullable ProcessOutput runGemsExecutableScript(@NotNull Sdk sdk, @Nullable Module module, @NotNull String gemName,
                                                                @NotNull String scriptName, @Nullable String workingDir,
                                                                @NotNull ExecutionMode mode, String @NotNull ... arguments)
    throws ExecutionException {
    return null;
  }
}
