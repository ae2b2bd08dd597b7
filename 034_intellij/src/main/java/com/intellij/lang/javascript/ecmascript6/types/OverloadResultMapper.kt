/*
 * Maps a chosen overload signature back to the resolve result recorded for its function type,
 * marking it as an argument-type mismatch when that overload is not assignable.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.util.Function

internal class OverloadResultMapper(private val functions: Map<com.intellij.lang.javascript.psi.JSType, ResolveResultSink.JSResolveResultForSymbolProcessor>)
  : Function<JSTypeSignatureChooser.FunctionTypeWithKind, ResolveResultSink.JSResolveResultForSymbolProcessor> {
  override fun `fun`(el: JSTypeSignatureChooser.FunctionTypeWithKind): ResolveResultSink.JSResolveResultForSymbolProcessor {
    // getValue throws when the signature's function type has no entry, so the map must hold every
    // type the chooser can return.
    val resultForSymbolProcessor = functions.getValue(el.jsFunction)
    val result = resultForSymbolProcessor.resolveResult
    // Only a JSResolveResult is rebuilt with the mismatch key; other result kinds pass through
    // unchanged even for a non-assignable overload.
    if (result is JSResolveResult && !el.overloadType.isAssignable) {
      return ResolveResultSink.JSResolveResultForSymbolProcessor(
          JSResolveResult(result.element, result.getES6Import(), "javascript.argument.types.mismatch"))
    }
    return resultForSymbolProcessor
  }
}
