package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the refactorings that introduce a new entity (variable, constant, field) for an expression: T is the
 * kind of declaration introduced, S its settings, D its dialog.
 */
public abstract class JSBaseIntroduceHandler<T extends JSElement, S, D> {
  /** One introduction: the expression chosen (with the part of it selected), its occurrences, the settings and the scope. */
  public static class BaseIntroduceContext<S> {
    public final Pair<JSExpression, TextRange> expressionDescriptor;
    public final JSExpression[] occurrences;
    public final S settings;
    public final PsiElement scope;

    public BaseIntroduceContext(@NotNull Pair<JSExpression, TextRange> expressionDescriptor, JSExpression @NotNull [] occurrences,
                                S settings, PsiElement scope) {
      this.expressionDescriptor = expressionDescriptor;
      this.occurrences = occurrences;
      this.settings = settings;
      this.scope = scope;
    }
  }

  /**
   * Before parentheses are dropped: where a word would then touch the expression inside ({@code typeof(x)}), puts a
   * space between them, so that the text still reads as two tokens.
   */
  public static void fixWhitespacesForParentheses(@NotNull JSParenthesizedExpression parenthesized) {
    JSExpression inner = parenthesized.getInnerExpression();
    PsiElement parent = parenthesized.getParent();
    if (inner == null || parent == null) return;
    String text = inner.getText();
    if (text.isEmpty()) return;
    ASTNode node = parenthesized.getNode();
    if (touchesWithWordCharacter(PsiTreeUtil.prevLeaf(parenthesized), false) && Character.isJavaIdentifierPart(text.charAt(0))) {
      JSChangeUtil.addWs(parent.getNode(), node, " ");
    }
    if (touchesWithWordCharacter(PsiTreeUtil.nextLeaf(parenthesized), true) && Character.isJavaIdentifierPart(text.charAt(text.length() - 1))) {
      JSChangeUtil.addWs(parent.getNode(), node.getTreeNext(), " ");
    }
  }

  /**
   * The expressions under scope equivalent to the expression (it among them); with a text range given, the expression
   * alone.
   */
  public static JSExpression @NotNull [] findExpressionOccurrences(JSElement scope, @NotNull Pair<PsiElement, TextRange> expr,
                                                                   boolean allowInnerFunctions) {
    return JSUtils.findExpressionOccurrences(scope, Pair.create((JSExpression)expr.first, expr.second), allowInnerFunctions);
  }

  /** Whether the leaf's text touches the parentheses with a word character (its last one before them, its first after). */
  private static boolean touchesWithWordCharacter(@Nullable PsiElement leaf, boolean after) {
    String text = leaf == null ? "" : leaf.getText();
    return !text.isEmpty() && Character.isJavaIdentifierPart(after ? text.charAt(0) : text.charAt(text.length() - 1));
  }
}
