package com.intellij.javascript.testing

/**
 * How the names of a test (its suites, then its own name) become a regular expression for a test runner's name
 * filter: each name escaped, joined by the separator, several tests as one alternation, put into the expression
 * template and ended by the last joiner (a test) or the suite joiner (a suite, which its children also match).
 * The defaults give "^A b$" for test "b" of suite "A", and "^A " for the suite.
 */
open class JSTestNamePatternComponentJoiner(
  val testNamePatternExpressionTemplate: String = "^%s",
  val separator: String = " ",
  val lastJoiner: String = "$",
  val suiteJoiner: String = " ",
) {
  open fun escapeName(name: String): String = JSTestRunnerUtil.escapeJavaScriptRegexp(name)

  /** The pattern of one test or suite path. */
  open fun joinNames(testNames: List<String>): String = testNames.joinToString(separator) { escapeName(it) }

  /** The whole expression around the joined pattern. */
  open fun complete(pattern: String, suite: Boolean): String =
    String.format(testNamePatternExpressionTemplate, pattern) + (if (suite) suiteJoiner else lastJoiner)
}
