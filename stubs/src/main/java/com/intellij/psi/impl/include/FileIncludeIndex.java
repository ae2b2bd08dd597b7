// Stand-in for the host: the include index (the paths each file includes), computed at each call from the file's PSI by
// the registered include providers that accept it (no index is kept).
package com.intellij.psi.impl.include;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class FileIncludeIndex {
  private FileIncludeIndex() {
  }

  public static @NotNull List<FileIncludeInfo> getIncludes(@NotNull VirtualFile file, @NotNull Project project) {
    List<FileIncludeInfo> includes = new ArrayList<>();
    com.intellij.psi.PsiFile psiFile = com.intellij.psi.PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) return includes;
    for (FileIncludeProvider provider : com.intellij.openapi.extensions.ExtensionPointName.<FileIncludeProvider>create("com.intellij.include.provider").getExtensionList()) {
      if (provider.acceptFile(file)) includes.addAll(List.of(provider.getIncludeInfos(() -> psiFile)));
    }
    return includes;
  }

  /** The includes of a file in the scope (read through the scope's project, else the default one). */
  public static @NotNull List<FileIncludeInfo> getIncludes(@NotNull VirtualFile file, @NotNull GlobalSearchScope scope) {
    if (!scope.contains(file)) return new ArrayList<>();
    Project project = scope.getProject();
    return getIncludes(file, project != null ? project : com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject());
  }
}
