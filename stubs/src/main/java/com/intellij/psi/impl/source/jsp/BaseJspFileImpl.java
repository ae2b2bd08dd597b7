// Stand-in for the host: the base of JSP file trees (the file, project and text of its view).
package com.intellij.psi.impl.source.jsp;

import com.intellij.lang.jsp.JspxFileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

/**
 * Takes the file, project and text from the view provider given at construction;
 * processDeclarations hands the processor nothing and returns true, the value that lets a search
 * go on.
 */
public abstract class BaseJspFileImpl implements BaseJspFile {
  private final JspxFileViewProvider myViewProvider;

  protected BaseJspFileImpl(@NotNull JspxFileViewProvider viewProvider) {
    myViewProvider = viewProvider;
  }

  public @NotNull JspxFileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  /** The project of the view's PSI manager. */
  @Override
  public @NotNull com.intellij.openapi.project.Project getProject() {
    return myViewProvider.getManager().getProject();
  }

  @Override
  public String getText() {
    return myViewProvider.getContents().toString();
  }

  protected abstract <T extends BaseJspFile> void visitAllIncludedFilesRecursively(T jspFile, Processor<T> processor);

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    return true;
  }
}
