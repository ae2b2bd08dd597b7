/*
 * Holds one test's file path together with its chain of suite and test names.
 */
package com.intellij.javascript.testing.runConfiguration

class JSTestCoordinates(
  val testFilePath: String,
  val testNames: List<String>,
)
