/*
 * Extension helpers for stub registration. register sends a factory or a serializer to the
 * matching registry call, keyed by its elementType.
 */
package com.intellij.lang.javascript.stubs

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.stubs.factories.JSStubFactory
import com.intellij.lang.javascript.stubs.serializers.JSStubSerializer
import com.intellij.psi.stubs.StubElementRegistryService
import com.intellij.psi.stubs.StubRegistry
import com.intellij.psi.tree.IElementType

/**
 * Any other object throws IllegalStateException, so pass only JSStubFactory or JSStubSerializer
 * instances.
 */
fun StubRegistry.register(it: Any) {
  when (it) {
    is JSStubFactory<*, *> -> registerStubFactory(it.elementType, it)
    is JSStubSerializer<*, *> -> registerStubSerializer(it.elementType, it)
    else -> throw IllegalStateException("Unsupported stub type")
  }
}

/**
 * Asks the globally registered factory for this type, and answers false when no factory is
 * registered.
 */
fun IElementType.shouldCreateStub(node: ASTNode): Boolean {
  return StubElementRegistryService.getInstance().getStubFactory(this)?.shouldCreateStub(node) ?: false
}
