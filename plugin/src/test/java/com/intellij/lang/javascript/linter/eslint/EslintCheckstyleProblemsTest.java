package com.intellij.lang.javascript.linter.eslint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** ESLint's checkstyle output read into problems. */
class EslintCheckstyleProblemsTest {
  /**
   * The warning line before the XML declaration must be skipped, and the entry with undefined line
   * and column is dropped, so four entries give three problems.
   */
  private static final String OUTPUT =
    "(node) a deprecation warning printed before the report\n" +
    "<?xml version=\"1.0\" encoding=\"utf-8\"?><checkstyle version=\"4.3\"><file name=\"/p/a.js\">" +
    "<error line=\"1\" column=\"4\" severity=\"error\" message=\"Unexpected var, use let or const instead. (no-var)\" source=\"eslint.rules.no-var\" />" +
    "<error line=\"3\" column=\"12\" severity=\"warning\" message=\"Missing semicolon. (semi)\" source=\"eslint.rules.semi\" />" +
    "<error line=\"7\" severity=\"info\" message=\"No column.\" />" +
    "<error line=\"undefined\" column=\"undefined\" severity=\"warning\" message=\"File ignored because of a matching ignore pattern.\" />" +
    "</file></checkstyle>";

  @Test
  void reportBecomesProblems() {
    EslintCheckstyleProblems problems = EslintCheckstyleProblems.parse(OUTPUT, false);
    assertNull(problems.getFailMessage());
    List<JSLinterError> errors = problems.getErrors();
    assertEquals(3, errors.size());
    JSLinterError first = errors.get(0);
    assertEquals(1, first.getRow());
    // a column ESLint counts from 0 is given as it is; one it counts from 1 is given one less
    assertEquals(4, first.getColumn());
    assertEquals("Unexpected var, use let or const instead. (no-var)", first.getDescription());
    assertSame(HighlightSeverity.ERROR, first.getSeverity());
    assertSame(HighlightSeverity.WARNING, errors.get(1).getSeverity());
    // no column: -1; a severity other than error or warning: none
    assertEquals(-1, errors.get(2).getColumn());
    assertNull(errors.get(2).getSeverity());

    // With the second argument true the column is one less: 4 becomes 3.
    assertEquals(3, EslintCheckstyleProblems.parse(OUTPUT, true).getErrors().get(0).getColumn());
  }

  @Test
  void unreadableReportIsAFailure() {
    EslintCheckstyleProblems notXml = EslintCheckstyleProblems.parse("Oops! Something went wrong!", false);
    // Text that is not XML gives this fixed message and an empty problem list.
    assertEquals("Cannot parse checkstyle XML", notXml.getFailMessage());
    assertTrue(notXml.getErrors().isEmpty());

    // A line attribute that is not a number fails the whole parse, not just that entry.
    EslintCheckstyleProblems badLine = EslintCheckstyleProblems.parse(
      "<checkstyle><file name=\"a.js\"><error line=\"x\" column=\"1\" severity=\"error\" message=\"m\"/></file></checkstyle>", false);
    assertEquals("Cannot parse checkstyle XML", badLine.getFailMessage());
  }
}
