// Stand-in for the host: a Java source root of a module build target.
package org.jetbrains.jps.builders.java;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class JavaSourceRootDescriptor {
  public final File root;
  public final boolean isTemp;

  public JavaSourceRootDescriptor(@NotNull File root, boolean isTemp) {
    this.root = root;
    this.isTemp = isTemp;
  }

  public @NotNull File getRootFile() {
    return root;
  }
}
