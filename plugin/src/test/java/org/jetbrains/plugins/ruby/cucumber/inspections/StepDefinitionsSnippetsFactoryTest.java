package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The snippet service writes a pending Ruby step definition for a step that has none. */
class StepDefinitionsSnippetsFactoryTest {
  private static GherkinStep step(String keyword, String name) {
    return new GherkinStep() {
      @Override
      public @NotNull PsiElement getKeyword() {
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
    assertEquals("Then(/^I have \\$5\\.00 \\(in cash\\)\\?$/) do\n  pending\nend\n",
                 factory.makeSnippet(step("Then", "I have $5.00 (in cash)?")));
  }

  @Test
  void aKeywordWithoutAnEnglishBaseBecomesWhen() {
    assertEquals("When(/^ich warte$/) do\n  pending\nend\n",
                 StepDefinitionsSnippetsFactory.getInstance().makeSnippet(step("Angenommen", "ich warte")));
  }
}
