/*
 * Checks the CucumberUtil helpers directly: the init-generator argument string, the minimum gem
 * version, recognising a step-definition file from its path, and recognising a Ruby call as a step
 * definition and reading its name. Files are chains of fake VirtualFile objects built from a path,
 * and calls come from CucumberRubyFakes.
 */
package org.jetbrains.plugins.ruby.cucumber;

import com.intellij.testFramework.LightVirtualFile;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.jetbrains.plugins.ruby.cucumber.CucumberRubyFakes.*;
import static org.junit.jupiter.api.Assertions.*;

/** Cucumber helpers: generator options, supported versions, step-definition files and calls. */
class CucumberUtilTest {
  /**
   * Builds one VirtualFile per path segment, each linked to the one before as its parent, and
   * returns the last. For a/b.rb the result is b.rb, with path /a/b.rb and parent a.
   */
  private static VirtualFile path(String path) {
    VirtualFile file = null;
    for (String name : path.split("/")) {
      VirtualFile parent = file;
      file = new VirtualFile() {
        @Override
        public @NotNull String getName() {
          return name;
        }

        @Override
        public @NotNull String getPath() {
          return (parent == null ? "" : parent.getPath()) + "/" + name;
        }

        @Override
        public VirtualFile getParent() {
          return parent;
        }
      };
    }
    return file;
  }

  @Test
  void theInitGeneratorGetsTheChosenFrameworks() {
    // The three flags choose rspec or testunit, add spork, and choose capybara or webrat, in that
    // order.
    assertEquals("--rspec --spork --webrat", CucumberUtil.getArguments(true, true, false));
    assertEquals("--testunit --capybara", CucumberUtil.getArguments(false, false, true));
  }

  @Test
  void gemsFromZeroThreeSevenOnAreSupported() {
    // Version parts compare as numbers: 0.10.2 passes even though, as text, it sorts below 0.3.7.
    assertFalse(CucumberUtil.checkIfVersionIsSupported("0.3.6"));
    assertTrue(CucumberUtil.checkIfVersionIsSupported("0.3.7"));
    assertTrue(CucumberUtil.checkIfVersionIsSupported("0.10.2"));
    assertTrue(CucumberUtil.checkIfVersionIsSupported("1.3.20"));
  }

  @Test
  void stepDefinitionFilesAreRubyFilesUnderAStepDefinitionsFolder() {
    assertTrue(CucumberUtil.isStepDefinitionLikeFile(path("app/features/step_definitions/web/login_steps.rb")));
    assertFalse(CucumberUtil.isStepDefinitionLikeFile(path("app/features/support/env.rb")));
    assertFalse(CucumberUtil.isStepDefinitionLikeFile(path("app/features/step_definitions/notes.txt")));
    // A bare in-memory file with only a name is rejected, even with a Ruby extension.
    assertFalse(CucumberUtil.isStepDefinitionLikeFile(new LightVirtualFile("login_steps.rb")));
    assertFalse(CucumberUtil.isStepDefinitionLikeFile(null));
  }

  @Test
  void aStepCallIsACallOfACucumberKeyword() {
    assertTrue(CucumberUtil.isCucumberStepDefinition(call("Given", regexp("/^done$/"))));
    // A do block around a step call counts too, and a non-English keyword is accepted like Given.
    assertTrue(CucumberUtil.isCucumberStepDefinition(doBlock(call("Angenommen", regexp("/^x$/")))));
    assertFalse(CucumberUtil.isCucumberStepDefinition(call("puts", regexp("/^done$/"))));
    assertFalse(CucumberUtil.isCucumberStepDefinition(null));

    // The step name is the regexp literal's content: the slashes are stripped and the escapes are
    // left as written.
    assertEquals("^I have (\\d+) cukes$", CucumberUtil.getStepNameFromStepCall(regexp("/^I have (\\d+) cukes$/")));
    assertEquals("^done$", CucumberUtil.getCucumberStepDefinitionName(call("Then", regexp("/^done$/"))));
    // puts is not a step keyword, so no name is returned.
    assertNull(CucumberUtil.getCucumberStepDefinitionName(call("puts", regexp("/^done$/"))));
  }
}
