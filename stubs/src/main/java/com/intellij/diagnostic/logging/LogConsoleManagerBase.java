// Stand-in for the host: manages the tabs of a run console.
package com.intellij.diagnostic.logging;

import com.intellij.execution.configurations.AdditionalTabComponentManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class LogConsoleManagerBase implements AdditionalTabComponentManager {
  public void addAdditionalTabComponent(@NotNull AdditionalTabComponent tabComponent, @NotNull String id, Icon icon, boolean closeable) {
  }
}
