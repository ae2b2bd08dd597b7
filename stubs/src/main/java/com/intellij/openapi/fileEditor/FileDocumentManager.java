// Stand-in for the host: maps files on disk to documents showing their text as it is now; a document's change is written to its file at once.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return ourInstance;
  }

  public VirtualFile getFile(Document document) {
    return document instanceof FileDocument ? ((FileDocument)document).myFile : null;
  }

  /** A document holding the text of a file on disk (none for a directory or a file in memory only). */
  public Document getDocument(VirtualFile file) {
    if (!file.isInLocalFileSystem() || file.isDirectory() || !file.isValid()) return null;
    try {
      return new FileDocument(file, read(file));
    }
    catch (java.io.IOException e) {
      return null;
    }
  }

  private static String read(VirtualFile file) throws java.io.IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  /** A document whose every change is saved to its file, and which shows what the file holds now (as the host's one document of a file shows a change made through its tree). */
  private static final class FileDocument extends com.intellij.openapi.editor.impl.DocumentImpl {
    private final VirtualFile myFile;

    FileDocument(VirtualFile file, String text) {
      super(text);
      myFile = file;
    }

    @Override
    public @org.jetbrains.annotations.NotNull String getText() {
      try {
        return myFile.isValid() ? read(myFile) : super.getText();
      }
      catch (java.io.IOException e) {
        return super.getText();
      }
    }

    @Override
    public void setText(@org.jetbrains.annotations.NotNull CharSequence text) {
      super.setText(text);
      try {
        com.intellij.openapi.vfs.VfsUtil.saveText(myFile, text.toString());
      }
      catch (java.io.IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    }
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
