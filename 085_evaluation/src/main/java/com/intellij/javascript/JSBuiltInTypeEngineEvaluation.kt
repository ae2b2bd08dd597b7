package com.intellij.javascript

/**
 * Runs type evaluation with the IDE's own type engine instead of an external one (such as a
 * language service). The program evaluates types with its own engine only, so the action just
 * runs.
 */
object JSBuiltInTypeEngineEvaluation {
  @JvmStatic
  fun <T> forceTypeEngine(action: () -> T): T = action()
}
