// Stand-in for the host: makes External Libraries nodes for workspace-model entities of one class.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalLibrariesWorkspaceModelNodesProvider<T> {
  @NotNull Class<T> getWorkspaceClass();

  @Nullable AbstractTreeNode<?> createNode(@NotNull T entity, @NotNull Project project, @Nullable ViewSettings settings);
}
