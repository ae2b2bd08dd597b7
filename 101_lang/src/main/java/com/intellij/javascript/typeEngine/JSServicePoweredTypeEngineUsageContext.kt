package com.intellij.javascript.typeEngine

/**
 * What a type asked of the TypeScript service is for: a plain type, or the contextual type of an
 * expression.
 */
enum class JSServicePoweredTypeEngineUsageContext {
  DEFAULT,
  CONTEXTUAL_TYPES,
}
