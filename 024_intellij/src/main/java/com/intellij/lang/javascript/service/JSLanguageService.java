package com.intellij.lang.javascript.service;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A language service that runs outside the IDE (a Node process or a language server) and
 * reports errors for the files it accepts.
 */
public interface JSLanguageService {
  /** Starts highlighting the file; null when the service sent no request. */
  @Nullable Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file);

  boolean canHighlight(@NotNull PsiFile file);

  boolean isAcceptable(@NotNull VirtualFile file);

  /** Whether the service process has been created yet. */
  boolean isServiceCreated();

  /** The id the usage statistics report the service under. */
  default @NotNull String getServiceId() {
    return getClass().getSimpleName();
  }

  default @NotNull Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file,
                                                                        @Nullable PsiElement element,
                                                                        @NotNull JSAnnotationError result) {
    return List.of();
  }

  default void openEditor(@NotNull VirtualFile file) {
  }

  default void closeLastEditor(@NotNull VirtualFile file) {
  }
}
