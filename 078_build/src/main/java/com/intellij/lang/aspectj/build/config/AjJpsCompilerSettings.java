package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.JpsProject;

/**
 * The ajc settings of a project in the build-process model.
 */
public class AjJpsCompilerSettings implements JpsElement {
  public static final JpsElementChildRole<AjJpsCompilerSettings> ROLE = JpsElementChildRole.create("AspectJ compiler settings");

  private final AjCompilerSettings mySettings;

  public AjJpsCompilerSettings(@NotNull AjCompilerSettings settings) {
    mySettings = settings;
  }

  /** The project's settings, with their aspect-path entries resolving in that project; null when none were loaded. */
  public static @Nullable AjCompilerSettings getSettings(@NotNull JpsProject project) {
    AjJpsCompilerSettings element = project.getContainer().getChild(ROLE);
    if (element == null) return null;
    for (AjPathEntries.Entry entry : element.mySettings.aspectPath) entry.myProject = project;
    return element.mySettings;
  }
}
