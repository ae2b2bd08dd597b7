/*
 * Wraps a plain ResolveResult in a JSResolveResultForSymbolProcessor, as a stateless Function
 * singleton for mapping collections of results without adding any other data.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.psi.ResolveResult
import com.intellij.util.Function

internal object ResolveResultWrapper : Function<ResolveResult, ResolveResultSink.JSResolveResultForSymbolProcessor> {
  override fun `fun`(it: ResolveResult): ResolveResultSink.JSResolveResultForSymbolProcessor {
    return ResolveResultSink.JSResolveResultForSymbolProcessor(it)
  }
}
