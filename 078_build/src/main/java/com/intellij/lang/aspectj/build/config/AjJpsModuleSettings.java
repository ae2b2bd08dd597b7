package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * The AspectJ settings of a module in the build-process model.
 */
public class AjJpsModuleSettings implements JpsElement {
  public static final JpsElementChildRole<AjJpsModuleSettings> ROLE = JpsElementChildRole.create("AspectJ module settings");

  private final AjModuleSettings mySettings;
  private final JpsProject myProject;

  public AjJpsModuleSettings(@NotNull AjModuleSettings settings, @NotNull JpsProject project) {
    mySettings = settings;
    myProject = project;
  }

  /** The module's settings, with their aspect-path entries resolving in its project; null for a module without AspectJ. */
  public static @Nullable AjModuleSettings getSettings(@NotNull JpsModule module) {
    AjJpsModuleSettings element = module.getContainer().getChild(ROLE);
    if (element == null) return null;
    for (AjPathEntries.Entry entry : element.mySettings.aspectPath) entry.myProject = element.myProject;
    return element.mySettings;
  }
}
