// Stand-in for the host: the place a run configuration is being created from.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.Nullable;

public class ConfigurationContext {
  /**
   * Always null in this stub; the host returns the context's location.
   */
  public @Nullable Location getLocation() {
    return null;
  }

  public @Nullable Module getModule() {
    return null;
  }

  public @Nullable com.intellij.psi.PsiElement getPsiLocation() {
    Location location = getLocation();
    return location == null ? null : location.getPsiElement();
  }

  public @Nullable com.intellij.execution.configurations.RunConfiguration getOriginalConfiguration(@Nullable com.intellij.execution.configurations.ConfigurationType type) {
    return null;
  }
}
