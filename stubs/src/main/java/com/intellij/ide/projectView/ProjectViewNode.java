// Stand-in for the host: a node of the Project view.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectViewNode<T> extends AbstractTreeNode<T> {
  private final Project myProject;

  protected ProjectViewNode(@Nullable Project project, @Nullable T value) {
    super(value);
    myProject = project;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  /** The file the node shows, if any. */
  public @Nullable VirtualFile getVirtualFile() {
    return null;
  }
}
