/*
 * Checks the coverage extension for Ruby run configurations against a stub configuration with a
 * fixed SDK and the default project. The extension under test is an anonymous subclass that
 * accepts any non-null SDK, so no test depends on which Ruby is installed. One test stores
 * coverage patterns in the configuration's coverage settings, patches a command line, and reads
 * back the environment and first parameter group. The others check that non-coverage runs stay
 * untouched, the defaults given to templates, and that the extension is registered at the Ruby
 * run-configuration extension point.
 */
package org.jetbrains.plugins.ruby.coverage.run;

import com.intellij.coverage.CoverageRunnerData;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import org.jetbrains.plugins.ruby.coverage.RCovRunner;
import org.jetbrains.plugins.ruby.coverage.RubyCoverageEnabledConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RubyCoverageRunConfigurationExtensionTest {
  /**
   * One SDK instance handed out by every stub configuration, so isSupportedBySdk always sees a
   * non-null value in these tests.
   */
  private static final Sdk SDK = new ProjectJdkImpl("ruby-3.2");

  /** An SDK that supports coverage; no SimpleCov install is offered. */
  private static final RubyCoverageRunConfigurationExtension EXTENSION = new RubyCoverageRunConfigurationExtension() {
    @Override
    protected boolean isSupportedBySdk(Sdk sdk) {
      // Any non-null SDK counts as supported; a null SDK does not.
      return sdk != null;
    }

    @Override
    protected boolean canInstallGem() {
      return false;
    }
  };

  /**
   * Each call returns a new configuration object, so one test's settings on it are not seen by
   * another.
   */
  private static AbstractRubyRunConfiguration<Object> configuration() {
    return new AbstractRubyRunConfiguration<>() {
      @Override
      public Sdk getSdk() {
        return SDK;
      }

      @Override
      public Project getProject() {
        return ProjectManager.getInstance().getDefaultProject();
      }
    };
  }

  @Test
  void simpleCovGetsTheStarterAndOneExcludeVariablePerRegexp() throws ExecutionException {
    AbstractRubyRunConfiguration<Object> configuration = configuration();
    RubyCoverageEnabledConfiguration settings = RubyCoverageEnabledConfiguration.getFrom(configuration);
    // Four patterns: the first text holds two regexps, the third is an include, and the fourth is
    // disabled by the false second element of its pair.
    settings.setAllPatterns(List.of(new Pair<>(new RCovPattern("/vendor/,/spec/support{1,2}/", false), true),
                                    new Pair<>(new RCovPattern("/db/", false), true),
                                    new Pair<>(new RCovPattern("/app/", true), true),
                                    new Pair<>(new RCovPattern("/lib/", false), false)));
    GeneralCommandLine cmdLine = new GeneralCommandLine();
    cmdLine.addParameter("bin/rails");

    // The executor id "Coverage" is what makes this a coverage run; an empty CoverageRunnerData is
    // passed with it.
    EXTENSION.patchCommandLine(configuration, new CoverageRunnerData(), cmdLine, "Coverage");

    Map<String, String> env = cmdLine.getEnvironment();
    // the comma inside {1,2} is not a boundary; include and disabled patterns give no variable
    assertEquals("/vendor/", env.get("RUBYMINE_SIMPLECOV_EXCLUDE_0"));
    // Indices run on across patterns: the first text yields 0 and 1, and the next exclude gets 2.
    assertEquals("/spec/support{1,2}/", env.get("RUBYMINE_SIMPLECOV_EXCLUDE_1"));
    assertEquals("/db/", env.get("RUBYMINE_SIMPLECOV_EXCLUDE_2"));
    assertFalse(env.containsKey("RUBYMINE_SIMPLECOV_EXCLUDE_3"));
    // The starter lands in the first parameter group, as -r followed by the script path.
    List<String> starter = cmdLine.getParametersList().getParamsGroupAt(0).getParameters();
    assertEquals("-r", starter.get(0));
    // Backslashes are turned into slashes so the suffix check also holds for Windows paths; the
    // path itself is the failure message.
    assertTrue(starter.get(1).replace('\\', '/').endsWith("rb/simplecov_starter.rb"), starter.get(1));
  }

  @Test
  void onlyCoverageRunsArePatched() throws ExecutionException {
    GeneralCommandLine cmdLine = new GeneralCommandLine();
    EXTENSION.patchCommandLine(configuration(), null, cmdLine, "Run");
    // With executor id "Run", the command line gets neither environment entries nor parameter
    // groups, even though the runner data is null.
    assertTrue(cmdLine.getEnvironment().isEmpty());
    assertEquals(0, cmdLine.getParametersList().getParamsGroupsCount());
  }

  @Test
  void templatesTrackEverythingAndOnUnixExcludeRvm() {
    AbstractRubyRunConfiguration<Object> configuration = configuration();
    EXTENSION.extendTemplateConfiguration(configuration);
    RubyCoverageEnabledConfiguration settings = RubyCoverageEnabledConfiguration.getFrom(configuration);
    // Template defaults turn on test-folder tracking, branch coverage and forked coverage, and
    // pick the RCov runner.
    assertTrue(settings.isTrackTestFolders() && settings.isEnableBranchCoverage() && settings.isEnableForkedCoverage());
    assertInstanceOf(RCovRunner.class, settings.getCoverageRunner());
    // The single .rvm exclude is checked only on Unix; elsewhere the test makes no claim about
    // patterns.
    if (SystemInfo.isUnix) {
      assertEquals(1, settings.getAllPatterns().size());
      assertEquals("/.rvm/", settings.getAllPatterns().get(0).first.getRegexps());
      assertFalse(settings.getAllPatterns().get(0).first.isIncluded());
    }
  }

  @Test
  void theRubyRunConfigurationPointListsTheCoverageExtension() {
    // Looks the extension up by its point name instead of constructing it, so this fails if it is
    // not registered there.
    var extensions = com.intellij.openapi.extensions.ExtensionPointName
      .<org.jetbrains.plugins.ruby.ruby.run.configuration.RubyRunConfigurationExtension>create("org.jetbrains.plugins.ruby.runConfigurationExtension")
      .getExtensionList();
    assertTrue(extensions.stream().anyMatch(RubyCoverageRunConfigurationExtension.class::isInstance));
  }
}
