package com.intellij.ws.http.request;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes HTTP request PSI from text.
 */
public class HttpRequestPsiFactory {
  /** A non-physical HTTP request file parsed from {@code text}; null if the host gives another kind of file. */
  @Nullable
  public static HttpRequestPsiFile createDummyFile(@NotNull Project project, @NotNull String text) {
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("dummy." + HttpRequestFileType.INSTANCE.getDefaultExtension(),
                                                                                HttpRequestFileType.INSTANCE, text);
    return file instanceof HttpRequestPsiFile ? (HttpRequestPsiFile)file : null;
  }
}
