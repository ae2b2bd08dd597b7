// Stand-in for the host: the converter of one project; by default it converts nothing.
package com.intellij.conversion;

import org.jetbrains.annotations.Nullable;

public abstract class ProjectConverter {
  public @Nullable ConversionProcessor<ProjectLibrariesSettings> createProjectLibrariesConverter() {
    return null;
  }

  public void preProcessingFinished() throws CannotConvertException {
  }
}
