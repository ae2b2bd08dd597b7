package com.intellij.lang.typescript.compiler

/** Which way a boolean setting was changed by hand; [value] is the value it was set to. */
enum class BooleanPropertyChanged(val value: Boolean) {
  ENABLED(true),
  DISABLED(false)
}
