package com.intellij.javascript

import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.psi.PsiElement
import java.util.function.Supplier

/**
 * Chooses the type engine a computation runs with. The program evaluates types with its own
 * engine only, so a computation asked to run with the local built-in engine just runs.
 */
object JSTypeEngineEvaluation {
  @JvmStatic
  fun <T> withLocalBuiltInTypeEngine(computation: Supplier<T>): T = computation.get()

  /**
   * What the built-in engine evaluates types against: the current type evaluation location, or
   * null when none is set. The program has no other engine, so every set location is the built-in
   * engine's.
   */
  @JvmStatic
  fun getBuiltInTypeEngineContext(): PsiElement? = JSTypeEvaluationLocationProvider.typeEvaluationLocation
}
