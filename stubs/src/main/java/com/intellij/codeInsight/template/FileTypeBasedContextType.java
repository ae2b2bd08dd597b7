// Stand-in for the host: a template context made of the files of one type.
package com.intellij.codeInsight.template;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class FileTypeBasedContextType extends TemplateContextType {
  private final LanguageFileType myFileType;

  protected FileTypeBasedContextType(@NotNull String id, @NotNull String presentableName, @NotNull LanguageFileType fileType) {
    super(id, presentableName);
    myFileType = fileType;
  }

  /** Files of the type. */
  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return myFileType == file.getFileType();
  }
}
