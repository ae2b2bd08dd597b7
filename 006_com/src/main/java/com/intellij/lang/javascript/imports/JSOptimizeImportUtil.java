package com.intellij.lang.javascript.imports;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers for optimizing imports: the comments that belong to an import statement. */
public final class JSOptimizeImportUtil {
  private JSOptimizeImportUtil() {
  }

  /**
   * The comments on the lines right above the statement, in document order. A blank line ends them, and a comment
   * that shares its line with the statement before belongs to that one.
   */
  public static @NotNull List<PsiElement> getPrevComments(@NotNull Document document, @NotNull PsiElement statement) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement prev = statement.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (prev instanceof PsiWhiteSpace) {
        if (prev.getText().chars().filter(c -> c == '\n').count() > 1) break;
        continue;
      }
      if (!(prev instanceof PsiComment)) break;
      PsiElement before = prev.getPrevSibling();
      if (before instanceof PsiWhiteSpace) before = before.getPrevSibling();
      if (before != null && !(before instanceof PsiComment) &&
          document.getLineNumber(before.getTextRange().getEndOffset()) == document.getLineNumber(prev.getTextRange().getStartOffset())) {
        break;
      }
      result.add(prev);
    }
    Collections.reverse(result);
    return result;
  }
}
