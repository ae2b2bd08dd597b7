/*
 * Decides whether a JavaScript reference gets semantic colour: decorator references are refused,
 * qualified ones are accepted, and unqualified ones are accepted unless a primitive type node sits
 * inside them in a type context.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Semantic highlighting of JavaScript references: which references get a semantic colour.
 */
public final class JSSemanticHighlightingVisitor {
  private JSSemanticHighlightingVisitor() {
  }

  public static boolean isAcceptableReferenceForHighlighting(@NotNull JSReferenceExpression reference) {
    PsiElement parent = reference.getParent();
    // Covers both @foo, where the decorator holds the reference, and @foo(), where the reference
    // sits in the decorator's call.
    if (parent instanceof ES6Decorator || parent instanceof JSCallExpression && parent.getParent() instanceof ES6Decorator) {
      return false;
    }
    if (reference.getQualifier() != null) {
      return true;
    }
    // Refused only when both conditions hold at once.
    return reference.getNode().findChildByType(JSDocumentationUtils.ourPrimitiveTypeFilter) == null ||
           !JSResolveUtil.isExprInTypeContext(reference);
  }
}
