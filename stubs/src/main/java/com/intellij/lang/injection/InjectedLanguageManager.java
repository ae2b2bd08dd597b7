// Stand-in for the host: knows about language injections; nothing is injected here.
package com.intellij.lang.injection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class InjectedLanguageManager {
  private static final InjectedLanguageManager ourInstance = new InjectedLanguageManager();

  public static InjectedLanguageManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public @NotNull PsiFile getTopLevelFile(@NotNull PsiElement element) {
    return element.getContainingFile();
  }

  public void enumerate(@NotNull PsiElement host, @NotNull com.intellij.psi.PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  public void enumerateEx(@NotNull PsiElement host, @NotNull PsiFile containingFile, boolean probeUp,
                          @NotNull com.intellij.psi.PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  /** The offset in the host file; nothing is injected here, so the offset is the element's own. */
  public int injectedToHost(@NotNull PsiElement injectedContext, int injectedOffset) {
    return injectedOffset;
  }

  public boolean isInjectedFragment(@NotNull PsiFile injectedFile) {
    return false;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiLanguageInjectionHost getInjectionHost(@NotNull PsiElement injectedElement) {
    return null;
  }

  /** The files injected into the host element with their ranges; none here. */
  public @org.jetbrains.annotations.Nullable java.util.List<com.intellij.openapi.util.Pair<PsiElement, com.intellij.openapi.util.TextRange>> getInjectedPsiFiles(@NotNull PsiElement host) {
    return null;
  }
}
