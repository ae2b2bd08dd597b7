// Stand-in for the host: the environment variables Node.js code runs with; none are known here.
package com.intellij.javascript.nodejs.env;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class NodeEnvironmentVariablesProvider {
  public static @NotNull NodeEnvironmentVariablesProvider getInstance(@NotNull Project project) {
    // A new instance each call here; the host returns the project's one service.
    return new NodeEnvironmentVariablesProvider();
  }

  public @NotNull Map<String, String> getEnvironment(@Nullable VirtualFile contextFile) {
    return Map.of();
  }

  public void navigate(@NotNull String name, @Nullable VirtualFile contextFile) {
  }

  public @Nullable Navigatable getNavigatable(@NotNull String name, @Nullable VirtualFile contextFile) {
    return null;
  }
}
