// Stand-in for the host: helpers for code of one language injected into another's text.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.Nullable;

public final class InjectedLanguageUtil {
  private InjectedLanguageUtil() {
  }

  /** Marks an injected file put together from separate pieces of its host. */
  public static final com.intellij.openapi.util.Key<Boolean> FRANKENSTEIN_INJECTION = com.intellij.openapi.util.Key.create("FRANKENSTEIN_INJECTION");

  /** Puts the value on the file the registrar injected; nothing is injected here. */
  public static <T> void putInjectedFileUserData(@org.jetbrains.annotations.NotNull com.intellij.lang.injection.MultiHostRegistrar registrar,
                                                 @org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, T value) {
  }

  /** Hands each file injected into the host to the visitor; nothing is injected here. */
  public static void enumerate(@org.jetbrains.annotations.NotNull PsiElement host, @org.jetbrains.annotations.NotNull PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  /** The editor over the injected file; with nothing injected, the host editor itself. */
  public static com.intellij.openapi.editor.Editor getInjectedEditorForInjectedFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.editor.Editor hostEditor,
                                                                                   @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile injectedFile) {
    return hostEditor;
  }

  /** The host literal that carries the injected fragment holding the element; the stand-in host injects nothing. */
  public static @Nullable PsiLanguageInjectionHost findInjectionHost(@Nullable PsiElement element) {
    return null;
  }

  /** The editor over the injected code at the caret; nothing is injected here, so the host editor. */
  public static com.intellij.openapi.editor.Editor getEditorForInjectedLanguageNoCommit(@Nullable com.intellij.openapi.editor.Editor editor,
                                                                                      @Nullable com.intellij.psi.PsiFile file) {
    return editor;
  }
}
