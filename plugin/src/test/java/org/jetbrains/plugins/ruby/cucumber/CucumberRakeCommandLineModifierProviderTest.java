/*
 * Checks the Cucumber provider registered for Rake run command lines. Given the test frameworks of
 * a run, it writes formatter settings into an environment map, and it leaves the map as it was
 * when Cucumber is not among them.
 */
package org.jetbrains.plugins.ruby.cucumber;

import org.jetbrains.plugins.ruby.tasks.rake.runConfigurations.RakeRunCommandLineModifierProvider;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Rake test runs: the Cucumber provider joined at the Ruby plug-in's point sets the IDE formatter in the environment. */
class CucumberRakeCommandLineModifierProviderTest {
  private static RakeRunCommandLineModifierProvider provider() {
    // Throws if no extension of this class is registered at the Rake point.
    return RakeRunCommandLineModifierProvider.EP_NAME.findExtensionOrFail(CucumberRakeCommandLineModifierProvider.class);
  }

  @Test
  void cucumberRunsGetTheFormatterOptionsAndTheFormatVariable() {
    Map<String, String> env = new HashMap<>();
    provider().processCommandLine(List.of(SupportedTestFramework.CUCUMBER), env);
    assertEquals("--expand --format Teamcity::Cucumber::Formatter", env.get("CUCUMBER_OPTS"));
    assertEquals("Teamcity::Cucumber::Formatter", env.get("CUCUMBER_FORMAT"));
  }

  @Test
  void otherRakeRunsAreLeftAlone() {
    Map<String, String> env = new HashMap<>(Map.of("CUCUMBER_OPTS", "--strict"));
    // An empty framework list leaves even an existing CUCUMBER_OPTS value untouched.
    provider().processCommandLine(List.of(), env);
    assertEquals(Map.of("CUCUMBER_OPTS", "--strict"), env);
  }
}
