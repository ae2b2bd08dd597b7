/*
 * Decides whether the automatic completion popup should be suppressed at a caret position in
 * JavaScript, TypeScript or JSDoc text. It returns only YES, which suppresses the popup, or
 * UNSURE, which leaves the decision to other confidence checks. The checks run in a fixed order:
 * literals and comments first, then tokens after a dot or inside a parameter list, then property
 * names, then HTML text. Literal handling is delegated to a helper that lists the string positions
 * where completion is still useful.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.completion.HtmlTextCompletionConfidence;
import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAutoCompletionPopupPolicy extends CompletionConfidence {

  @NotNull
  @Override
  public ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
    // The search is non-strict, so the context element itself can match, and whichever comment or
    // expression is nearest wins.
    final PsiElement parent1 = PsiTreeUtil.getNonStrictParentOfType(contextElement, PsiComment.class, JSExpression.class);
    if (parent1 instanceof JSLiteralExpression) {
      if (shouldSkipAutopopupInLiteral((JSLiteralExpression)parent1)) {
        return ThreeState.YES;
      }
    } else if (parent1 instanceof PsiComment) {
      // Inside a comment the popup stays only on a JSDoc tag name, a tag that resolves to a
      // parameter reference, or a tag value; any other comment text is suppressed.
      if (contextElement.getNode().getElementType() != JSDocTokenTypes.DOC_TAG_NAME) {
        final PsiElement parent2 = contextElement.getParent();

        if (!(parent2 instanceof JSDocTag && parent2.getReference() instanceof JSDocParamReference) &&
            !(parent2 instanceof JSDocTagValue)) {
          return ThreeState.YES;
        }
      }
    }
    PsiElement leaf = contextElement;
    ASTNode node = leaf.getNode();

    IElementType type;
    // For '.', '..' or '...' the decision rests on the leaf before the dot, so typing one of them
    // right after a parameter-list element suppresses the popup.
    if (node != null && ((type = node.getElementType()) == JSTokenTypes.DOT || type == JSTokenTypes.DOT_DOT || type == JSTokenTypes.DOT_DOT_DOT)) {
      leaf = PsiTreeUtil.prevLeaf(leaf);
    }

    // prevLeaf may return null at the start of the file, hence the null check before reading the
    // parent.
    if ((leaf != null && leaf.getParent() instanceof JSParameterList) || leaf instanceof PsiErrorElement) {
      return ThreeState.YES;
    }

    PsiElement parent = contextElement.getParent();

    // True when the token is one of the keyword types that may also serve as identifier names.
    boolean keywordName = node != null && JSKeywordSets.IDENTIFIER_NAMES.contains(node.getElementType());

    // Property names suppress the popup unless they are keyword names, and in non-ES6,
    // non-TypeScript dialects even keyword names and shorthand properties do; TypeScript property
    // signatures always enter this branch.
    if (parent instanceof JSProperty && !keywordName ||
        (parent instanceof JSProperty || isShorthandedProperty(parent) ) && !isES6OrTypeScript(contextElement) ||
        parent instanceof TypeScriptPropertySignature) {

      // Inside an interface or a TypeScript object type, member names are left to other checks;
      // otherwise the popup is suppressed unless the property is an unparsed generic tail.
      JSClass aClass = JSResolveUtil.getClassOfContext(parent);

      if (aClass != null && aClass.isInterface()) {
        return ThreeState.UNSURE;
      }

      if (parent.getParent() instanceof TypeScriptObjectType) {
        return ThreeState.UNSURE;
      }

      if (!JSCompletionUtil.isUnparsedGenericTail(parent)) {
        return ThreeState.YES;
      }
    }

    if (HtmlTextCompletionConfidence.shouldSkipAutopopupInHtml(contextElement, offset)) {
      return ThreeState.YES;
    }

    return ThreeState.UNSURE;
  }

  /**
   * A null dialect counts as neither ES6 nor TypeScript.
   */
  private static boolean isES6OrTypeScript(@NotNull PsiElement psiFile) {
    final DialectOptionHolder element = DialectDetector.dialectOfElement(psiFile);
    return element != null && (element.isTypeScript || element.isECMA6);
  }


  /**
   * Matches a reference written as a shorthand property, as in { foo }.
   */
  private static boolean isShorthandedProperty(@Nullable PsiElement parent) {
     return parent instanceof JSReferenceExpression && parent.getParent() instanceof ES6Property && ((ES6Property) parent.getParent()).isShorthanded();
  }

  /**
   * Detects a comparison whose other operand is a typeof prefix; for x === typeof y with expr as
   * x, the right operand is examined instead of the left.
   */
  private static boolean isExpressionOnTypeofContext(JSExpression expr) {
    PsiElement parent = expr.getParent();

    if (parent instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)parent;
      JSExpression lOperand = binaryExpression.getLOperand();
      if (lOperand == expr) {
        lOperand = binaryExpression.getROperand();
      }

      if (lOperand instanceof JSPrefixExpression &&
          ((JSPrefixExpression)lOperand).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) {
        return true;
      }
    }

    return false;
  }

  private static boolean shouldSkipAutopopupInLiteral(@NotNull JSLiteralExpression contextElement) {
    // xml literals keep the autopopup
    if (contextElement instanceof JSXmlLiteralExpression) {
      return false;
    }

    PsiElement parent = contextElement.getParent();
    // Positions that keep the popup: a quoted call argument, an index access such as obj['...'], a
    // TypeScript indexed access type T['...'], a dynamic import, a require argument and a typeof
    // comparison such as typeof x === 'string'.
    if (contextElement.isQuotedLiteral() && parent instanceof JSArgumentList) {
      return false;
    }

    if (parent instanceof JSIndexedPropertyAccessExpression) {
      return false;
    }
    if (parent instanceof TypeScriptStringLiteralType && parent.getParent() instanceof TypeScriptIndexedAccessType) {
      return false;
    }

    if (parent instanceof ES6ImportCall) {
      return false;
    }

    if (JavaScriptReferenceContributor.Holder.REQUIRE_ARG_PLACE.accepts(contextElement)) {
      return false;
    }

    if (isExpressionOnTypeofContext(contextElement)) {
      return false;
    }

    return true;
  }
}
