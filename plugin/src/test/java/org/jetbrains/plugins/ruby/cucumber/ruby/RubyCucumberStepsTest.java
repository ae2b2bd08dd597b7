/*
 * Checks the Ruby side of step definitions. The call-type provider registers step keywords into a
 * fresh registry. A RubyStepDefinition subclass reads the Cucumber regex and the block variable
 * names from fake calls, and the element-name provider renders a definition for display. Probe
 * exists only to expose the protected regex conversion to the assertions.
 */
package org.jetbrains.plugins.ruby.cucumber.ruby;

import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.ruby.cucumber.CucumberRubyElementNameAndDescriptionProvider;
import org.jetbrains.plugins.ruby.cucumber.ruby.steps.RubyStepDefinition;
import org.jetbrains.plugins.ruby.ruby.lang.RubyElementNameAndDescriptionProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallTypeProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallTypeRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.jetbrains.plugins.ruby.cucumber.CucumberRubyFakes.*;
import static org.junit.jupiter.api.Assertions.*;

/** Step definitions in Ruby: the keywords as call types, the pattern and variables of a definition, its presentation. */
class RubyCucumberStepsTest {
  @Test
  void stepKeywordsOfManyLanguagesAreCallTypes() {
    // A new registry filled only by the Cucumber provider, so puts has no type in it.
    RubyCallTypeRegistry registry = new RubyCallTypeRegistry();
    RubyCallTypeProvider.EP_NAME.findExtensionOrFail(RubyCucumberCallTypeProvider.class).registerCallTypes(registry);
    // Covers English keywords, the * bullet, and keywords of other languages, one of them written
    // as Unicode escapes.
    for (String keyword : List.of("Given", "When", "Then", "And", "But", "*", "Angenommen", "Soit", "\u5047\u5982")) {
      assertInstanceOf(RubyCucumberCallType.class, registry.getCallType(keyword), keyword);
    }
    assertNull(registry.getCallType("puts"));
  }

  /** Reads the pattern the way the Gherkin plug-in does. */
  private static final class Probe extends RubyStepDefinition {
    Probe(PsiElement element) {
      super(element);
    }

    String regex() {
      return getCucumberRegexFromElement(getElement());
    }
  }

  @Test
  void aDefinitionReadsItsPatternAndBlockVariables() {
    RCall call = call("Given", regexp("/^I have (\\d+) (\\w+) in \\/basket \\h+$/"));
    // The call is placed inside its own do block, so the definition can reach the block variables
    // through its parent.
    RCall inBlock = callIn(doBlock(call, "count", "fruit"), call);

    Probe definition = new Probe(inBlock);
    assertEquals(List.of("count", "fruit"), definition.getVariableNames());
    // The escape before the slash is removed and \h becomes the hex class [0-9a-fA-F]; the other
    // escapes stay.
    assertEquals("^I have (\\d+) (\\w+) in /basket [0-9a-fA-F]+$", definition.regex());
    // \H becomes the negated hex class.
    assertEquals("^id [^0-9a-fA-F]$", new Probe(call("Given", regexp("/^id \\H$/"))).regex());

    // Without a do-block parent, the definition has no variables.
    assertEquals(List.of(), new Probe(call).getVariableNames());
    // A non-step call yields no regex.
    assertNull(new Probe(call("puts", regexp("/x/"))).regex());
  }

  @Test
  void aDefinitionIsShownWithItsBlockVariables() {
    RubyElementNameAndDescriptionProvider provider =
      RubyElementNameAndDescriptionProvider.EP_NAME.findExtensionOrFail(CucumberRubyElementNameAndDescriptionProvider.class);
    // The block body is shown as (...), and the variables appear between bars.
    assertEquals("Given /^I have (\\d+) (.*)$/ do |count, fruit|\n  (...)\nend",
                 provider.getPresentableName(doBlock(call("Given", regexp("/^I have (\\d+) (.*)$/")), "count", "fruit")));
    // No bars are shown when the block has no variable list.
    assertEquals("When /^done$/ do\n  (...)\nend",
                 provider.getPresentableName(doBlock(call("When", regexp("/^done$/")), (String[])null)));
    // A block around puts gets no name.
    assertNull(provider.getPresentableName(doBlock(call("puts", regexp("/x/")))));
    // Only step calls get a type.
    assertNotNull(provider.getType(call("Then", regexp("/x/"))));
    assertNull(provider.getType(call("puts", regexp("/x/"))));
  }
}
