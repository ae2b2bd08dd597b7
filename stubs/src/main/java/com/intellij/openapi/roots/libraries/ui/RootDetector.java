// Stand-in for the host: finds the roots of one type under a file the user attaches to a library.
package com.intellij.openapi.roots.libraries.ui;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class RootDetector {
  private final OrderRootType myRootType;

  protected RootDetector(@NotNull OrderRootType rootType, boolean jarDirectory, String presentableRootTypeName) {
    myRootType = rootType;
  }

  public @NotNull OrderRootType getRootType() {
    return myRootType;
  }

  public abstract @NotNull Collection<VirtualFile> detectRoots(@NotNull VirtualFile rootCandidate, @NotNull ProgressIndicator progressIndicator);
}
