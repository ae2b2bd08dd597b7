package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Finds the expression a selection picks for an introduce refactoring, and puts a new expression in its place. */
public final class JSIntroducedExpressionUtil {
  private JSIntroducedExpressionUtil() {
  }

  /** Puts a new expression in place of the picked expression, or of the picked part of it. */
  public interface Replacer {
    @NotNull
    PsiElement replaceExpression(@NotNull JSExpression replacement);
  }

  /**
   * The expressions that the selection start..end (white space at its ends left aside) picks: every expression whose text is
   * the selection, innermost first, with a null range; where none is, the innermost expression that holds the selection with
   * the selected range (a part of it, in file offsets). Empty when the selection picks nothing.
   */
  @NotNull
  public static List<Pair<JSExpression, TextRange>> findExpressionsInRange(@NotNull PsiFile file, int start, int end) {
    List<Pair<JSExpression, TextRange>> result = new ArrayList<>();
    String text = file.getText();
    while (start < end && Character.isWhitespace(text.charAt(start))) start++;
    while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
    if (start >= end) return result;
    TextRange selection = new TextRange(start, end);
    for (PsiElement element = file.findElementAt(start); element != null && !(element instanceof PsiFile); element = element.getParent()) {
      TextRange range = element.getTextRange();
      if (!range.contains(selection)) continue;
      if (!(element instanceof JSExpression)) {
        if (range.equals(selection)) continue;
        if (result.isEmpty()) continue;
        break;
      }
      if (range.equals(selection)) {
        result.add(Pair.create((JSExpression)element, null));
        continue;
      }
      if (result.isEmpty()) result.add(Pair.create((JSExpression)element, selection));
      break;
    }
    return result;
  }

  /** A replacer of the descriptor's expression (a null range: the whole of it), fixed before the tree changes. */
  @NotNull
  public static Replacer createReplacer(@NotNull Pair<? extends JSExpression, TextRange> descriptor) {
    JSExpression expression = descriptor.first;
    TextRange whole = expression.getTextRange();
    TextRange part = descriptor.second == null || descriptor.second.equals(whole) ? null : descriptor.second.shiftRight(-whole.getStartOffset());
    return replacement -> {
      if (part == null) return expression.replace(replacement);
      String text = expression.getText();
      String newText = text.substring(0, part.getStartOffset()) + replacement.getText() + text.substring(part.getEndOffset());
      JSExpression newExpression = JSChangeUtil.createExpressionPsiWithContext(newText, expression, JSExpression.class);
      return expression.replace(newExpression != null ? newExpression : replacement);
    };
  }
}
