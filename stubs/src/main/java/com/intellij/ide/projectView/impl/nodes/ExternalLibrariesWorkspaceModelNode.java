// Stand-in for the host: an External Libraries node showing the given roots.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Keeps only the project and presentation; the roots, excluded roots and settings are ignored.
 */
public class ExternalLibrariesWorkspaceModelNode extends ProjectViewNode<ItemPresentation> {
  public ExternalLibrariesWorkspaceModelNode(@NotNull Project project, @NotNull Collection<? extends VirtualFile> roots,
                                             @NotNull Collection<? extends VirtualFile> excludedRoots,
                                             @NotNull ItemPresentation presentation, @Nullable ViewSettings settings) {
    super(project, presentation);
  }
}
