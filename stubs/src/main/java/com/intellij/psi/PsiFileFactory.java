// Stand-in for the host: creates PSI files from text (no parser here: nothing is created).
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class PsiFileFactory {
  private static final PsiFileFactory ourInstance = new PsiFileFactory();

  public static PsiFileFactory getInstance(Project project) {
    return ourInstance;
  }

  public PsiFile createFileFromText(String name, String text) {
    return null;
  }

  /** A file holding the text as it is (there is no parser of the file type here). */
  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.openapi.fileTypes.FileType fileType,
                                    @org.jetbrains.annotations.NotNull CharSequence text, long modificationStamp, boolean eventSystemEnabled) {
    return new PsiFile() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getText() {
        return text.toString();
      }

      @Override
      public com.intellij.openapi.fileTypes.FileType getFileType() {
        return fileType;
      }
    };
  }

  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.openapi.fileTypes.FileType fileType,
                                    @org.jetbrains.annotations.NotNull CharSequence text) {
    return createFileFromText(name, fileType, text, 0, false);
  }

  /** A file of the language holding the text; there is no parser of the language here. */
  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.lang.Language language,
                                    @org.jetbrains.annotations.NotNull CharSequence text) {
    return null;
  }
}
