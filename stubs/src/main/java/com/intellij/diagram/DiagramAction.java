// Stand-in for the host: an action of a diagram.
package com.intellij.diagram;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.Callable;

public abstract class DiagramAction {
  /** Runs a change of the diagram's files as one command. */
  public static @Nullable Object performCommand(@NotNull DiagramBuilder builder, @NotNull Callable<?> callable, @NotNull String name,
                                                @Nullable String groupId, PsiFile @NotNull ... files) {
    try {
      return callable.call();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
