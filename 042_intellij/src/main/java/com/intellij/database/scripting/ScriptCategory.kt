package com.intellij.database.scripting

/**
 * The kind of script a single-model task asks for.
 */
enum class ScriptCategory {
  CREATE_DEFINITION,
  DROP_COMPLETE,
  ENABLE_CONSTRAINTS,
  DISABLE_CONSTRAINTS,
  REFRESH,
  EXECUTE,
  NATIVE_DEFINITION
}
