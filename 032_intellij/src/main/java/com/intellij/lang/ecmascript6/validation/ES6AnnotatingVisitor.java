/*
 * Annotating visitor for ES6 code that keeps the JavaScript checks of its base class and adds
 * keyword highlighting for the of keyword in for-in statements, async modifiers and await
 * prefixes. Each overridden visit method first runs the base visit and then calls a public static
 * helper, which other visitors can also call with their own holder. Every helper highlights only
 * when it finds the token, so code without it gets no extra annotation. It also tells the base
 * visitor that no parameter needs an initializer.
 */
package com.intellij.lang.ecmascript6.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.validation.JavaScriptAnnotatingVisitor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ES6AnnotatingVisitor extends JavaScriptAnnotatingVisitor {

  public ES6AnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  public static void highlightOfKeyword(final JSForInStatement forInStatement, final AnnotationHolder myHolder) {
    // Looks for the of token among the statement node's children; a plain for-in loop has none and
    // is left alone.
    ASTNode ofElement = forInStatement.getNode().findChildByType(JSTokenTypes.OF_KEYWORD);
    if (ofElement != null) {
      JSSemanticHighlightingUtil.highlightKeyword(ofElement, myHolder);
    }
  }

  @Override
  public void visitJSForInStatement(JSForInStatement forInStatement) {
    super.visitJSForInStatement(forInStatement);
    highlightOfKeyword(forInStatement, myHolder);
  }

  @Override
  protected boolean needsInitializer(JSParameter parameter) {
    // Returning false for every parameter means the base visitor never requires a parameter to
    // have an initializer.
    return false;
  }

  @Override
  public void visitJSAttributeList(final JSAttributeList attributeList) {
    super.visitJSAttributeList(attributeList);
    highlightAsync(attributeList, myHolder);
  }

  public static void highlightAsync(final JSAttributeList attributeList, final AnnotationHolder myHolder) {
    // A null result means the declaration has no async modifier, so nothing is highlighted.
    PsiElement asyncModifier = attributeList.findModifierElement(JSAttributeList.ModifierType.ASYNC);
    if (asyncModifier != null) {
      JSSemanticHighlightingUtil.highlightKeyword(asyncModifier.getNode(), myHolder);
    }
  }

  @Override
  public void visitJSPrefixExpression(final JSPrefixExpression expression) {
    super.visitJSPrefixExpression(expression);
    highlightAwait(expression, myHolder);
  }

  public static void highlightAwait(final JSPrefixExpression expression, final AnnotationHolder myHolder) {
    // The await token is looked up among the prefix expression's own children, so other prefix
    // operators such as negation get no keyword highlight.
    ASTNode awaitElement = expression.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD);
    if (awaitElement != null) {
      JSSemanticHighlightingUtil.highlightKeyword(awaitElement, myHolder);
    }
  }
}
