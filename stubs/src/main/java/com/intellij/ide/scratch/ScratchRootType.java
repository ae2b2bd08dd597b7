// Stand-in for the host: the root of scratch files.
package com.intellij.ide.scratch;

import org.jetbrains.annotations.NotNull;

public final class ScratchRootType extends RootType {
  private static final ScratchRootType INSTANCE = new ScratchRootType();

  public static @NotNull ScratchRootType getInstance() {
    return INSTANCE;
  }
}
