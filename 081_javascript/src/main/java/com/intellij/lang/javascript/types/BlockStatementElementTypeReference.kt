/*
 * A function object that turns a block-statement element type key into an element type by calling
 * getBlockStatementElementType on the given factory companion.
 */
package com.intellij.lang.javascript.types

import com.intellij.psi.tree.IElementType

private class BlockStatementElementTypeReference(private val receiver: JSBlockStatementElementTypeFactory.Companion) : (JSBlockStatementElementTypeFactory.JSBlockStatementElementTypeKey) -> IElementType {
  override fun invoke(p0: JSBlockStatementElementTypeFactory.JSBlockStatementElementTypeKey): IElementType {
    return receiver.getBlockStatementElementType(p0)
  }
}
