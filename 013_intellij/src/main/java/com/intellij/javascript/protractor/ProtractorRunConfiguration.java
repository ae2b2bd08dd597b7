/*
 * Keeps a Protractor run configuration: its settings, their XML form, validation before launch,
 * and default values taken from the project. Settings live in one immutable ProtractorRunSettings
 * object that is replaced, never changed, whenever a field is set, read or initialised. The
 * Protractor package is looked up afresh from the configured interpreter both when checking the
 * configuration and when building the run state, so it follows the current interpreter setting.
 */
package com.intellij.javascript.protractor;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption;
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testFramework.PreferableRunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.PathUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProtractorRunConfiguration extends LocatableConfigurationBase
  implements NodeDebugRunConfiguration, PreferableRunConfiguration, JSRunProfileWithCompileBeforeLaunchOption {

  /**
   * Starts as an empty settings object built with no fields set, and is replaced wholesale by
   * readExternal, setRunSettings and setConfigFile.
   */
  @NotNull private ProtractorRunSettings myRunSettings = ProtractorRunSettings.builder().build();

  public ProtractorRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull final ExecutionEnvironment environment) throws ExecutionException {
    // The package handed to the run state is resolved at launch time, not taken from any earlier
    // check.
    NodePackage pkg = getProtractorPackage();
    return new ProtractorRunState(this, environment, pkg);
  }

  @NotNull
  @Override
  public ProtractorRunConfigurationEditor getConfigurationEditor() {
    return new ProtractorRunConfigurationEditor(getProject());
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // Reading replaces all settings rather than merging them into the current ones.
    myRunSettings = ProtractorUtil.readXml(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    ProtractorUtil.writeXml(element, myRunSettings);
  }

  @NotNull
  public ProtractorRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull ProtractorRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @NotNull
  private NodePackage getProtractorPackage() {
    Project project = getProject();
    NodeJsInterpreter interpreter = getRunSettings().getInterpreterRef().resolve(project);
    // The interpreter may be null here; the null argument and the true flag are passed through to
    // ProtractorUtil unchanged.
    NodePackage protractorPackage = ProtractorUtil.getProtractorPackage(project, null, interpreter, true);
    return protractorPackage;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Checks run in a fixed order and the first failing one throws, so the user sees one message
    // at a time: configuration file, then interpreter, then package directory, then the package's
    // main script.
    NodeJsInterpreter interpreter = myRunSettings.getInterpreterRef().resolve(getProject());
    validatePath(false, "configuration file", myRunSettings.getConfigFileSystemDependentPath());
    NodeJsLocalInterpreter.checkForRunConfiguration(interpreter);
    NodePackage pkg = getProtractorPackage();
    validatePath(true, "protractor package", pkg.getSystemDependentPath());
    // The main script is only looked for after the package directory has been shown to exist.
    File protractorMainJsFile = ProtractorUtil.getProtractorMainJsFile(pkg);
    validatePath(false, "bin/protractor file in protractor package", protractorMainJsFile.getAbsolutePath());
  }

  /**
   * Fills in the configuration file only when none is set and the project holds exactly one
   * matching config file; with zero or several the path stays empty. Either way the name is then
   * marked as not user-chosen so it can keep being generated.
   */
  public void initializeFields() {
    ProtractorRunSettings runSettings = myRunSettings;
    if (runSettings.getConfigFileSystemDependentPath().isEmpty()) {
      List<VirtualFile> configs = ProtractorUtil.listExactConfigFilesInProject(getProject());
      if (configs.size() == 1) {
        setConfigFile(configs.get(0));
        setGeneratedName();
      }
    }
    setNameChangedByUser(false);
  }

  /**
   * Builds a new settings object with the new path and all other fields copied, keeping the
   * settings immutable.
   */
  public void setConfigFile(VirtualFile config) {
    myRunSettings = myRunSettings.toBuilder()
      .setConfigFilePath(config.getPath())
      .build();
  }

  @Override
  public boolean isPreferredOver(@NotNull RunConfiguration otherRc, @NotNull PsiElement sourceElement) {
    // Prefers this configuration over any other whenever the source element sits in a file named
    // like a Protractor config, whatever the other configuration is.
    return ProtractorUtil.isProtractorConfigFile(sourceElement.getContainingFile().getName());
  }

  @Nullable
  @Override
  public InetSocketAddress getDebugAddress() throws ExecutionException {
    // Null means no debug address is fixed up front.
    return null;
  }

  /**
   * Throws "Unspecified <name>" for a null or blank path and "No such <name>" for a relative path
   * or one that is not the expected kind; for example "conf.js" fails as "No such configuration
   * file" because it is not absolute.
   */
  private static void validatePath(boolean shouldBeDirectory, @NotNull String name, @Nullable String path) throws RuntimeConfigurationException {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError("Unspecified " + name);
    }
    File file = new File(path);
    if (!file.isAbsolute()) {
      throw new RuntimeConfigurationError("No such " + name);
    }
    boolean exists = shouldBeDirectory ? file.isDirectory() : file.isFile();
    if (!exists) {
      throw new RuntimeConfigurationError("No such " + name);
    }
  }

  @Override
  public String suggestedName() {
    // Names the configuration after its config file, e.g. "/p/e2e/protractor.conf.js" gives
    // "protractor.conf.js"; a blank result gives null, meaning no suggestion.
    String name = PathUtil.getFileName(myRunSettings.getConfigFileSystemDependentPath());
    return StringUtil.isEmptyOrSpaces(name) ? null : name;
  }
}
