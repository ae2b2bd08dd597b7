// Stand-in for the host: maps the project's PSI files on disk to their documents and back.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiDocumentManager {
  private final Project myProject;

  private PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(@NotNull Project project) {
    return new PsiDocumentManager(project);
  }

  /** The documents changed since their PSI was last brought up to date; none here. */
  public Document @NotNull [] getUncommittedDocuments() {
    return new Document[0];
  }

  /** The document of the file's file on disk (none for a file made from text). */
  public @Nullable Document getDocument(@NotNull PsiFile file) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? null : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(virtualFile);
  }

  public void commitAllDocuments() {
  }

  public void commitDocument(@NotNull Document document) {
  }

  /** The project's tree of the document's file, as it is now. */
  public @Nullable PsiFile getPsiFile(@NotNull Document document) {
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document);
    Project project = myProject != null ? myProject : com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
    return file == null ? null : PsiManager.getInstance(project).findFile(file);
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
