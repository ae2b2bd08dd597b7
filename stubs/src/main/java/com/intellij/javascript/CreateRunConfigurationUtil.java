// Stand-in for the host: makes the run configurations of a newly generated project (the JavaScript debugger's
// browser configuration and an npm script one); none is made here.
package com.intellij.javascript;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class CreateRunConfigurationUtil {
  private CreateRunConfigurationUtil() {
  }

  /** A browser debug configuration for the page served on localhost at the port. */
  public static void debugConfiguration(@NotNull Project project, int port) {
  }

  /** An npm configuration that runs the script. */
  public static void npmConfiguration(@NotNull Project project, @NotNull String script) {
  }
}
