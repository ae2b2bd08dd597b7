/*
 * Names three mutually exclusive evaluator modes; the enum itself holds no data or behavior.
 */
package com.intellij.lang.typescript.tsc

enum class TypeScriptGoTypeEvaluatorMode {
  TS_GO_FORK,
  PROXY,
  UPSTREAM,
}
