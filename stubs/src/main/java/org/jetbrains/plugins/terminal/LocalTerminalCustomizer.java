// Stand-in for the host: the terminal plug-in's hook that adjusts a local shell's command and environment before it starts.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public abstract class LocalTerminalCustomizer {
  /** The command to start; the environment may be changed in place. Unchanged here. */
  public String[] customizeCommandAndEnvironment(Project project, String[] command, Map<String, String> envs) {
    return command;
  }

  /** Settings shown on the terminal page for this customizer; none here. */
  public @Nullable UnnamedConfigurable getConfigurable(Project project) {
    return null;
  }
}
