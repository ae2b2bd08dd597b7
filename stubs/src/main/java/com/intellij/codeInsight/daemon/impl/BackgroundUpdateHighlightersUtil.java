// Stand-in for the host: puts a pass's highlightings into the editor's markup (there is no markup here).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class BackgroundUpdateHighlightersUtil {
  private BackgroundUpdateHighlightersUtil() {
  }

  public static void setHighlightersToEditor(@NotNull Project project, @NotNull PsiFile file, @NotNull Document document,
                                             int startOffset, int endOffset, @NotNull Collection<? extends HighlightInfo> highlights,
                                             int group) {
  }
}
