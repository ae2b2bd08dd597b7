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

  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiLanguageInjectionHost getInjectionHost(@NotNull com.intellij.psi.FileViewProvider injectedProvider) {
    return null;
  }

  /** The range in the host file; nothing is injected here, so the range is the element's own. */
  public @NotNull com.intellij.openapi.util.TextRange injectedToHost(@NotNull PsiElement injectedContext, @NotNull com.intellij.openapi.util.TextRange injectedTextRange) {
    return injectedTextRange;
  }

  public int injectedToHost(@NotNull PsiElement injectedContext, int injectedOffset, boolean minHostOffset) {
    return injectedOffset;
  }

  /** Registers an injector until the disposable is disposed; this host runs no injectors. */
  public void registerMultiHostInjector(@NotNull MultiHostInjector injector, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }

  /** The fragment's text with the host's escapes undone; the element's own text here. */
  public @NotNull String getUnescapedText(@NotNull PsiElement injectedNode) {
    return injectedNode.getText();
  }

  /** The editable parts of the range; all of it here. */
  public @NotNull java.util.List<com.intellij.openapi.util.TextRange> intersectWithAllEditableFragments(@NotNull PsiFile injectedPsi, @NotNull com.intellij.openapi.util.TextRange rangeToEdit) {
    return java.util.List.of(rangeToEdit);
  }

  public boolean isInjectedViewProvider(@NotNull com.intellij.psi.FileViewProvider viewProvider) {
    return false;
  }

  public @org.jetbrains.annotations.Nullable PsiElement findInjectedElementAt(@NotNull PsiFile hostFile, int hostDocumentOffset) {
    return null;
  }

  public void dropFileCaches(@NotNull PsiFile file) {
  }

  public @NotNull java.util.List<com.intellij.injected.editor.DocumentWindow> getCachedInjectedDocumentsInRange(@NotNull PsiFile hostPsiFile, @NotNull com.intellij.openapi.util.TextRange range) {
    return java.util.List.of();
  }

  public @NotNull java.util.List<com.intellij.openapi.util.TextRange> getNonEditableFragments(@NotNull com.intellij.injected.editor.DocumentWindow window) {
    return java.util.List.of();
  }

  public boolean mightHaveInjectedFragmentAtOffset(@NotNull com.intellij.openapi.editor.Document hostDocument, int hostOffset) {
    return false;
  }

  /** A copy of the window that no longer follows host changes; the window itself here. */
  public @NotNull com.intellij.injected.editor.DocumentWindow freezeWindow(@NotNull com.intellij.injected.editor.DocumentWindow document) {
    return document;
  }

  public boolean shouldInspectionsBeLenient(@NotNull PsiElement injectedContext) {
    return false;
  }

  public boolean isFrankensteinInjection(@NotNull PsiElement injectedContext) {
    return false;
  }

  /** The files injected into the host element with their ranges; none here. */
  public @org.jetbrains.annotations.Nullable java.util.List<com.intellij.openapi.util.Pair<PsiElement, com.intellij.openapi.util.TextRange>> getInjectedPsiFiles(@NotNull PsiElement host) {
    return null;
  }
}
