// Stand-in for the host: the base of JSP file trees.
package com.intellij.psi.impl.source.jsp;

import com.intellij.lang.jsp.JspxFileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public abstract class BaseJspFileImpl implements BaseJspFile {
  private final JspxFileViewProvider myViewProvider;

  protected BaseJspFileImpl(@NotNull JspxFileViewProvider viewProvider) {
    myViewProvider = viewProvider;
  }

  public @NotNull JspxFileViewProvider getViewProvider() {
    return myViewProvider;
  }

  protected abstract <T extends BaseJspFile> void visitAllIncludedFilesRecursively(T jspFile, Processor<T> processor);

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    return true;
  }
}
