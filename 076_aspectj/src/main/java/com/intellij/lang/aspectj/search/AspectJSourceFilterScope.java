/*
 * A search scope that accepts a file only if the wrapped scope accepts it, its file type is
 * AspectJ, and the project file index places it in source content.
 */
package com.intellij.lang.aspectj.search;

import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.search.JavaSourceFilterScope;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * Scope processing only AspectJ source files.
 * Customized logic of {@link JavaSourceFilterScope}.
 */
public class AspectJSourceFilterScope extends JavaSourceFilterScope {
  private final GlobalSearchScope myDelegate;
  private final ProjectFileIndex myIndex;

  public AspectJSourceFilterScope(final GlobalSearchScope delegate, final Project project) {
    super(delegate);
    myDelegate = delegate;
    myIndex = ProjectRootManager.getInstance(project).getFileIndex();
  }

  @Override
  public boolean contains(@NotNull final VirtualFile file) {
    // A null delegate skips this check, leaving only the type and source tests.
    if (myDelegate != null && !myDelegate.contains(file)) {
      return false;
    }
    // AspectJ files in libraries or outside source roots are rejected even when the delegate
    // contains them.
    return AspectJFileType.INSTANCE == file.getFileType() && myIndex.isInSourceContent(file);
  }
}
