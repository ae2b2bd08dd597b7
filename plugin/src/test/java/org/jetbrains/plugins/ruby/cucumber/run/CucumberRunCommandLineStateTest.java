/*
 * Checks how a Cucumber run configuration turns into runner arguments and environment.
 * runnerArguments fills a fresh parameter group through the static passRunnerOptions, passing the
 * formatter flag that isGUIRunnerEnabled computes for the same configuration, and returns the
 * group's parameters in order. With the IDE formatter on, the first test's list shows the order:
 * the mapped path, formatter options, name and tag filters, flags, then -r features. With a user
 * format option, only the path and that option appear.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.configurations.ParamsGroup;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams.TestType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The cucumber command line of a Cucumber run configuration: the location, the IDE formatter, filters and options. */
class CucumberRunCommandLineStateTest {
  private static CucumberRunConfiguration configuration() {
    CucumberRunConfiguration config = new CucumberRunConfiguration(ProjectManager.getInstance().getDefaultProject(), null);
    // Starts from template defaults, so each test changes only what it sets.
    BaseCucumberRunConfigurationUtil.initConfigurationTempateDefaultSettings(config);
    return config;
  }

  private static List<String> runnerArguments(CucumberRunConfiguration config, PathMappingSettings mappings) {
    ParamsGroup group = new ParamsGroup(CucumberRunCommandLineState.CUCUMBER_RUNNER_PARAMS_GROUP_ID);
    CucumberRunCommandLineState.passRunnerOptions(group, config, null, CucumberRunCommandLineState.isGUIRunnerEnabled(config), mappings);
    return group.getParameters();
  }

  @Test
  void aScenarioOfAFeatureFileRunsWithTheIdeFormatterAndItsFilters() {
    CucumberRunConfiguration config = configuration();
    config.setTestType(TestType.TEST_SCRIPT);
    config.setTestScriptPath("/work/shop/features/login.feature");
    // The spaces around the name are trimmed in the --name value.
    config.setFeatureElementNameFilter("  Log in  ");
    config.setTagsFilter("@wip");
    config.setBacktraceEnabled(true);
    PathMappingSettings mappings = new PathMappingSettings();
    // Maps the local root to a remote one, so the script path /work/shop/... is passed as
    // /srv/shop/....
    mappings.addMapping("/work/shop", "/srv/shop");

    assertEquals(List.of("/srv/shop/features/login.feature", "--format", "Teamcity::Cucumber::Formatter", "--expand",
                         "--name", "Log in", "--tags", "@wip", "--backtrace", "--verbose", "--color", "-r", "features"),
                 runnerArguments(config, mappings));
  }

  @Test
  void ownFormatOrDrbOptionsTurnTheIdeFormatterOff() {
    CucumberRunConfiguration config = configuration();
    config.setTestsFolderPath("/work/shop/features");
    config.setVerboseEnabled(false);
    // A user format option, -f pretty, turns the IDE formatter off; the options then follow the
    // folder, split at spaces.
    config.setRunnerOptions("-f pretty");
    assertFalse(CucumberRunCommandLineState.isGUIRunnerEnabled(config));
    // With empty mappings, the folder path is passed unchanged.
    assertEquals(List.of("/work/shop/features", "-f", "pretty"), runnerArguments(config, new PathMappingSettings()));

    // --drb turns the formatter off as well.
    config.setRunnerOptions("--drb");
    assertFalse(CucumberRunCommandLineState.isGUIRunnerEnabled(config));
  }

  @Test
  void aSingleTestMethodCannotBeRun() {
    CucumberRunConfiguration config = configuration();
    config.setTestType(TestType.TEST_METHOD);
    // TEST_METHOD is refused with UnsupportedOperationException while the arguments are built.
    assertThrows(UnsupportedOperationException.class, () -> runnerArguments(config, new PathMappingSettings()));
  }

  @Test
  void theFormatterVariableIsOnlyADefault() throws Exception {
    Map<String, String> env = new HashMap<>();
    // In an empty map, CUCUMBER_FORMAT is set to the IDE formatter.
    CucumberRunCommandLineState.configureTestFrameworkSupport(env, () -> "ruby", null, new PathMappingSettings());
    assertEquals("Teamcity::Cucumber::Formatter", env.get("CUCUMBER_FORMAT"));

    // A value already present is kept, so the IDE formatter does not override a user's
    // CUCUMBER_FORMAT.
    env.put("CUCUMBER_FORMAT", "progress");
    CucumberRunCommandLineState.configureTestFrameworkSupport(env, () -> "ruby", null, new PathMappingSettings());
    assertEquals("progress", env.get("CUCUMBER_FORMAT"));
  }
}
