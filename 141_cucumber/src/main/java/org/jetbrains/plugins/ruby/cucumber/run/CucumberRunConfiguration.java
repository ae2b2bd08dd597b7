/*
 * Defines a run configuration for Cucumber feature tests in Ruby projects. It holds the runner
 * settings: name and tag filters, runner options, verbose and backtrace flags, a preload server
 * and an optional custom runner script. validateConfiguration runs a fixed chain of checks before
 * launch, and the checks written here report failures through
 * RunConfigurationUtil.throwExecutionOrRuntimeException with the caller's isExecution flag.
 * Execution is handed to CucumberRunCommandLineState and editing to
 * CucumberRunConfigurationEditor. Persistence runs the superclass step first and then
 * CucumberRunConfigurationExternalizer.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.rails.RailsUtil;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.ruby.ruby.RubyUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractTestRunConfigurationWithTestPath;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RunConfigurationUtil;
import org.jetbrains.plugins.ruby.testing.PreloadedTestRunConfiguration;

public class CucumberRunConfiguration extends AbstractTestRunConfigurationWithTestPath<CucumberRunConfiguration>
                                      implements BaseCucumberRunConfiguration, PreloadedTestRunConfiguration {

  @NonNls
  public static final String DEFAULT_TESTS_SEARCH_MASK = "**/*." + GherkinFileType.INSTANCE.getDefaultExtension();  // NON-NLS

  /**
   * The three string settings start empty, and their setters turn null into "", so the getters
   * never return null after a set.
   */
  private String myRunnerArgs = "";
  private String myNamesFilter = "";
  private String myTagsFilter = "";

  private boolean myVerboseEnabled = false;
  private boolean myBacktraceEnabled = false;

  @NotNull private PreLoadUtil.PreLoadServer myPreloadServer = PreLoadUtil.PreLoadServer.None;

  private boolean myUseCustomCucumberRunner = false;
  /**
   * Stored in system-independent form by the setter; the getter also trims it.
   */
  private String myCustomCucumberRunnerPath = "";

  public CucumberRunConfiguration(final Project project,
                                  final ConfigurationFactory factory) {
    super(project, factory);
    // Registers the log under the "RUBY_CUCUMBER" id before any settings are applied.
    registerLog("RUBY_CUCUMBER");
    // New configurations start with the synchronous-IO Ruby arguments collected from
    // RubyUtil.SYNC_IO_ARGUMENTS.
    setRubyArgs(RunConfigurationUtil.collectArguments(RubyUtil.SYNC_IO_ARGUMENTS));
  }

  protected String getSerializationId() {
    return "CUCUMBER_RUN_CONFIG_SETTINGS_ID";
  }

  /**
   * Checks run in this order and the first failure stops the chain. The custom-script check and
   * the executable check exclude each other, chosen by the custom-runner flag, and the gem version
   * is checked last.
   */
  protected void validateConfiguration(final boolean isExecution) throws Exception {
    RunConfigurationUtil.inspectSDK(this, isExecution);
    RunConfigurationUtil.inspectWorkingDirectory(false, this, isExecution);
    BaseCucumberRunConfigurationUtil.inspectFeatureFileOrFolderPath(this, isExecution);
    BaseCucumberRunConfigurationUtil.inspectTagsFilter(this, isExecution);
    inspectConfiguredCucumberSupport(isExecution);
    if (shouldUseCustomCucumberRunner()) {
      inspectCustomRunnerScript(isExecution);
    }
    else {
      inspectCucumberExecutable(isExecution);
    }
    inspectCucumberVersion(isExecution);
  }

  private void inspectCustomRunnerScript(final boolean isExecution) throws Exception {
    String scriptPath = getCustomCucumberRunnerPath().trim();
    // The getter already trims, so a path made only of blanks counts as empty here.
    if (StringUtil.isEmpty(scriptPath)) {
      RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle.message("cucumber.run.configuration.test.custom.runner.not.exists"),
                                                            isExecution);
    }
    final VirtualFile script = LocalFileSystem.getInstance().findFileByPath(scriptPath);
    if (script == null || !script.exists()) {
      RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle.message("cucumber.run.configuration.test.custom.runner.not.exists"),
                                                            isExecution);
    }
    if (script.isDirectory()) {
      RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle.message("cucumber.run.configuration.test.script.is.dir"),
                                                            isExecution);
    }
  }

  /**
   * Returns early when there is no SDK or the GUI runner is off. With an alternative SDK, the
   * newest Cucumber gem in it must exist and have a supported version, unless a custom runner is
   * used. Without one, only the gem attached to the module is checked, and a missing attached gem
   * is not reported here.
   */
  private void inspectCucumberVersion(final boolean isExecution) throws Exception {
    Sdk sdk = getSdk();
    if (sdk == null) return;

    if (!CucumberRunCommandLineState.isGUIRunnerEnabled(this)) return;

    if (shouldUseAlternativeSdk()) {
      if (!shouldUseCustomCucumberRunner()) { // doesn't matter which Cucumber is installed in SDK if a custom one is used
        GemInfo installedCucumberGem = CucumberUtil.findLatestCucumberGemIn(getModule(), sdk);
        if (installedCucumberGem != null) {
          // Compares the gem version with CucumberUtil's minimal supported version; the message
          // names the gem, that minimum and the SDK.
          if (!CucumberUtil.checkIfVersionIsSupported(installedCucumberGem.getVersion())) {
            String msg = RBundle.message("cucumber.run.configuration.cucumber.gem.version.isnt.supported", installedCucumberGem,
                                         CucumberUtil.getMinimalSupportedVersion(), sdk.getName());
            RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
          }
        }
        else {
          String msg = RBundle.message("cucumber.run.configuration.test.no.gem.in.sdk", sdk.getName());
          RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
        }
      }
    }
    else {
      // With no module there is nothing attached to inspect, so validation passes silently.
      final Module module = getModule();
      if (module != null) {
        GemInfo attachedCucumberGem = CucumberUtil.getAttachedCucumberGem(module);
        if (attachedCucumberGem != null) {
          String attachedCucumberGemVersion = attachedCucumberGem.getVersion();
          if (!CucumberUtil.checkIfVersionIsSupported(attachedCucumberGemVersion)) {
            String msg = RBundle.message("cucumber.run.configuration.cucumber.gem.version.isnt.supported", attachedCucumberGemVersion,
                                         CucumberUtil.getMinimalSupportedVersion(), sdk.getName());
            RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
          }
        }
      }
    }
  }

  private void inspectConfiguredCucumberSupport(final boolean isExecution) throws Exception {
    final Module module = getModule();
    // Configurations without a module skip the Rails check entirely.
    if (module == null) return;

    final Sdk sdk = getSdk();
    // An assertion rather than a check; it only fires when assertions are enabled, and this method
    // runs after the SDK inspection in validateConfiguration.
    assert sdk != null;

    // Only Rails 3 or newer applications with Rails support must show cucumber-rails support;
    // older Rails and non-Rails modules pass.
    if (RailsFacetUtil.hasRailsSupport(module)) {
      if (RailsUtil.isRails3OrNewerApplication(module)) {
        if (!CucumberUtil.isCucumberRailsSupportProbablyEnabled(module, sdk)) {
          String msg = RBundle.message("cucumber.run.configuration.cucumber.rails.support.isnt.attached");
          RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
        }
      }
    }
  }

  /**
   * validateConfiguration calls this only when no custom runner is used, so the outer flag test is
   * always true on that path.
   */
  private void inspectCucumberExecutable(final boolean isExecution) throws Exception {
    if (!shouldUseCustomCucumberRunner()) {
      final Module module = getModule();
      if (module != null) {
        // In a Rails module the Cucumber script support decides the result: it returns when
        // installed, and otherwise reports an error that names the generator to run.
        if (RailsFacetUtil.hasRailsSupport(module)) {
          if (CucumberUtil.isCucumberScriptSupportInstalledInRailsProject(module)) return; // ok in Rails

          String msg = RBundle.message("cucumber.run.configuration.test.no.rails.cucumber.scrip.error.run.generator",
                                       getRailsCucumberInitializerGeneratorName(module));
          RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
        }
      }

      // Resolved from the module, which may be null, together with the alternative SDK; any
      // non-null path counts as success.
      String cucumberExecutablePath = CucumberUtil.determinePreferredCucumberExecutablePath(module, getAlternativeSdk());
      if (cucumberExecutablePath != null) return; // everything is fine

      // dig into the error reason:
      final Sdk alternativeSdk = getAlternativeSdk();
      if (alternativeSdk != null) {
        String msg = RBundle.message("cucumber.run.configuration.test.no.gem.in.sdk", alternativeSdk.getName());
        RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
      }

      if (module != null) {
        Sdk sdk = RModuleUtil.getInstance().findRubySdkForModule(module);
        if (sdk != null) {
          String msg = RBundle.message("cucumber.run.configuration.test.no.gem.in.sdk", sdk.getName());
          RunConfigurationUtil.throwExecutionOrRuntimeException(msg, isExecution);
        }
      }

      // don't know which way to dig
      RunConfigurationUtil.throwExecutionOrRuntimeException(RBundle.message("jdk.no.specified"), isExecution);
    }
  }

  /**
   * Returns a new editor bound to this configuration on each call.
   */
  @NotNull
  protected SettingsEditor<CucumberRunConfiguration> createConfigurationEditor() {
    return new CucumberRunConfigurationEditor(getProject(), this);
  }

  /**
   * The environment is passed along unchanged; building the command line happens in
   * CucumberRunCommandLineState.
   */
  protected RunProfileState createCommandLineState(@NotNull final ExecutionEnvironment env)
    throws ExecutionException {
    return new CucumberRunCommandLineState(this, env);
  }

  /*  Serialization  */
  public void readExternal(@NotNull final Element element) throws InvalidDataException {
    // Base settings are read before the Cucumber fields, and writeExternal keeps the same order so
    // both sides of the format line up.
    super.readExternal(element);
    CucumberRunConfigurationExternalizer.getInstance().readExternal(this, element);
  }

  public void writeExternal(@NotNull final Element element) throws WriteExternalException {
    // Writes the base settings first, then the Cucumber-specific ones through the shared
    // externalizer instance.
    super.writeExternal(element);
    CucumberRunConfigurationExternalizer.getInstance().writeExternal(this, element);
  }

  public String getTagsFilters() {
    return myTagsFilter;
  }

  public void setTagsFilter(final String tagsFilter) {
    myTagsFilter = StringUtil.notNullize(tagsFilter);
  }

  public String getFeatureElementNameFilter() {
    return myNamesFilter;
  }

  public void setFeatureElementNameFilter(final String nameFilter) {
    myNamesFilter = StringUtil.notNullize(nameFilter);
  }

  public String getRunnerOptions() {
    return myRunnerArgs;
  }

  /**
   * The parameter holds the free-form runner options, stored as given except that null becomes "".
   */
  public void setRunnerOptions(final String specArgs) {
    myRunnerArgs = StringUtil.notNullize(specArgs);
  }

  public boolean isBacktraceEnabled() {
    return myBacktraceEnabled;
  }

  /**
   * Plain flags with no validation; the command-line state reads them when it builds the run.
   */
  public void setBacktraceEnabled(final boolean enabled) {
    myBacktraceEnabled = enabled;
  }

  public boolean isVerboseEnabled() {
    return myVerboseEnabled;
  }

  public void setVerboseEnabled(final boolean isEnabled) {
    myVerboseEnabled = isEnabled;
  }

  protected String getLogTitle() {
    return RBundle.message("cucumber.run.configuration.log.tab.name");
  }

  @NotNull
  protected String getDefaultLogFileName() {
    // Fixed default file name for this configuration's log output.
    return "cucumber.log";
  }

  public String getCustomCucumberRunnerPath() {
    // Null-safe and trimmed, so an unset path reads as "" and never as null.
    return StringUtil.notNullize(myCustomCucumberRunnerPath).trim();
  }

  public void setCustomCucumberRunnerPath(final String specsRunnerPath) {
    // Converted to system-independent form, so paths with platform separators are stored the same
    // way on every OS.
    myCustomCucumberRunnerPath = asSysIndependentPath(specsRunnerPath);
  }

  /**
   * This flag chooses between the custom-script and executable checks in validateConfiguration and
   * turns off the SDK gem version check.
   */
  public void setShouldUseCustomCucumberRunner(boolean useCustomRunner) {
    myUseCustomCucumberRunner = useCustomRunner;
  }

  public boolean shouldUseCustomCucumberRunner() {
    return myUseCustomCucumberRunner;
  }

  @NotNull
  public PreLoadUtil.PreLoadServer getPreloadServer() {
    return myPreloadServer;
  }

  /**
   * The preload server defaults to None, and isBundlerContextAllowed depends on this value.
   */
  public void setPreloadServer(@NotNull final PreLoadUtil.PreLoadServer server) {
    myPreloadServer = server;
  }

  public boolean isBundlerContextAllowed() {
    // Delegates to the inherited static overload with the current preload server and module, so a
    // change to either can change the result.
    return isBundlerContextAllowed(getPreloadServer(), getModule());
  }

  /**
   * Static helper that depends only on the module's Rails version, used to build the error message
   * for a missing Cucumber script.
   */
  private static String getRailsCucumberInitializerGeneratorName(final Module module) {
    return RailsUtil.isRails3OrNewerApplication(module) ? "cucumber:install" : "cucumber";
  }
}
