package com.intellij.lang.javascript.imports;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

  /** The texts of the comments above a statement, one a line, in order. */
  public static @NotNull List<String> getPrevCommentsAsStrings(@NotNull List<PsiElement> comments) {
    return getPsiElementsAsStrings(comments);
  }

  /** The texts of the elements, in order. */
  public static @NotNull List<String> getPsiElementsAsStrings(@NotNull List<PsiElement> elements) {
    List<String> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      result.add(element.getText());
    }
    return result;
  }

  /**
   * Adds the new lines (statements and comments) of one original import to the result, after an empty line when the
   * original had a blank line above it (and its comments) and the result already has lines: groups of imports stay apart.
   */
  public static void fillImportsWithNewLines(@NotNull List<String> result, @NotNull PsiElement declaration, @NotNull List<String> lines) {
    if (lines.isEmpty()) return;
    if (!result.isEmpty() && hasBlankLineBefore(declaration)) {
      result.add("");
    }
    result.addAll(lines);
  }

  private static boolean hasBlankLineBefore(@NotNull PsiElement statement) {
    for (PsiElement prev = statement.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (prev instanceof PsiWhiteSpace) {
        if (prev.getText().chars().filter(c -> c == '\n').count() > 1) return true;
      }
      else if (!(prev instanceof PsiComment)) {
        return false;
      }
    }
    return false;
  }

  /** The comment that follows the statement on its own line (as in {@code import a from "a"; // note}), or null. */
  public static @Nullable PsiElement getLineComment(@Nullable Document document, @NotNull PsiElement statement) {
    PsiElement next = statement.getNextSibling();
    if (next instanceof PsiWhiteSpace) {
      if (next.getText().indexOf('\n') >= 0) return null;
      next = next.getNextSibling();
    }
    if (!(next instanceof PsiComment)) return null;
    if (document != null &&
        document.getLineNumber(next.getTextRange().getStartOffset()) != document.getLineNumber(statement.getTextRange().getEndOffset())) {
      return null;
    }
    return next;
  }

  /** Appends the comment that follows the statement on its line, after a space. */
  public static void addSameLineComments(@Nullable Document document, @NotNull PsiElement statement, @NotNull StringBuilder builder) {
    PsiElement comment = getLineComment(document, statement);
    if (comment != null) {
      builder.append(' ').append(comment.getText());
    }
  }

  /** Appends the comments, each after a space. */
  public static void addSameLineComments(@NotNull StringBuilder builder, @NotNull List<String> comments) {
    for (String comment : comments) {
      builder.append(' ').append(comment);
    }
  }
}
