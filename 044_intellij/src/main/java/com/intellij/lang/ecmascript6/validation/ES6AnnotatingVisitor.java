/*
 * Adds ES6 handling to the JavaScript annotating visitor. It checks references on from-clauses and
 * import specifiers, and highlights the contextual keywords from, of, async and await as keywords
 * through the shared holder. Each other override calls its superclass visit first so that handling
 * still runs.
 */
package com.intellij.lang.ecmascript6.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.validation.JavaScriptAnnotatingVisitor;
import com.intellij.psi.PsiElement;

public class ES6AnnotatingVisitor extends JavaScriptAnnotatingVisitor {
  @Override
  public void visitES6FromClause(final ES6FromClause fromClause) {
    // References are checked before the keyword lookup; this override does not call the superclass
    // visit.
    checkReferences(fromClause);
    final ASTNode fromKeyword = fromClause.getNode().findChildByType(JSTokenTypes.FROM_KEYWORD);
    if (fromKeyword != null) JSSemanticHighlightingUtil.highlightKeyword(fromKeyword, myHolder);
  }

  @Override
  public void visitImportSpecifier(ES6ImportSpecifier node) {
    checkReferences(node);
  }

  @Override
  public void visitJSForInStatement(JSForInStatement node) {
    super.visitJSForInStatement(node);

    // A classic for-in loop has no of token, so the lookup returns null and nothing is
    // highlighted.
    final ASTNode ofKeyword = node.getNode().findChildByType(JSTokenTypes.OF_KEYWORD);
    if (ofKeyword != null) {
      JSSemanticHighlightingUtil.highlightKeyword(ofKeyword, myHolder);
    }
  }

  @Override
  public void visitJSAttributeList(JSAttributeList attributeList) {
    super.visitJSAttributeList(attributeList);

    final PsiElement async = attributeList.findModifierElement(JSAttributeList.ModifierType.ASYNC);
    if (async != null) {
      // The highlighter takes an AST node, so the modifier's PSI element is converted here.
      JSSemanticHighlightingUtil.highlightKeyword(async.getNode(), myHolder);
    }
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    super.visitJSPrefixExpression(node);

    final ASTNode awaitKeyword = node.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD);
    // Only prefix expressions with an await token get the keyword highlight.
    if (awaitKeyword != null) JSSemanticHighlightingUtil.highlightKeyword(awaitKeyword, myHolder);
  }
}
