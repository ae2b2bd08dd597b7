/*
 * Runs the step-definition parameter inspection's visitor on fake do-block calls and counts the
 * problems it reports. The inspection is taken from the registry's local-inspection entries by
 * matching the implementation class, so the test also fails when the inspection is not registered.
 */
package org.jetbrains.plugins.ruby.cucumber.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.plugins.ruby.ruby.inspections.RubyInspectionVisitor;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RDoBlockCall;
import org.junit.jupiter.api.Test;

import static org.jetbrains.plugins.ruby.cucumber.CucumberRubyFakes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** A step definition's block takes one variable per capture group of its pattern (or one more). */
class CucumberStepDefinitionParameterVisitorTest {
  private static int problems(RDoBlockCall definition) {
    // The third argument marks the run as on the fly; no file is given.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // orElseThrow fails the test when no registered inspection names this class.
    LocalInspectionTool inspection = (LocalInspectionTool)registry.getInstance(registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> CucumberStepDefinitionParameterInspection.class.getName().equals(r.attributes.get("implementationClass"))).findFirst().orElseThrow());
    ((RubyInspectionVisitor)inspection.buildVisitor(holder, true)).visitRDoBlockCall(definition);
    return holder.getResults().size();
  }

  @Test
  void groupsAndBlockVariablesMustMatch() {
    // (?:basket|cart) does not capture, so the pattern has two groups.
    String twoGroups = "/^I have (\\d+) (.*) in my (?:basket|cart)$/";
    assertEquals(0, problems(doBlock(call("Given", regexp(twoGroups)), "count", "fruit")));
    assertEquals(0, problems(doBlock(call("Given", regexp(twoGroups)), "count", "fruit", "table")));
    assertEquals(1, problems(doBlock(call("Given", regexp(twoGroups)), "count")));
    // Four variables for two groups exceed the one extra allowed, and this yields one problem.
    assertEquals(1, problems(doBlock(call("Given", regexp(twoGroups)), "a", "b", "c", "d")));
    // A block with no bars is reported when the pattern has groups.
    assertEquals(1, problems(doBlock(call("Given", regexp(twoGroups)), (String[])null)));
    // No groups and no variables match.
    assertEquals(0, problems(doBlock(call("Given", regexp("/^done$/")), (String[])null)));
  }

  @Test
  void escapedParenthesesInterpolationAndOtherCallsAreNotCounted() {
    // Backslash-escaped parentheses are literal, so only (\d+) counts as a group.
    assertEquals(0, problems(doBlock(call("When", regexp("/^I pay \\(in cash\\) (\\d+)$/")), "amount")));
    // An interpolated pattern gives no problem, even though it has a group and the block has no
    // variables.
    assertEquals(0, problems(doBlock(call("When", regexp("/^#{prefix} (\\d+)$/")))));
    // puts is not a step keyword, so its block gives no problem.
    assertEquals(0, problems(doBlock(call("puts", regexp("/^(\\d+)$/")))));
  }
}
