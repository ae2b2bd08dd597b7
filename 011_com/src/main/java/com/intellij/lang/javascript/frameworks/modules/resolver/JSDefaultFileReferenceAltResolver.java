package com.intellij.lang.javascript.frameworks.modules.resolver;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

/**
 * Resolves a module path to its file or directory without building references: through the file imports resolver
 * over the reference context (its roots, base URL, path mappings and implicit extensions), from the file of the
 * element the path is written in.
 */
public final class JSDefaultFileReferenceAltResolver {
  private JSDefaultFileReferenceAltResolver() {
  }

  public static @NotNull Collection<PsiElement> resolvePsiElements(@NotNull PsiElement context,
                                                                   @NotNull JSDefaultFileReferenceContext referenceContext,
                                                                   @NotNull String modulePath) {
    PsiFile containingFile = context.getContainingFile();
    VirtualFile contextFile = containingFile == null ? null : containingFile.getOriginalFile().getViewProvider().getVirtualFile();
    if (contextFile == null) return Collections.emptyList();
    VirtualFile target = new JSFileImportsResolverImpl(context.getProject(), referenceContext, referenceContext.getImplicitExtensions())
      .resolveFileModule(modulePath, contextFile);
    if (target == null) return Collections.emptyList();
    PsiManager manager = PsiManager.getInstance(context.getProject());
    PsiFileSystemItem item = target.isDirectory() ? manager.findDirectory(target) : manager.findFile(target);
    return item == null ? Collections.emptyList() : Collections.singletonList(item);
  }
}
