/*
 * Runtime annotation naming one tsconfig compiler option with a single value or an array of
 * values.
 */
package com.intellij.lang.typescript.tsc

@Retention(AnnotationRetention.RUNTIME)
annotation class TsConfigOption(
  val key: String,
  val value: String = "",
  val values: Array<String> = [],
)
