// Stand-in for the host: a formatting model laid over a file's document.
package com.intellij.psi.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public class DocumentBasedFormattingModel implements FormattingModel {
  public DocumentBasedFormattingModel(@NotNull Block rootBlock, Project project, CodeStyleSettings settings, FileType fileType, PsiFile file) {
  }
}
