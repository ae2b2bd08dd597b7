/*
 * Defines the stub element type for spread expressions, linking parsed nodes, PSI objects and
 * their stub form. construct wraps a node in PSI, createStub builds a stub from that PSI, and
 * deserialize rebuilds a stub from a stream. Both stub paths pass this type to the stub.
 */
package com.intellij.lang.javascript.types

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.JSStubElementType
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class JSSpreadExpressionElementType : JSStubElementType<JSSpreadExpressionStubImpl, JSSpreadExpressionImpl>("SPREAD_EXPRESSION") {

  override fun construct(node: ASTNode?): PsiElement {
    return JSSpreadExpressionImpl(node)
  }

  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): JSSpreadExpressionStubImpl {
    return JSSpreadExpressionStubImpl(dataStream, parentStub, this)
  }

  override fun createStub(psi: JSSpreadExpressionImpl, parentStub: StubElement<*>?): JSSpreadExpressionStubImpl {
    return JSSpreadExpressionStubImpl(psi, parentStub, this)
  }

  override fun shouldCreateStub(node: ASTNode): Boolean {
    // A stub is made only when the parent-based check in StubTreeUtil allows it for this node.
    return StubTreeUtil.checkParentStubShouldCreate(node)
  }
}
