/*
 * Stands for an array literal in the JavaScript tree. getExpressions gives its element expressions
 * without holes, and getExpressionsWithSkippedElements walks any parent's children to keep a null
 * for each hole. accept routes JavaScript visitors to their array-literal visit.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSArrayLiteralExpression in the JavaScript tree. */
public class JSArrayLiteralExpressionImpl extends JSExpressionImpl implements JSArrayLiteralExpression {
  public JSArrayLiteralExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression[] getExpressions() {
    // Only direct expression children are taken, so holes vanish: "[a, , b]" gives a and b.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class).toArray(new JSExpression[0]);
  }

  /**
   * The children of the given types in order, with null for each position a comma skips ("[a, , b]" gives a, null, b).
   */
  @SuppressWarnings("unchecked")
  public static <T extends com.intellij.psi.PsiElement> T @NotNull [] getExpressionsWithSkippedElements(@NotNull com.intellij.psi.PsiElement parent,
                                                                                                      @NotNull com.intellij.psi.tree.TokenSet types,
                                                                                                      @NotNull com.intellij.util.ArrayFactory<T> factory) {
    java.util.List<T> result = new java.util.ArrayList<>();
    // Set once an element of the given types has been seen since the last comma.
    boolean filled = false;
    for (com.intellij.psi.PsiElement child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      ASTNode node = child.getNode();
      // A child without a node gets no type, so it counts neither as a comma nor as an element.
      com.intellij.psi.tree.IElementType type = node != null ? node.getElementType() : null;
      if (type == com.intellij.lang.javascript.JSTokenTypes.COMMA) {
        // A comma with no element since the previous one marks a hole. For "[, a]" the first comma
        // adds null, giving null and a. For "[a,]" the trailing comma adds nothing, since filled
        // is true.
        if (!filled) result.add(null);
        filled = false;
      }
      else if (type != null && types.contains(type)) {
        result.add((T)child);
        filled = true;
      }
    }
    // The factory builds an array of the caller's element type, which the raw list cannot supply.
    return result.toArray(factory.create(result.size()));
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSArrayLiteralExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
