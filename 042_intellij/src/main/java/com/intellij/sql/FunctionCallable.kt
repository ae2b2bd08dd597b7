/*
 * Wraps a no-argument function as a Callable, so call() runs it and returns its result.
 */
package com.intellij.sql

import java.util.concurrent.Callable
import kotlin.jvm.functions.Function0

internal class FunctionCallable(
  private val function: Function0<Any?>
) : Callable<Any?> {
  override fun call(): Any? {
    return function.invoke()
  }
}
