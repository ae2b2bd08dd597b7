// Stand-in for the host: Java settings of the build-process model, kept in the model's containers.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JpsJavaExtensionService {
  private static final JpsJavaExtensionService ourInstance = new JpsJavaExtensionService();
  private static final JpsElementChildRole<JpsJavaCompilerConfiguration> COMPILER_CONFIGURATION =
    JpsElementChildRole.create("compiler configuration");

  public static JpsJavaExtensionService getInstance() {
    return ourInstance;
  }

  public @NotNull JpsJavaCompilerConfiguration getOrCreateCompilerConfiguration(@NotNull JpsProject project) {
    JpsJavaCompilerConfiguration configuration = getCompilerConfiguration(project);
    return configuration != null ? configuration
                                 : project.getContainer().setChild(COMPILER_CONFIGURATION, new JpsJavaCompilerConfiguration());
  }

  public @Nullable JpsJavaCompilerConfiguration getCompilerConfiguration(@NotNull JpsProject project) {
    return project.getContainer().getChild(COMPILER_CONFIGURATION);
  }

  /** No output paths are configured in this model. */
  public @Nullable String getOutputUrl(@NotNull JpsModule module, boolean forTests) {
    // Always null in this stub, where the host's service returns the URL of the module's
    // configured output or test output folder.
    return null;
  }
}
