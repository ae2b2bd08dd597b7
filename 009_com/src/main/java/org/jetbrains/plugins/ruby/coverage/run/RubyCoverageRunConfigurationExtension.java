/*
 * Adds code coverage to Ruby run configurations. When the coverage runner launches a
 * configuration, patchCommandLine rewrites the command line and environment. It uses SimpleCov
 * when that gem is found. It uses rcov when rcov support is on and the SDK is Ruby 1.8. Otherwise
 * it may offer to install SimpleCov and then uses SimpleCov anyway. For SimpleCov, a starter
 * script is loaded with -r and settings and messages go through environment variables; for rcov,
 * the target script is wrapped in the rcov executable. Saving the settings, attaching to the
 * process and the editor title are handed to CoverageHelper and CoverageEngine. The remaining
 * methods set defaults for template configurations and send setting changes and per-type counts to
 * the statistics collectors.
 */
package org.jetbrains.plugins.ruby.coverage.run;

import com.intellij.coverage.CoverageEngine;
import com.intellij.coverage.CoverageHelper;
import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageRunnerData;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.ParamsGroup;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.events.EventId3;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.coverage.RCovBundle;
import org.jetbrains.plugins.ruby.coverage.RCovRunner;
import org.jetbrains.plugins.ruby.coverage.RubyCoverageEnabledConfiguration;
import org.jetbrains.plugins.ruby.coverage.RubyCoverageUtil;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemInstallUtil;
import org.jetbrains.plugins.ruby.gem.RubyGemExecutionContext;
import org.jetbrains.plugins.ruby.gem.ui.GemUiUtil;
import org.jetbrains.plugins.ruby.gem.util.GemSearchUtil;
import org.jetbrains.plugins.ruby.rails.preload.spring.SpringUtil;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.ruby.ruby.RubyUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyRunConfigurationExtension;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RunConfigurationUtil;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkConfigurator;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkTransfer;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;
import org.jetbrains.plugins.ruby.ruby.sdk.jruby.JRubySdkUtil;
import org.jetbrains.plugins.ruby.ruby.ui.RubySdkRenderer;
import org.jetbrains.plugins.ruby.statistic.RubyRunConfigurationSettingChangesCollector;
import org.jetbrains.plugins.ruby.statistic.RubyRunConfigurationSettingProjectCollector;
import org.jetbrains.plugins.ruby.tasks.rake.runConfigurations.RakeRunConfiguration;
import org.jetbrains.plugins.ruby.testing.rspec.run.RSpecRunConfiguration;
import org.jetbrains.plugins.ruby.utils.OSUtil;
import org.jetbrains.plugins.ruby.utils.RubyUIUtil;

/**
 * One extension instance serves every Ruby run configuration it applies to, and it keeps no state
 * of its own between calls. Coverage settings live in the RubyCoverageEnabledConfiguration
 * attached to each configuration, and the rewritten command line lives in the GeneralCommandLine
 * passed in.
 */
public class RubyCoverageRunConfigurationExtension extends RubyRunConfigurationExtension
{
    private static final Logger LOG = Logger.getInstance(RubyCoverageRunConfigurationExtension.class);
    /**
     * Returned by getSerializationId.
     */
    private static final String ID = "RubyCoverageRunConfigurationExtension";
    public static final String RCOV_GEM_NAME = "rcov";
    private static final String RCOV_GEM_EXECUTABLE_SCRIPT = "rcov";
    /**
     * Added to every rcov run in patchCmdlineForRCov, so rcov writes only the saved data file
     * named after --save.
     */
    private static final String RCOV_OPTION_SUPPRESS_HTML_REPORT = "--no-html";
    /**
     * Added only when the coverage settings ask to ignore the native runtime (shouldIgnoreRCovrt).
     */
    private static final String RCOV_OPTION_NO_RCOV_NATIVE_RUNTIME = "--no-rcovrt";

    private static final String RCOV_OPTION_SAVE = "--save";
    /**
     * Rake runs do not wrap the script, so the rcov options go into both this variable and
     * RCOV_OPTS, each appended with a space so existing values are kept.
     */
    private static final String RCOVOPTS_ENV_VARIABLE = "RCOVOPTS";
    private static final String RCOV_OPTS_ENV_VARIABLE = "RCOV_OPTS";
    /**
     * Used only for RSpec "all in folder" runs: this variable holds the rcov executable, and the
     * RCOV_ARGS prefix plus an index (0, 1, ...) holds each runner argument.
     */
    private static final String RCOV_ENV_VARIABLE = "INTELLIJ_IDEA_RCOV";
    private static final String RCOV_ARGS_ENV_VARIABLE = "INTELLIJ_IDEA_RCOV_ARG";

    /**
     * These three variables carry localized message text to the SimpleCov starter script, which
     * runs in the Ruby process and has no access to the bundle.
     */
    private static final String SIMPLECOV_WRONG_CONFIG_MESSAGE_ENV = "SIMPLECOV_WRONG_CONFIG_MESSAGE";
    private static final String UNSUPPORTED_BRANCH_COVERAGE_WARNING_ENV = "UNSUPPORTED_BRANCH_COVERAGE_WARNING";
    private static final String UNSUPPORTED_FORKED_COVERAGE_WARNING_ENV = "UNSUPPORTED_FORKED_COVERAGE_WARNING";

    /**
     * Each of these keys is set to "true" only when the setting is on and the SimpleCov version
     * found is new enough; otherwise it is left unset.
     */
    private static final String SIMPLECOV_ENABLE_BRANCH_COVERAGE_KEY = "ENABLE_BRANCH_COVERAGE";
    private static final String SIMPLECOV_ENABLE_FORKED_COVERAGE_KEY = "ENABLE_FORKED_COVERAGE";

    public static final String SIMPLECOV_GEM_NAME = "simplecov";
    /**
     * Tells the SimpleCov starter where to write results. The same value is also stored on the
     * configuration under SIMPLECOV_COVERAGE_PATH_KEY.
     */
    private static final String SIMPLECOV_COVERAGE_PATH_ENV_VARIABLE = "RUBYMINE_SIMPLECOV_COVERAGE_PATH";

    static final Key<String> SIMPLECOV_COVERAGE_PATH_KEY = Key.create(SIMPLECOV_COVERAGE_PATH_ENV_VARIABLE);

    /**
     * Passed to processPattern before any user pattern in addPatterns, and without any enabled
     * check, so rcov always receives these paths in its pattern arguments.
     */
    private static final RCovPattern[] PREDEFINED_PATTERNS = {new RCovPattern("/rb/testing/patch/", false),
                                                              new RCovPattern("/rb/testing/runner/", false)};
    /**
     * Put into RUBYOPT by addRcovStarter, so the starter is loaded in every Ruby process that
     * reads that variable.
     */
    private static final String RCOV_STARTER = "-rcov_starter";
    /**
     * Resolved to a full path with RubyUtil.getScriptFullPath and passed with "-r" ahead of the
     * user's script.
     */
    private static final String RSIMPLECOV_STARTER = "rb/simplecov_starter.rb";
    /**
     * Used as the id of the params group inserted at index 0, both for the rcov wrapper and for
     * the SimpleCov starter.
     */
    private static final String RUBY_COVERAGE_PARAMS_GROUP_ID = "ruby.rcov";

    @Override
    @NotNull
    public String getSerializationId()
    {
        return ID;
    }

    /**
     * Hands the process to CoverageHelper, which handles coverage data once the run ends.
     */
    @Override
    public void attachToProcess(@NotNull final AbstractRubyRunConfiguration configuration, @NotNull final ProcessHandler handler, RunnerSettings runnerSettings)
    {
        CoverageHelper.attachToProcess(configuration, handler, runnerSettings);
    }


    /**
     * Coverage settings are read from and written to the configuration's XML element by
     * CoverageHelper, so both directions must stay symmetric.
     */
    @Override
    protected void readExternal(@NotNull final AbstractRubyRunConfiguration runConfiguration, @NotNull final Element element) throws InvalidDataException
    {
        CoverageHelper.doReadExternal(runConfiguration, element);
    }

    @Override
    protected void writeExternal(@NotNull final AbstractRubyRunConfiguration runConfiguration, @NotNull final Element element)
    {
        CoverageHelper.doWriteExternal(runConfiguration, element);
    }

    /**
     * A new editor is built on each call and tied only to the configuration's project.
     */
    @Override
    protected <T extends AbstractRubyRunConfiguration<?>> SettingsEditor<T> createEditor(@NotNull T configuration)
    {
        return new RubyCoverageSettingsEditor<T>(configuration.getProject());
    }

    @Override
    protected String getEditorTitle()
    {
        return CoverageEngine.getEditorTitle();
    }

    /**
     * Scratch configurations never get coverage. Otherwise the answer depends only on whether the
     * SDK's configurator supports generic coverage running.
     */
    @Override
    public boolean isApplicableFor(@NotNull final AbstractRubyRunConfiguration configuration)
    {
        if (AbstractRubyRunConfiguration.isScratchRunConfiguration(configuration)) {
            return false;
        }
        return isSupportedBySdk(configuration.getSdk());
    }

    /**
     * A null runnerSettings counts as enabled, so checks made without a runner still pass. Runner
     * data that is not CoverageRunnerData (for example, from a plain run or debug) disables the
     * extension.
     */
    @Override
    public boolean isEnabledFor(@NotNull final AbstractRubyRunConfiguration applicableConfiguration, @Nullable final RunnerSettings runnerSettings)
    {
        return (runnerSettings == null || runnerSettings instanceof CoverageRunnerData) && isApplicableFor(applicableConfiguration);
    }

    /**
     * Returns false when RubySdkConfigurator.from finds no configurator for the SDK.
     */
    protected boolean isSupportedBySdk(@Nullable final Sdk sdk)
    {
        final RubySdkConfigurator<RubySdkAdditionalData> sdkConfigurator = RubySdkConfigurator.from(sdk);
        return sdkConfigurator != null && sdkConfigurator.supportsGenericCoverageRunning();
    }

    /**
     * Steps run in this order: the guards, JRuby options, disabling Spring, choosing the coverage
     * tool, and then creating the suite listener service. Any ExecutionException thrown while
     * installing or while finding rcov stops the launch.
     */
    @Override
    protected void patchCommandLine(@NotNull final AbstractRubyRunConfiguration configuration, @Nullable final RunnerSettings runnerSettings,
                                    @NotNull final GeneralCommandLine cmdLine, @NotNull final String runnerId)
            throws ExecutionException
    {
        // Only the coverage runner passes CoverageRunnerData; normal run and debug leave the
        // command line untouched.
        if (!(runnerSettings instanceof CoverageRunnerData)) {
            return;
        }
        if (!isApplicableFor(configuration)) {
            return;
        }
        final RubyCoverageEnabledConfiguration covConfig = RubyCoverageEnabledConfiguration.getFrom(configuration);
        LOG.assertTrue(covConfig != null);

        final Module module = configuration.getModule();
        // The module may be null only when an alternative SDK is used. In that case the gem
        // lookups below run with a null module.
        if (!configuration.shouldUseAlternativeSdk()) {
            LOG.assertTrue(module != null);
        }

        final Map<String, String> env = cmdLine.getEnvironment();

        // For JRuby, pass --debug via JRUBY_OPTS (newer than 1.7) or RUBYOPT
        final Sdk sdk = configuration.getSdk();
        assert sdk != null : "Sdk must not be null here";

        if (JRubySdkUtil.isJRubySDK(sdk)) {
            // The option is appended with a space separator, so any JRUBY_OPTS or RUBYOPT value
            // the user already set is kept.
            OSUtil.appendToEnvVariable(JRubySdkUtil.isJRubyGreaterThan17(sdk) ? "JRUBY_OPTS" : "RUBYOPT", "--debug", env, " ");
        }

        SpringUtil.disableSpring(env); // disable Spring preloader
        final Project project = configuration.getProject();
        // SimpleCov wins whenever it is present, even on Ruby 1.8. rcov is chosen only when
        // SimpleCov is missing, rcov support is on and the SDK is 1.8. Otherwise, if the user
        // declines or the installation fails, tryInstallSimpleCov throws and the SimpleCov patch
        // below never runs.
        if (RubyCoverageUtil.isSimplecovGemPresent(configuration, module, sdk)) {
            patchCmdlineForSimpleCov(sdk, project, module, covConfig, cmdLine);
        }
        else if (RubyCoverageUtil.isRcovSupported() && RubySdkUtil.isRuby18(sdk))
        {
            patchCmdlineForRCov(configuration, cmdLine, covConfig, sdk);
        }
        else
        {
            // When a subclass disables installation, the SimpleCov patch is applied even though
            // the gem was not found.
            if (canInstallGem())
            {
                tryInstallSimpleCov(module, sdk);
            }

            patchCmdlineForSimpleCov(sdk, project, module, covConfig, cmdLine);
        }
        project.getService(RubyCoverageSuiteListener.class); // force instantiate suite listener
    }

    /**
     * A hook for subclasses. The default always allows the install prompt in patchCommandLine.
     */
    protected boolean canInstallGem()
    {
        return true;
    }

    /**
     * Asks the user on the EDT. Any answer other than YES ends the launch with an
     * ExecutionException naming the SDK. Install failures are collected into the errors map; if
     * they produce any error text, the text is logged as a warning and the launch fails with a
     * generic install error.
     */
    public static void tryInstallSimpleCov(@Nullable final Module module, @NotNull final Sdk sdk) throws ExecutionException
    {
        final int installDialogResult = RubyUIUtil.showYesNoDialogFromEDT(RModuleUtil.getInstance().getProject(module), RCovBundle.message("rcov.install.simplecov.gem"),
                                                                          RCovBundle.message("rcov.alert.title"), Messages.getQuestionIcon());
        if (installDialogResult != Messages.YES)
        {
            throw new ExecutionException(RCovBundle.message("rcov.error.cannot.find.simplecov.gem", RubySdkRenderer.getSdkText(sdk)));
        }
        final Map<GemDependency, String> errors = new HashMap<GemDependency, String>();
        GemInstallUtil.installGemsRequirements(sdk, module,
                                               GemDependency.anyAsList(SIMPLECOV_GEM_NAME),
                                               true,
                                               false,
                                               false,
                                               false,
                                               true,
                                               null,
                                               errors);
        // The extra gem lookup runs only when debug logging is on, so normal runs do not pay for
        // it.
        if (LOG.isDebugEnabled()) {
            LOG.debug("SimpleCov search result: ", GemSearchUtil.findGem(null, sdk, SIMPLECOV_GEM_NAME));
        }
        final String errorsText = GemUiUtil.buildInstallErrorsText(errors);
        if (errorsText != null)
        {
            LOG.warn(errorsText);
            throw new ExecutionException(RCovBundle.message("rcov.install.error"));
        }
    }

    /**
     * Wraps the launch in rcov. For example, the script group [spec.rb, a, b] becomes: rcov,
     * --save <data path>, --no-html, then optionally --no-rcovrt, then -x/-i patterns, then
     * spec.rb, --, a, b. RSpec folder runs and Rake runs instead keep the original group and pass
     * the rcov options through the environment.
     */
    private void patchCmdlineForRCov(AbstractRubyRunConfiguration configuration, GeneralCommandLine cmdLine, RubyCoverageEnabledConfiguration covConfig, Sdk sdk)
            throws ExecutionException
    {
        LOG.assertTrue(RubyCoverageUtil.isRcovSupported(), "Rcov usage is not enabled!");
        final String rCovExecutableScript = getRCovExecutableScript(configuration);
        // Null means no rcov executable was found for the SDK (and module), so the run cannot go
        // on without SimpleCov either.
        if (rCovExecutableScript == null)
        {
            final String msg = RCovBundle.message("rcov.error.cannot.find.rcov.nor.simplecov.gem", RubySdkRenderer.getSdkText(sdk));
            throw new ExecutionException(msg);
        }
        final ParametersList paramList = cmdLine.getParametersList();
        final int paramsGroupsCount = paramList.getParamsGroupsCount();
        // Assumes that the configuration put exactly one group on the command line, holding the
        // script and its arguments. Index 0 is then read as that group.
        LOG.assertTrue(paramsGroupsCount == 1, "Ruby Coverage extension expect only one params group. But found " + paramsGroupsCount);
        final ParamsGroup scriptGroup = paramList.getParamsGroupAt(0);
        final ParametersList scriptParamsList = scriptGroup.getParametersList();

        final List<String> scriptParameters = scriptParamsList.getParameters();

        LOG.assertTrue(scriptParameters.size() > 0, "At least runner/main script expected");
        // The original group is removed here but kept in scriptGroup. The RSpec and Rake branches
        // put it back, and the default branch copies its contents into the rcov group.
        paramList.removeParamsGroup(0);
        // executable, data file info, patterns, target script path
        final ParamsGroup rcovGroup = paramList.addParamsGroupAt(0, RUBY_COVERAGE_PARAMS_GROUP_ID);
        final ParametersList rcovParamsList = rcovGroup.getParametersList();
        rcovGroup.addParameter(rCovExecutableScript);
        final ParamsGroup rcovRunnerParamsGroup = rcovParamsList.addParamsGroup("ruby.rcov.runner.params");
        addDataFileInfo(rcovRunnerParamsGroup, covConfig);
        rcovRunnerParamsGroup.addParameter(RCOV_OPTION_SUPPRESS_HTML_REPORT);
        if (covConfig.shouldIgnoreRCovrt()) {
            rcovRunnerParamsGroup.addParameter(RCOV_OPTION_NO_RCOV_NATIVE_RUNTIME);
        }
        addPatterns(rcovRunnerParamsGroup, covConfig);

        final Map<String, String> env = cmdLine.getEnvironment();
        // RUBYLIB and RUBYOPT are set in every rcov case, including the RSpec and Rake branches
        // that return early.
        addRcovStarter(env, sdk, configuration.getModule());

        // For RSpec "all in folder" runs, the rcov wrapper group is thrown away. Each runner
        // argument goes into a numbered variable: for [--save, /out/cov, --no-html] the values are
        // ARG0=--save, ARG1=/out/cov, ARG2=--no-html. The script group is restored at index 0.
        if (configuration instanceof RSpecRunConfiguration && ((RSpecRunConfiguration)configuration).getTestType() == AbstractRubyTestsRunConfigurationParams.TestType.ALL_IN_FOLDER)
        {
            final List<String> params = rcovRunnerParamsGroup.getParameters();
            env.put(RCOV_ENV_VARIABLE, rCovExecutableScript);
            for (int i = 0; i < params.size(); i++)
            {
                final String param = params.get(i);
                env.put(RCOV_ARGS_ENV_VARIABLE + i, param);
            }

            paramList.removeParamsGroup(0);
            paramList.addParamsGroupAt(0, scriptGroup);
            return;
        }

        // Rake runs get the runner options as one space-joined string in both option variables,
        // and the original script group is restored.
        if (configuration instanceof RakeRunConfiguration)
        {
            final String rcovOptions = rcovRunnerParamsGroup.getParametersList().getParametersString();
            OSUtil.appendToEnvVariable(RCOVOPTS_ENV_VARIABLE, rcovOptions, env, " ");
            OSUtil.appendToEnvVariable(RCOV_OPTS_ENV_VARIABLE, rcovOptions, env, " ");

            paramList.removeParamsGroup(0);
            paramList.addParamsGroupAt(0, scriptGroup);
            return;
        }

        // In the default case, the first script parameter is taken as the target script that rcov
        // will run.
        final String targetScript = scriptParameters.get(0);
        final ParamsGroup targetScriptGroup = rcovParamsList.addParamsGroup("ruby.rcov.target.script");
        targetScriptGroup.addParameter(targetScript);

        final ParamsGroup targetScriptParamsGroup = rcovParamsList.addParamsGroup("ruby.rcov.target.script.params");
        final int scriptParametersSize = scriptParameters.size();
        // The separator and the remaining arguments are added only when there are extra arguments
        // or nested groups. Nested groups of the script list are moved after the rcov groups,
        // keeping their order.
        if (scriptParametersSize > 1 || scriptParamsList.getParamsGroupsCount() > 0)
        {
            // target script parameters follow a "--" separator
            targetScriptParamsGroup.addParameter("--");
            for (int i = 1; i < scriptParametersSize; i++)
            {
                final String scriptParameter = scriptParameters.get(i);
                targetScriptParamsGroup.addParameter(scriptParameter);
            }
            for (ParamsGroup group : scriptParamsList.getParamsGroups())
            {
                rcovParamsList.addParamsGroup(group);
            }
        }
    }

    /**
     * Inserts the SimpleCov starter, then exports the coverage output path, the messages,
     * version-gated feature flags and the exclude patterns as environment variables. A warning is
     * shown, without stopping the run, if any enabled include pattern was skipped.
     */
    private void patchCmdlineForSimpleCov(@NotNull Sdk sdk, @NotNull Project project, @Nullable Module module, @NotNull RubyCoverageEnabledConfiguration covConfig, @NotNull GeneralCommandLine cmdLine) {
        Map<String, String> env = cmdLine.getEnvironment();
        addSimpleCovStarter(cmdLine, sdk, module);

        String path = getCoverageFilePath(covConfig);
        @Nullable RubySdkTransfer transfer = RubySdkTransfer.from(sdk);


        String coveragePath;
        // For an SDK that has a transfer (such as a remote one), the data file is written to that
        // side's temp directory under the same file name. For example, local "/work/out/cov.json"
        // with tmp "/tmp" and separator "/" gives "/tmp/cov.json". Otherwise the local path is
        // used as is.
        if (transfer != null && path != null) {
            coveragePath = transfer.getTmpPath() + transfer.getFileSeparator() + new File(path).getName();
        }
        else {
            coveragePath = path;
        }
        env.put(SIMPLECOV_COVERAGE_PATH_ENV_VARIABLE, coveragePath);
        // A copy of the path is kept on the run configuration under SIMPLECOV_COVERAGE_PATH_KEY,
        // so code reading that key later sees the path the process was told to use.
        covConfig.getConfiguration().putCopyableUserData(SIMPLECOV_COVERAGE_PATH_KEY, coveragePath);
        env.put(SIMPLECOV_WRONG_CONFIG_MESSAGE_ENV, RCovBundle.message("rcov.coverage.criterion.cant.be.set"));
        env.put(UNSUPPORTED_BRANCH_COVERAGE_WARNING_ENV, RCovBundle.message("rcov.coverage.branch.unsupported"));
        env.put(UNSUPPORTED_FORKED_COVERAGE_WARNING_ENV, RCovBundle.message("rcov.coverage.forked.unsupported"));

        // The lookup tries the module first, then falls back to the SDK. If neither finds the gem,
        // the branch and forked flags are never set.
        GemInfo gem = null;
        if (module != null) {
            gem = GemSearchUtil.findGem(module, SIMPLECOV_GEM_NAME);
        }
        if (gem == null) {
            gem = GemSearchUtil.findGem(module, sdk, SIMPLECOV_GEM_NAME);
        }
        if (gem != null) {
            final String version = gem.getVersion();
            // VersionComparatorUtil decides the gating. For example, version 0.18.5 enables branch
            // coverage (>= 0.18) but not forked coverage (< 0.19), even if both settings are on.
            if (covConfig.isEnableBranchCoverage() && VersionComparatorUtil.compare(version, "0.18") >= 0) {
                env.put(SIMPLECOV_ENABLE_BRANCH_COVERAGE_KEY, String.valueOf(true));
            }
            if (covConfig.isEnableForkedCoverage() && VersionComparatorUtil.compare(version, "0.19") >= 0) {
                env.put(SIMPLECOV_ENABLE_FORKED_COVERAGE_KEY, String.valueOf(true));
            }
        }

        // Only enabled exclude patterns are exported. Include patterns are skipped and only
        // recorded for the warning. The counter i numbers the variables without gaps across all
        // patterns.
        boolean containsIncludePatterns = false;
        int i = 0;
        for (Pair<RCovPattern, Boolean> patternAndEnabled : covConfig.getAllPatterns()) {
            if (patternAndEnabled.second) {
                if (patternAndEnabled.first.isIncluded()) {
                    containsIncludePatterns = true;
                    continue;
                }

                // The text is split on commas, and the pieces are joined back so that commas
                // inside one regexp survive. A new regexp starts only where the gathered text ends
                // with "/" and the next piece starts with "/". For example, "/a,b/,/c/" splits
                // into "/a", "b/", "/c/" and gives ["/a,b/", "/c/"].
                String regexpsStr = patternAndEnabled.first.getRegexps();
                String[] strings = regexpsStr.split(",");
                StringBuilder buff = new StringBuilder();
                List<String> regexps = new ArrayList<>();

                int length = strings.length;
                for (int j = 0; j < length; j++) {
                    String str = strings[j];
                    buff.append(str);
                    if (j == length - 1) {
                        // The last piece always closes the current regexp, so text without a
                        // closing "/" still becomes one entry.
                        regexps.add(buff.toString().trim()); // last elem
                        continue;
                    }
                    if (j + 1 < length) {
                        if (strings[j + 1].trim().startsWith("/") && buff.length() > 0 && buff.toString().trim().endsWith("/")) {
                            regexps.add(buff.toString().trim());
                            buff.setLength(0);
                        }
                        else {
                            buff.append(',');
                        }
                    }
                    else { // this "else" is completely redundant but will keep it for prettiness
                        regexps.add(str.trim());
                    }

                }

                // Each regexp gets the next free index. For example, if the first pattern gives
                // two regexps (EXCLUDE_0 and EXCLUDE_1), the next pattern starts at EXCLUDE_2.
                int size = regexps.size();
                for (int j = 0; j < size; j++) {
                    env.put("RUBYMINE_SIMPLECOV_EXCLUDE_" + (i + j), regexps.get(j));
                }
                i += size;
            }
        }

        // Include patterns are not passed to SimpleCov, so the user is warned with a dialog and
        // the run goes on with only the exclusions.
        if (containsIncludePatterns) {
            String msg = RCovBundle.message("rcov.run.conf.extension.include.patterns.not.supported.simplecov");
            String title = RCovBundle.message("rcov.run.conf.extension.simplecov.title");
            Messages.showWarningDialog(project, msg, title);
        }
    }

    /**
     * Throws a NullPointerException with the script name if the starter script cannot be found.
     * Otherwise it inserts a new group at index 0 holding "-r" and the starter path, converted for
     * the SDK, ahead of the user's script.
     */
    private static void addSimpleCovStarter(@NotNull GeneralCommandLine cmdLine, @NotNull Sdk sdk, @Nullable Module module) {
        final String starterFullPath =
                Objects.requireNonNull(RubyUtil.getScriptFullPath(RSIMPLECOV_STARTER), "Failed to locate starter script: " + RSIMPLECOV_STARTER);
        cmdLine.getParametersList()
            .addParamsGroupAt(0, RUBY_COVERAGE_PARAMS_GROUP_ID)
            .addParameters("-r", RubySdkUtil.convertToRemote(sdk, module, starterFullPath));
    }

    /**
     * Each script base path's "rb" subdirectory is converted for the SDK and put in front of
     * RUBYLIB. The starter is then added to RUBYOPT, placed after "-rbundler/setup" when that is
     * present. For example, "-w -rbundler/setup -x" becomes "-w -rbundler/setup -rcov_starter -x",
     * an empty value becomes "-rcov_starter", and "-w" becomes "-rcov_starter -w".
     */
    private static void addRcovStarter(final Map<String, String> env, @NotNull final Sdk sdk, @Nullable Module module)
    {
        String rubyLib = env.get("RUBYLIB");

        final Set<String> basePaths = RubyUtil.getScriptBasePaths();
        @NotNull RubySdkSystemAccessor baseAccessor = RubySdkUtil.getRubySdkAdditionalData(sdk).getSdkSystemAccessor();
        for (String basePath : basePaths)
        {
            rubyLib = OSUtil.prependToRUBYLIBEnvVariable(baseAccessor, rubyLib, RubySdkUtil.convertToRemote(sdk, module, baseAccessor.createPath(basePath, "rb")));
        }
        env.put("RUBYLIB", rubyLib);

        String rubyOpt = env.get("RUBYOPT");
        String args;
        if (StringUtil.isEmpty(rubyOpt)) {
            args = RCOV_STARTER;
        }
        else {
            int i = rubyOpt.indexOf("-rbundler/setup");
            if (i == -1) {
                args = RCOV_STARTER + " " + rubyOpt;
            }
            else {
                args = rubyOpt.substring(0, i)
                              + "-rbundler/setup" + " " + RCOV_STARTER
                              + rubyOpt.substring(i + "-rbundler/setup".length());
            }
        }
        env.put("RUBYOPT", args);
    }

    /**
     * The coverage settings must already be attached to the configuration. SDK problems are
     * reported by RunConfigurationUtil.inspectSDK, which may throw.
     */
    @Override
    public void validateConfiguration(@NotNull final AbstractRubyRunConfiguration configuration, final boolean isExecution) throws Exception
    {
        RubyCoverageEnabledConfiguration covConfig = RubyCoverageEnabledConfiguration.getFrom(configuration);
        LOG.assertTrue(covConfig != null);
        RunConfigurationUtil.inspectSDK(configuration, isExecution);
    }

    /**
     * Configurations created from a location get no coverage-specific setup.
     */
    @Override
    protected void extendCreatedConfiguration(@NotNull final AbstractRubyRunConfiguration configuration, @NotNull final Location location)
    {
    }

    /**
     * New configurations based on the template start with test folders tracked, the RCovRunner,
     * and branch and forked coverage turned on. On Unix the pattern list is set to a single
     * enabled exclusion for "/.rvm/".
     */
    @Override
    protected void extendTemplateConfiguration(@NotNull final AbstractRubyRunConfiguration configuration)
    {
        final RubyCoverageEnabledConfiguration conf = RubyCoverageEnabledConfiguration.getFrom(configuration);
        LOG.assertTrue(conf != null);
        conf.setTrackTestFolders(true);
        conf.setCoverageRunner(CoverageRunner.getInstance(RCovRunner.class));
        conf.setEnableBranchCoverage(true);
        conf.setEnableForkedCoverage(true);
        if (SystemInfo.isUnix) {
            ArrayList<Pair<RCovPattern, Boolean>> patterns = new ArrayList<>();
            patterns.add(new Pair<>(new RCovPattern("/.rvm/", false), true));
            conf.setAllPatterns(patterns);
        }
    }

    /**
     * A change is logged only when both configurations have the same class and both support
     * coverage. Each of the four boolean settings is logged on its own, and only when its value
     * differs.
     */
    @Override
    public void logConfigurationSettingsChange(@NotNull final AbstractRubyRunConfiguration<?> oldRunConfiguration,
                                               @NotNull final AbstractRubyRunConfiguration<?> newRunConfiguration) {
        if (oldRunConfiguration.getClass() == newRunConfiguration.getClass() &&
                isApplicableFor(oldRunConfiguration) && isApplicableFor(newRunConfiguration)) {
            final RubyCoverageEnabledConfiguration oldCodeCoverageSettings = RubyCoverageEnabledConfiguration.getFrom(oldRunConfiguration);
            final RubyCoverageEnabledConfiguration newCodeCoverageSettings = RubyCoverageEnabledConfiguration.getFrom(newRunConfiguration);

            if (newCodeCoverageSettings != null && oldCodeCoverageSettings != null) {
                final boolean oldDoNotUseRCov = oldCodeCoverageSettings.shouldIgnoreRCovrt();
                final boolean newDoNotUseRCov = newCodeCoverageSettings.shouldIgnoreRCovrt();
                if (oldDoNotUseRCov != newDoNotUseRCov) {
                    RubyRunConfigurationSettingChangesCollector.logDoNotUseRCovChange(oldRunConfiguration.getType(), oldDoNotUseRCov, newDoNotUseRCov);
                }

                final boolean oldCoverageInTestFolder = oldCodeCoverageSettings.isTrackTestFolders();
                final boolean newCoverageInTestFolder = newCodeCoverageSettings.isTrackTestFolders();
                if (oldCoverageInTestFolder != newCoverageInTestFolder) {
                    RubyRunConfigurationSettingChangesCollector.logCoverageInTestFolderChange(oldRunConfiguration.getType(), oldCoverageInTestFolder, newCoverageInTestFolder);
                }

                final boolean oldBranchCoverage = oldCodeCoverageSettings.isEnableBranchCoverage();
                final boolean newBranchCoverage = newCodeCoverageSettings.isEnableBranchCoverage();
                if (oldBranchCoverage != newBranchCoverage) {
                    RubyRunConfigurationSettingChangesCollector.logBranchCoverageChange(oldRunConfiguration.getType(), oldBranchCoverage, newBranchCoverage);
                }

                final boolean oldForkedProcessesCoverage = oldCodeCoverageSettings.isEnableForkedCoverage();
                final boolean newForkedProcessesCoverage = newCodeCoverageSettings.isEnableForkedCoverage();
                if (oldForkedProcessesCoverage != newForkedProcessesCoverage) {
                    RubyRunConfigurationSettingChangesCollector.logForkedProcessesCoverageChange(oldRunConfiguration.getType(), oldForkedProcessesCoverage, newForkedProcessesCoverage);
                }
            }
        }
    }

    /**
     * For each applicable configuration that has coverage settings, a (type class, value) pair is
     * collected for each of the four settings. Each list is turned into counted metrics, and the
     * results are merged into one set.
     */
    @NotNull
    @Override
    public Set<@NotNull MetricEvent> logConfigurationSettings(@NotNull final List<@NotNull AbstractRubyRunConfiguration<?>> runConfigurationList)
    {
        final ArrayList<Pair<Class<?>, Boolean>> configuredDoNotUseRCovData = new ArrayList<>();
        final ArrayList<Pair<Class<?>, Boolean>> configuredCoverageInTestFolderData = new ArrayList<>();
        final ArrayList<Pair<Class<?>, Boolean>> configuredBranchCoverageData = new ArrayList<>();
        final ArrayList<Pair<Class<?>, Boolean>> configuredForkedProcessesCoverageData = new ArrayList<>();

        for (AbstractRubyRunConfiguration<?> configuration : runConfigurationList) {
            if (isApplicableFor(configuration)) {
                final RubyCoverageEnabledConfiguration codeCoverageSettings = RubyCoverageEnabledConfiguration.getFrom(configuration);
                if (codeCoverageSettings != null) {
                    configuredDoNotUseRCovData.add(new Pair<>(configuration.getType().getClass(), codeCoverageSettings.shouldIgnoreRCovrt()));
                    configuredCoverageInTestFolderData.add(new Pair<>(configuration.getType().getClass(), codeCoverageSettings.isTrackTestFolders()));
                    configuredBranchCoverageData.add(new Pair<>(configuration.getType().getClass(), codeCoverageSettings.isEnableBranchCoverage()));
                    configuredForkedProcessesCoverageData.add(new Pair<>(configuration.getType().getClass(), codeCoverageSettings.isEnableForkedCoverage()));
                }
            }
        }

        Set<@NotNull MetricEvent> result = Stream.of(collectBooleanSettingData(RubyRunConfigurationSettingProjectCollector.CONFIGURED_DO_NOT_USE_RCOV_CHANGE, configuredDoNotUseRCovData),
                                                     collectBooleanSettingData(RubyRunConfigurationSettingProjectCollector.CONFIGURED_COVERAGE_IN_TEST_FOLDER_CHANGE, configuredCoverageInTestFolderData),
                                                     collectBooleanSettingData(RubyRunConfigurationSettingProjectCollector.CONFIGURED_BRANCH_COVERAGE, configuredBranchCoverageData),
                                                     collectBooleanSettingData(RubyRunConfigurationSettingProjectCollector.CONFIGURED_FORKED_PROCESSES_COVERAGE, configuredForkedProcessesCoverageData))
                                                 .flatMap(Collection::stream)
                                                 .collect(Collectors.toSet());

        return result;
    }

    /**
     * The pairs are grouped by equality and counted, and each distinct pair becomes one metric
     * carrying its count. For example, three RSpec configurations with true and one with false
     * give two metrics, with counts 3 and 1. The method is used for all four settings, whatever
     * the parameter name suggests.
     */
    @NotNull
    private Set<@NotNull MetricEvent> collectBooleanSettingData(@NotNull final EventId3<@NotNull Integer, @NotNull Class<?>, @NotNull Boolean> eventId3,
                                                                @NotNull final ArrayList<@NotNull Pair<@NotNull Class<?>, @NotNull Boolean>> configuredDoNotUseRCovData) {
        Set<@NotNull MetricEvent> result = configuredDoNotUseRCovData.stream()
                                                                     .collect(Collectors.groupingBy(data -> data, Collectors.counting()))
                                                                     .entrySet()
                                                                     .stream()
                                                                     .map(entry -> eventId3.metric(entry.getValue().intValue(), entry.getKey().getFirst(), entry.getKey().getSecond()))
                                                                     .collect(Collectors.toSet());
        return result;
    }

    /**
     * Adds "--save" followed by the data file path, so rcov writes its raw data where the coverage
     * suite will read it.
     */
    private void addDataFileInfo(final ParamsGroup paramsGroup, final RubyCoverageEnabledConfiguration covConfig)
    {
        paramsGroup.addParameter(RCOV_OPTION_SAVE);
        final CoverageRunner coverageRunner = covConfig.getCoverageRunner();
        LOG.assertTrue(coverageRunner != null, "Unknown coverage runner. Runner id = " + covConfig.getRunnerId());
        String dataFilePath = getCoverageFilePath(covConfig);
        LOG.assertTrue(dataFilePath != null);
        paramsGroup.addParameter(dataFilePath);
    }

    /**
     * A subclass hook. The default returns the path stored in the coverage settings, which may be
     * null.
     */
    @Nullable
    protected String getCoverageFilePath(RubyCoverageEnabledConfiguration covConfig)
    {
        return covConfig.getCoverageFilePath();
    }

    /**
     * Exclude and include regexps are each joined with commas into one argument, after "-x" or
     * "-i", and each option is left out when its buffer is empty. For example, with only the
     * predefined patterns plus an enabled "/vendor/" exclusion, this adds "-x" and all three
     * regexps joined with commas.
     */
    private static void addPatterns(final ParamsGroup paramsGroup, final RubyCoverageEnabledConfiguration covConfig)
    {
        final List<Pair<RCovPattern, Boolean>> patterns = covConfig.getAllPatterns();
        final StringBuilder excludePatternsBuf = new StringBuilder();
        final StringBuilder includePatternsBuf = new StringBuilder();
        for (RCovPattern covPattern : PREDEFINED_PATTERNS)
        {
            processPattern(covPattern, excludePatternsBuf, includePatternsBuf);
        }
        for (Pair<RCovPattern, Boolean> patternAndEnabledFlag : patterns)
        {
            final boolean patternEnabled = patternAndEnabledFlag.second;
            if (patternEnabled)
            {
                final RCovPattern pattern = patternAndEnabledFlag.first;
                processPattern(pattern, excludePatternsBuf, includePatternsBuf);
            }
        }
        if (excludePatternsBuf.length() > 0)
        {
            paramsGroup.addParameter("-x");
            paramsGroup.addParameter(excludePatternsBuf.toString());
        }
        if (includePatternsBuf.length() > 0)
        {
            paramsGroup.addParameter("-i");
            paramsGroup.addParameter(includePatternsBuf.toString());
        }
    }

    /**
     * A comma is added only between entries, so a buffer never starts or ends with one.
     */
    private static void processPattern(final RCovPattern pattern, final StringBuilder excludePatternsBuf, final StringBuilder includePatternsBuf)
    {
        final String regexps = pattern.getRegexps();
        if (pattern.isIncluded())
        {
            if (includePatternsBuf.length() > 0)
            {
                includePatternsBuf.append(',');
            }
            includePatternsBuf.append(regexps);
        }
        else
        {
            if (excludePatternsBuf.length() > 0)
            {
                excludePatternsBuf.append(',');
            }
            excludePatternsBuf.append(regexps);
        }
    }

    /**
     * With an alternative SDK the module is ignored, so the rcov script is found through the SDK
     * alone. The result is null when it cannot be found.
     */
    @Nullable
    private static String getRCovExecutableScript(final AbstractRubyRunConfiguration configuration)
    {
        final Sdk sdk = configuration.getSdk();
        final Module module;
        if (configuration.shouldUseAlternativeSdk())
        {
            module = null;
        }
        else
        {
            module = configuration.getModule();
        }
        return RubyGemExecutionContext.getScriptPath(sdk, module, RCOV_GEM_NAME, RCOV_GEM_EXECUTABLE_SCRIPT);
    }
}
