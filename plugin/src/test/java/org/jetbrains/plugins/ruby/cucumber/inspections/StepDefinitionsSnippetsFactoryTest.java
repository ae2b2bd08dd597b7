/*
 * Checks the snippet factory by feeding it fake Gherkin steps that answer only keyword, step name
 * and doc string, and by comparing the generated Ruby text exactly. The expected snippets show the
 * rules. The pattern is anchored with ^ and $, and regex metacharacters are escaped. Numbers and
 * quoted strings become capture groups with one block variable each, a doc string adds a trailing
 * string variable, and a keyword with no English base becomes When.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinPystring;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.junit.jupiter.api.Test;

import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The snippet service writes a pending Ruby step definition for a step that has none. */
class StepDefinitionsSnippetsFactoryTest {
  private static GherkinStep step(String keyword, String name) {
    return step(keyword, name, null);
  }

  private static GherkinStep step(String keyword, String name, GherkinPystring docString) {
    return new GherkinStep() {
      @Override
      public GherkinPystring getPystring() {
        return docString;
      }

      @Override
      public @NotNull PsiElement getKeyword() {
        // A new keyword element is built per call; only its text is read.
        return new PsiElement() {
          @Override
          public String getText() {
            return keyword;
          }
        };
      }

      @Override
      public @NotNull String getStepName() {
        return name;
      }
    };
  }

  @Test
  void aStepGetsAnAnchoredEscapedPatternAndAPendingBody() {
    StepDefinitionsSnippetsFactory factory = StepDefinitionsSnippetsFactory.getInstance();
    assertEquals("Given(/^done$/) do\n  pending\nend\n", factory.makeSnippet(step("Given", "done")));
    // The $, the dot, the parentheses and the question mark are escaped, and 5.00 becomes one
    // decimal group, hence one variable.
    assertEquals("Then(/^I have \\$(\\d+\\.\\d+) \\(in cash\\)\\?$/) do |arg1|\n  pending\nend\n",
                 factory.makeSnippet(step("Then", "I have $5.00 (in cash)?")));
  }

  @Test
  void aKeywordWithoutAnEnglishBaseBecomesWhen() {
    assertEquals("When(/^ich warte$/) do\n  pending\nend\n",
                 StepDefinitionsSnippetsFactory.getInstance().makeSnippet(step("Angenommen", "ich warte")));
  }

  @Test
  void numbersAndQuotedStringsBecomeGroupsAndBlockArgumentsAndADocStringTheLast() {
    StepDefinitionsSnippetsFactory factory = StepDefinitionsSnippetsFactory.getInstance();
    // The quoted string becomes "([^"]*)", and variables are numbered arg1 and arg2 in order.
    assertEquals("When(/^I add (\\d+) \"([^\"]*)\"$/) do |arg1, arg2|\n  pending\nend\n",
                 factory.makeSnippet(step("When", "I add 2 \"apples\"")));
    // Text inside quotes is dropped, even the number 3, and the doc string adds string after the
    // numbered variables.
    assertEquals("Then(/^\"([^\"]*)\" is shown$/) do |arg1, string|\n  pending\nend\n",
                 factory.makeSnippet(step("Then", "\"page 3\" is shown", new GherkinPystring() { })));
  }

  @Test
  void aSlashInTheStepIsEscapedInTheRubyRegexpLiteral() {
    String snippet = StepDefinitionsSnippetsFactory.getInstance().makeSnippet(step("When", "I visit /shop/cart/2"));
    // Each slash is escaped so the Ruby literal is not closed early; the trailing 2 still becomes
    // a group.
    assertEquals("When(/^I visit \\/shop\\/cart\\/(\\d+)$/) do |arg1|\n  pending\nend\n", snippet);
    // Cuts out the literal between "(/" and "/) do".
    String literal = snippet.substring(snippet.indexOf("(/") + 2, snippet.indexOf("/) do"));
    // Undoing the slash escapes gives a Java regex that must match the original step text in full.
    assertTrue(Pattern.compile(literal.replace("\\/", "/")).matcher("I visit /shop/cart/2").matches());
  }
}
