/*
 * Suppresses grammar problems that don't suit JavaScript text: literal-group rules in string
 * literals and casing rules in documentation comments.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.grazie.text.ProblemFilter
import com.intellij.grazie.text.RuleGroup
import com.intellij.grazie.text.TextContent.TextDomain.DOCUMENTATION
import com.intellij.grazie.text.TextContent.TextDomain.LITERALS
import com.intellij.grazie.text.TextProblem

class JsProblemFilter : ProblemFilter() {
  /**
   * && binds tighter than ||, so each domain/rule-group pair is tested on its own.
   */
  override fun shouldIgnore(problem: TextProblem): Boolean =
    problem.text.domain == LITERALS && problem.fitsGroup(RuleGroup.LITERALS) || problem.text.domain == DOCUMENTATION && problem.fitsGroup(
      RuleGroup.CASING)
}
