// Stand-in for the host: a file-system item of the PSI that no real file or directory backs.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public abstract class SyntheticFileSystemItem implements PsiFileSystemItem {
  private final Project myProject;

  protected SyntheticFileSystemItem(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }
}
