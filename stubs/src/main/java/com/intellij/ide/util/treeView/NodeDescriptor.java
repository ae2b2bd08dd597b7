// Stand-in for the host: a node of a tree view, with its place among its siblings.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;

  public NodeDescriptor(@Nullable Project project, @Nullable NodeDescriptor<?> parentDescriptor) {
    myProject = project;
  }

  /** The node's place among its siblings, which the host's tree sets: none here. */
  public int getIndex() {
    return -1;
  }
}
