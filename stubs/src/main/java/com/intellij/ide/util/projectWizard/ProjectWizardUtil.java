// Stand-in for the host: helpers of the new-project wizard.
package com.intellij.ide.util.projectWizard;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class ProjectWizardUtil {
  private ProjectWizardUtil() {
  }

  /** The preferred name, or it with the first number that makes it new in the directory (untitled, untitled1, ...). */
  public static @NotNull String findNonExistingFileName(@Nullable String searchDirectory, @NotNull String preferredName, @NotNull String extension) {
    String name = preferredName;
    for (int i = 1; searchDirectory != null && new File(searchDirectory, name + extension).exists(); i++) name = preferredName + i;
    return name + extension;
  }
}
