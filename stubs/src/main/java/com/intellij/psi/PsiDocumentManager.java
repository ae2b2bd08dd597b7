// Stand-in for the host: maps files to documents (no documents here).
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiDocumentManager {
  private static final PsiDocumentManager ourInstance = new PsiDocumentManager();

  public static PsiDocumentManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  /** The documents changed since their PSI was last brought up to date; none here. */
  public Document @NotNull [] getUncommittedDocuments() {
    return new Document[0];
  }

  public @Nullable Document getDocument(@NotNull PsiFile file) {
    return null;
  }

  public void commitAllDocuments() {
  }

  public void commitDocument(@NotNull Document document) {
  }

  public @Nullable PsiFile getPsiFile(@NotNull Document document) {
    return null;
  }

  public void doPostponedOperationsAndUnblockDocument(@NotNull com.intellij.openapi.editor.Document document) {
  }

  /** Whether the document has changes its PSI does not reflect yet (documents here never do). */
  public boolean isUncommited(@NotNull com.intellij.openapi.editor.Document document) {
    return false;
  }

  /** The document of the file if one was already loaded; the stand-in gives the file's document. */
  public @Nullable Document getCachedDocument(@NotNull PsiFile file) {
    return getDocument(file);
  }
}
