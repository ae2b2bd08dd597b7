package com.intellij.javascript

import java.util.function.Supplier

/**
 * Chooses the type engine a computation runs with. The program evaluates types with its own
 * engine only, so a computation asked to run with the local built-in engine just runs.
 */
object JSTypeEngineEvaluation {
  @JvmStatic
  fun <T> withLocalBuiltInTypeEngine(computation: Supplier<T>): T = computation.get()
}
