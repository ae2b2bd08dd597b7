/*
 * Builds the process command line that runs Cucumber features for a Ruby run configuration.
 * createRunCommandLine starts from the default Ruby command line. It may prepend an
 * external-encoding flag and maps local paths to their remote form. When the IDE test console is
 * used, it sets CUCUMBER_FORMAT, and it can put a Zeus or Spring executable ahead of the runner.
 * The runner script then gets its own parameter group, filled with the gem version and with the
 * targets and switches from passRunnerOptions. The IDE console and its formatter are used only
 * while the user's runner options contain none of --format, -f or --drb.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.ParamsGroup;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.rails.preload.spring.SpringUtil;
import org.jetbrains.plugins.ruby.rails.preload.zeus.ZeusUtil;
import org.jetbrains.plugins.ruby.ruby.run.RubyProcessHandler;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;
import org.jetbrains.plugins.ruby.tasks.rake.runConfigurations.RakeRunConfigurationUtil;
import org.jetbrains.plugins.ruby.testing.SupportedTestFramework;
import org.jetbrains.plugins.ruby.testing.testunit.runConfigurations.RAbstractTestsCommandLineState;

public class CucumberRunCommandLineState extends RAbstractTestsCommandLineState {

  @NonNls public static final String CUCUMBER_FRAMEWORK_PROPERTY = "Cucumber";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_NAME_FILTER_KEY = "--name";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_TAGS_FILTER_KEY = "--tags";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_EXPAND_KEY = "--expand";
  @NonNls public static final String CUCUMBER_FULL_BACKTRACE_KEY = "--backtrace";
  @NonNls public static final String CUCUMBER_VERBOSE_KEY = "--verbose";
  @NonNls public static final String CUCUMBER_DRB_KEY = "--drb";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_FORMAT_KEY = "--format";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_FORMAT_SHORT_KEY = "-f";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_FORMAT_CLASS = "Teamcity::Cucumber::Formatter";
  @NonNls public static final String CUCUMBER_RUNNER_OPTIONS_CUCUMBER_FORMAT = "CUCUMBER_FORMAT";
  @NonNls public static final String CUCUMBER_RUNNER_PARAMS_GROUP_ID = "ruby.tests.cucumber.runner";

  @NonNls private static final String EXTERNAL_ENCODING_PARAM = "-E";
  /**
   * Matches any parameter that starts with -E, so a value such as "-EUTF-8" counts as an encoding
   * the user already gave; null entries never match.
   */
  private static final Predicate<String> IS_EXTERNAL_ENCODING_PARAM = new Predicate<String>() {
     @Override
     public boolean apply(String input) {
       return input != null && input.startsWith(EXTERNAL_ENCODING_PARAM);
     }
   };

  public CucumberRunCommandLineState(CucumberRunConfiguration configuration, ExecutionEnvironment env) {
    super(configuration, env);
  }

  @Override
  public CucumberRunConfiguration getConfig() {
    return (CucumberRunConfiguration) super.getConfig();
  }

  /**
   * Order matters here: the encoding flag goes in before anything else is added, the path mappings
   * are built before any path is converted, and a preloader executable is added to the command
   * line before the runner group is created.
   */
  @Override
  protected RubyCommandLineData createRunCommandLine() throws ExecutionException {
    final CucumberRunConfiguration config = getConfig();
    final String runnerId = getRunnerId();
    final RubyCommandLineData data = createDefaultCommandLine(config, runnerId);
    final GeneralCommandLine commandLine = data.getUserData(RubyCommandLineData.COMMAND_LINE_KEY);
    assert commandLine != null;
    final Map<String, String> envMap = commandLine.getEnvironment();

    final Sdk sdk = config.getSdk();
    assert sdk != null;
    final Module module = config.getModule();

    specifyExternalEncodingIfNeeded(commandLine, sdk);

    final PathMappingSettings mappingSettings =
      RubySdkUtil.getRubySdkAdditionalData(sdk).getRunner(module).addDefaultMappings(config.getMappingSettings());

    // Specify CUCUMBER_FORMAT environment variable
    if (isGUIRunnerEnabled()) {
      configureTestFrameworkSupport(envMap, sdk, module, mappingSettings);
    }

    // The caller asserts a non-null path, so a configuration whose runner path cannot be resolved
    // fails here rather than producing a command with no script.
    String cucumberRunnerScriptPath = determineRSpecRunnerScriptPath(module);
    assert cucumberRunnerScriptPath != null;
    cucumberRunnerScriptPath = mappingSettings.convertToRemote(cucumberRunnerScriptPath);

    // The preload server is a single value, so at most one of the Zeus and Spring branches can
    // apply; if its executable is not found, the resolved runner script is kept.
    if (config.getPreloadServer() == PreLoadUtil.PreLoadServer.Zeus && preLoaderAllowed()) {
      String zeusExecutable = ZeusUtil.getZeusExecutable(module, sdk);

      if (zeusExecutable != null) {
        commandLine.addParameter(mappingSettings.convertToRemote(zeusExecutable));
        // Using cucumber runner as an argument for zeus executable
        cucumberRunnerScriptPath = "cucumber";
      }
    }

    if (config.getPreloadServer() == PreLoadUtil.PreLoadServer.Spring && preLoaderAllowed()) {
      String springExecutable = SpringUtil.getSpringExecutable(module, sdk);

      if (springExecutable != null) {
        commandLine.addParameter(mappingSettings.convertToRemote(springExecutable));
        // Using cucumber runner as an argument for spring executable
        cucumberRunnerScriptPath = "cucumber";
      }
    }

    final ParamsGroup runnerParamsGroup =
      addExecutionScriptGroup(CUCUMBER_RUNNER_PARAMS_GROUP_ID, data, commandLine, cucumberRunnerScriptPath);

    final String runnerVersion = config.getRunnerGemVersion();
    // A null or empty version adds nothing, letting the default gem version be used.
    if (!StringUtil.isEmpty(runnerVersion)) {
      runnerParamsGroup.addParameter(asGemVersionCmdlineArgument(runnerVersion));
    }

    passRunnerOptions(runnerParamsGroup, config, runnerId, isGUIRunnerEnabled(), mappingSettings);

    return data;
  }

  /**
   * Only MRI interpreters other than 1.8 get the flag, and only when no -E parameter is present;
   * prepend puts it ahead of every existing interpreter parameter.
   */
  private static void specifyExternalEncodingIfNeeded(@NotNull final GeneralCommandLine commandLine,
                                                      @NotNull final Sdk sdk) {
    if (RubySdkUtil.isMRISdk(sdk) && !RubySdkUtil.isRuby18(sdk)) {
      final ParametersList parameters = commandLine.getParametersList();
      if (!Iterables.any(parameters.getList(), IS_EXTERNAL_ENCODING_PARAM)) {
        // Pass the output encoding to ruby as its external encoding
        parameters.prepend("-E" + RubyProcessHandler.getOutputEncoding().name());
      }
    }
  }

  /**
   * Arguments are appended in a fixed order: target path, formatter, name filter, tags, --drb,
   * backtrace, verbose, and finally the user's raw options, which therefore come last on the
   * command line.
   */
  public static void passRunnerOptions(@NotNull final ParamsGroup runnerParamsGroup,
                                        @NotNull final CucumberRunConfigurationParams config,
                                        @Nullable final String runnerId,
                                        final boolean guiRunnerEnabled,
                                        @NotNull final PathMappingSettings mappingSettings) {

    // Set files to run locations
    switch (config.getTestType()) {
      case ALL_IN_FOLDER:
        runnerParamsGroup.addParameter(mappingSettings.convertToRemote(config.getTestsFolderPath()));
        break;
      case TEST_SCRIPT:
        runnerParamsGroup.addParameter(mappingSettings.convertToRemote(config.getTestScriptPath()));
        break;
      // A single-method target cannot be expressed as a Cucumber argument here, so it fails
      // outright; any other test type adds no target path.
      case TEST_METHOD:
        throw new UnsupportedOperationException("Not implemented");
    }

    // Uses the TeamCity formatter class with --expand so that scenario outline rows reach the test
    // console as separate results.
    if (guiRunnerEnabled) {
      runnerParamsGroup.addParameter(CUCUMBER_RUNNER_OPTIONS_FORMAT_KEY);
      runnerParamsGroup.addParameter(CUCUMBER_RUNNER_OPTIONS_FORMAT_CLASS);
      runnerParamsGroup.addParameter(CUCUMBER_RUNNER_OPTIONS_EXPAND_KEY);
    }

    addElementNameFilterOptions(config, runnerParamsGroup);

    final String tagsNameFilter = config.getTagsFilters();
    if (!StringUtil.isEmpty(tagsNameFilter)) {
      runnerParamsGroup.addParameter(CUCUMBER_RUNNER_OPTIONS_TAGS_FILTER_KEY);
      runnerParamsGroup.addParameter(tagsNameFilter);
    }

    // --drb is passed only when DRb is the chosen server and the runner permits preloaders.
    if (config.getPreloadServer() == PreLoadUtil.PreLoadServer.DRb && preLoaderAllowed(runnerId)) {
      runnerParamsGroup.addParameter(CUCUMBER_DRB_KEY);
    }

    // Runs whenever the runner does not permit preloaders, whatever server is selected; the
    // selected server is passed along for the message.
    if (!preLoaderAllowed(runnerId)) {
      PreLoadUtil.showDebuggingInfo(config.getProject(), config.getPreloadServer());
    }

    if (config.isBacktraceEnabled()) {
      runnerParamsGroup.addParameter(CUCUMBER_FULL_BACKTRACE_KEY);
    }

    if (config.isVerboseEnabled()) {
      runnerParamsGroup.addParameter(CUCUMBER_VERBOSE_KEY);
    }

    final String specArgs = config.getRunnerOptions();
    addParams(runnerParamsGroup, specArgs);
  }

  /**
   * Shared with other callers as a public static method; the test framework environment is set up
   * first, then CUCUMBER_FORMAT is added only if still absent, so a value such as "pretty" already
   * in the map is left as it is.
   */
  public static void configureTestFrameworkSupport(@NotNull final Map<String, String> envMap,
                                                   @NotNull final Sdk sdk,
                                                   @Nullable final Module module,
                                                   @NotNull final PathMappingSettings mappingSettings) throws ExecutionException {
    RakeRunConfigurationUtil.configureTestFrameworksSupport(
        envMap,
        sdk,
        module,
        Collections.singletonList(SupportedTestFramework.CUCUMBER),
        mappingSettings);
    if (!envMap.containsKey(CUCUMBER_RUNNER_OPTIONS_CUCUMBER_FORMAT)) {
      envMap.put(CUCUMBER_RUNNER_OPTIONS_CUCUMBER_FORMAT, CUCUMBER_RUNNER_OPTIONS_FORMAT_CLASS);
    }
  }

  /**
   * The console is attached only when the TeamCity formatter was requested, since otherwise no
   * structured test events would be produced.
   */
  @Override
  protected boolean shouldAttachTestRunnerConsole() {
    return isGUIRunnerEnabled();
  }

  @Override
  @NotNull
  protected String getFrameworkName() {
    return CUCUMBER_FRAMEWORK_PROPERTY;
  }

  private boolean isGUIRunnerEnabled() {
    final CucumberRunConfiguration config = getConfig();
    return isGUIRunnerEnabled(config);
  }

  /**
   * For example, options "-f pretty" contain the short format key, so this returns false, no
   * formatter is added and no test console is attached; the same holds for any options containing
   * --drb.
   */
  public static boolean isGUIRunnerEnabled(@NotNull final CucumberRunConfiguration config) {
    final String options = config.getRunnerOptions();
    return !containsOptionKey(options, CUCUMBER_RUNNER_OPTIONS_FORMAT_KEY)
           && !containsOptionKey(options, CUCUMBER_RUNNER_OPTIONS_FORMAT_SHORT_KEY)
           && !containsOptionKey(options, CUCUMBER_DRB_KEY);
  }

  private static void addElementNameFilterOptions(final CucumberRunConfigurationParams config,
                                                  final ParamsGroup group) {
    final String elementNameFilter = config.getFeatureElementNameFilter();

    // Blank filters are skipped; a value such as "  Login  " is passed as --name Login.
    if (!StringUtil.isEmptyOrSpaces(elementNameFilter)) {
      group.addParameter(CUCUMBER_RUNNER_OPTIONS_NAME_FILTER_KEY);
      group.addParameter(elementNameFilter.trim());
    }
  }

  /**
   * Returns the custom runner path when the configuration asks for one, otherwise the preferred
   * Cucumber executable for the module and alternative SDK; the result is a local path that the
   * caller converts to its remote form.
   */
  @Nullable
  private String determineRSpecRunnerScriptPath(final Module module) {
    final CucumberRunConfiguration config = getConfig();
    final String cucumberScriptPath;

    if (config.shouldUseCustomCucumberRunner()) {
      cucumberScriptPath = config.getCustomCucumberRunnerPath();
    } else {
      cucumberScriptPath = CucumberUtil.determinePreferredCucumberExecutablePath(
          module,
          config.getAlternativeSdk());
    }

    return cucumberScriptPath;
  }
}
