// Stand-in for the host: a language's fixer of a doc comment against the code it documents.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import org.jetbrains.annotations.NotNull;

public interface DocCommentFixer {
  void fixComment(@NotNull Project project, @NotNull Editor editor, @NotNull PsiComment comment);
}
