// Stand-in for the host: a Project-view node of a directory.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the directory's virtual file, or null when the node holds no directory.
 */
public class PsiDirectoryNode extends ProjectViewNode<PsiDirectory> {
  public PsiDirectoryNode(@Nullable Project project, @NotNull PsiDirectory directory) {
    super(project, directory);
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    PsiDirectory directory = getValue();
    return directory != null ? directory.getVirtualFile() : null;
  }
}
