// Stand-in for the host: shows the parameter info popup at the caret (the stand-in host shows none).
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class ShowParameterInfoHandler {
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
  }
}
