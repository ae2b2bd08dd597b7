/*
 * Checks which Grazie text problems JsProblemFilter ignores, using problems that report only a
 * text domain and a single rule group. The filter is expected to drop literal rules inside
 * literals and casing rules inside documentation, and to keep the two crossed pairs.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.grazie.text.RuleGroup;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextProblem;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsProblemFilterTest {
  private static TextProblem problem(TextContent.TextDomain domain, RuleGroup group) {
    return new TextProblem() {
      @Override
      public @NotNull TextContent getText() {
        // The lambda implements the content's single abstract method by returning the given
        // domain.
        return () -> domain;
      }

      @Override
      public boolean fitsGroup(@NotNull RuleGroup g) {
        // A problem fits only the one group it was made with, compared by identity.
        return g == group;
      }
    };
  }

  @Test
  void dropsLiteralRulesInLiteralsAndCasingRulesInDocumentationOnly() {
    JsProblemFilter filter = new JsProblemFilter();
    assertTrue(filter.shouldIgnore(problem(TextContent.TextDomain.LITERALS, RuleGroup.LITERALS)));
    assertTrue(filter.shouldIgnore(problem(TextContent.TextDomain.DOCUMENTATION, RuleGroup.CASING)));
    assertFalse(filter.shouldIgnore(problem(TextContent.TextDomain.LITERALS, RuleGroup.CASING)));
    assertFalse(filter.shouldIgnore(problem(TextContent.TextDomain.DOCUMENTATION, RuleGroup.LITERALS)));
  }
}
