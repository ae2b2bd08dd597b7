// Stand-in for the host: the production or test part of a module, with its output folder.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Output folder is what the caller passed; JPS itself derives it from module settings.
 */
public class ModuleBuildTarget {
  private final JpsModule myModule;
  private final boolean myTests;
  private final File myOutputDir;

  public ModuleBuildTarget(@NotNull JpsModule module, boolean tests, @Nullable File outputDir) {
    myModule = module;
    myTests = tests;
    myOutputDir = outputDir;
  }

  public @NotNull JpsModule getModule() {
    return myModule;
  }

  public boolean isTests() {
    return myTests;
  }

  public @Nullable File getOutputDir() {
    return myOutputDir;
  }

  @Override
  public String toString() {
    return "Module '" + myModule.getName() + "' " + (myTests ? "tests" : "production");
  }
}
