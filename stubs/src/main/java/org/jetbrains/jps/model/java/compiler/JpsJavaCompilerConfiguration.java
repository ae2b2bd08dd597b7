// Stand-in for the host: the project's Java compiler settings in the build-process model.
package org.jetbrains.jps.model.java.compiler;

import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JpsJavaCompilerConfiguration implements JpsElement {
  private String myJavaCompilerId = "Javac";

  public @NotNull String getJavaCompilerId() {
    return myJavaCompilerId;
  }

  public void setJavaCompilerId(@NotNull String compiler) {
    myJavaCompilerId = compiler;
  }

  public @Nullable ProcessorConfigProfile getAnnotationProcessingProfile(@NotNull JpsModule module) {
    // Always null here, where the host returns the module's annotation-processing profile.
    return null;
  }
}
