package com.intellij.lang.typescript.lsp

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Hands the value an [Either] holds to [ifLeft] or to [ifRight], whichever side it is.
 */
fun <L, R> Either<L, R>.processEach(ifLeft: (L) -> Unit, ifRight: (R) -> Unit) {
  if (isLeft) ifLeft(left) else ifRight(right)
}
