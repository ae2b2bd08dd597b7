package com.intellij.lang.javascript.stubs.factories

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.lang.javascript.dialects.ECMAL4LanguageDialect
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect
import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSIndexedPropertyAccessExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub
import com.intellij.lang.javascript.psi.stubs.impl.JSDefinitionExpressionStubImpl
import com.intellij.lang.javascript.psi.util.JSTreeUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.stubs.StubElement

class JSDefinitionExpressionStubFactory : JSStubFactory<JSDefinitionExpressionStub, JSDefinitionExpression>(
  { JSElementTypesImpl.DEFINITION_EXPRESSION }
) {

  override fun createStub(psi: JSDefinitionExpression, parentStub: StubElement<out PsiElement>?): JSDefinitionExpressionStub {
    return JSDefinitionExpressionStubImpl(psi, parentStub)
  }

  override fun shouldCreateStub(node: ASTNode): Boolean {
    // A definition with no expression node never gets a stub.
    val expressionNode = JSDefinitionExpressionImpl.getExpressionNode(node) ?: return false
    if (expressionNode.elementType === JSElementTypes.REFERENCE_EXPRESSION) {
      val referenceNameElement = JSReferenceExpressionImpl.getNameElement(expressionNode)
      val qualifier = JSReferenceExpressionImpl.getQualifierNode(expressionNode)
      // Unqualified name, e.g. x = 1: rejected in the ECMAL4 dialect, or when definedInScopeAndUp
      // finds x from this node outward.
      if (qualifier == null && referenceNameElement != null) {
        val language = JSTreeUtil.getLanguage(node)
        if (language is ECMAL4LanguageDialect ||
            JSTreeUtil.definedInScopeAndUp(referenceNameElement.text, node)
        ) {
          return false
        }

        if (SyntaxTraverser.astApi().parents(node).any { JSTreeUtil.hasUseStrictPragma(it) }) {
          return false
        }
      }

      // For this.x = 1 the only rejection is in TypeScript and TypeScript JSX. Other qualifiers,
      // like a.x = 1, and this in other dialects reach true.
      if (qualifier != null &&
          qualifier.elementType == JSElementTypes.THIS_EXPRESSION
      ) {
        val language = JSTreeUtil.getLanguage(node)
        if (language is TypeScriptLanguageDialect || language is TypeScriptJSXLanguageDialect) {
          return false
        }
      }
      return true
    }
    else if (expressionNode.elementType === JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION) {
      val indexExpressionNode = JSIndexedPropertyAccessExpressionImpl.getIndexExpression(expressionNode)
      // The index must be a quoted literal, as in a['x'] = 1, or a reference, as in a[k] = 1. A
      // missing index or an unquoted literal such as a[0] gives false.
      return indexExpressionNode != null && ((indexExpressionNode.elementType === JSElementTypes.LITERAL_EXPRESSION &&
                                              JSLiteralExpressionImpl.isQuotedLiteral(indexExpressionNode)) ||
                                             indexExpressionNode.elementType === JSElementTypes.REFERENCE_EXPRESSION)
    }
    // Any other expression node type gets no stub.
    return false
  }

}
