/*
 * Writes a reference line to a saved response into the request's document, just after the request,
 * then commits the document so the PSI matches the new text. The path joins the history log
 * directory with the response file name. toReference makes that path relative to the request
 * file's directory when it can, and subclasses can change the form.
 */
package com.intellij.ws.http.request.run;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ws.http.request.psi.HttpRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a {@code <> path} line that names the saved response below a request of a project file. The
 * path is relative to the request file's directory.
 */
public class HttpPhysicalResponseProcessor implements HttpResponseProcessor {
  private final HttpRequest myRequest;

  public HttpPhysicalResponseProcessor(@NotNull HttpRequest request) {
    myRequest = request;
  }

  @Override
  public void onResponseExecuted(@Nullable String responseFileName) {
    // If no response file was written, there is nothing to link.
    if (responseFileName == null) return;
    final Project project = myRequest.getProject();
    final PsiFile file = myRequest.getContainingFile();
    final Document document = file != null ? PsiDocumentManager.getInstance(project).getDocument(file) : null;
    // The method stops here when the request has no containing file or no document.
    if (document == null) return;

    final String responsePath = HttpRequestHistoryManager.getInstance(project).getLogDirectoryPath() + "/" + responseFileName;
    final VirtualFile virtualFile = file.getVirtualFile();
    final VirtualFile directory = virtualFile != null ? virtualFile.getParent() : null;
    // The text goes in at the request's end offset; for example, a request ending at 120 gets
    // "\n<> path\n" inserted from 120.
    document.insertString(myRequest.getTextRange().getEndOffset(), "\n<> " + toReference(responsePath, directory) + "\n");
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  /** The response path as written in the request's file. */
  @NotNull
  protected String toReference(@NotNull String responsePath, @Nullable VirtualFile requestDirectory) {
    // The absolute path is kept when there is no directory or no relative path is returned.
    final String relative = requestDirectory != null ? FileUtil.getRelativePath(requestDirectory.getPath(), responsePath, '/') : null;
    return relative != null ? relative : responsePath;
  }
}
