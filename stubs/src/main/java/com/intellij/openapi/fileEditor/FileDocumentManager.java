// Stand-in for the host: maps files to their open documents (no documents here).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return ourInstance;
  }

  public VirtualFile getFile(Document document) {
    return null;
  }

  public Document getDocument(VirtualFile file) {
    return null;
  }

  public void saveDocument(Document document) {
  }

  public Document[] getUnsavedDocuments() {
    return new Document[0];
  }

  /** The document of the file if one is loaded; none is here. */
  public @org.jetbrains.annotations.Nullable Document getCachedDocument(VirtualFile file) {
    return null;
  }

  /** The line separator the file is saved with (the stand-in's files use \n). */
  public @org.jetbrains.annotations.NotNull String getLineSeparator(@org.jetbrains.annotations.Nullable VirtualFile file,
                                                                    @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return "\n";
  }

  public boolean isFileModified(@org.jetbrains.annotations.NotNull VirtualFile file) {
    return false;
  }

  public boolean isDocumentUnsaved(Document document) {
    return false;
  }

  public void saveAllDocuments() {
  }

  public void reloadFiles(com.intellij.openapi.vfs.VirtualFile... files) {
  }
}
