/*
 * The configuration holds one immutable VitestRunSettings, which setSettings or readConfiguration
 * replace as a whole; the interpreter, environment and package lookups all read from it.
 * readConfiguration and writeConfiguration map each setting to a value under one of the TAG__
 * names. On reading, missing values become empty strings, a null package or the project
 * interpreter. checkConfiguration runs the checks before a launch, and getState hands the
 * configuration to a VitestRunProfileState. The update-snapshot flag lives outside the settings
 * and is never written to the element, so it lasts only while the object is alive.
 */
package com.intellij.javascript.testing.vitest;

import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testing.JsTestConfigurationUtil;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Vitest run configuration: its settings, stored in the configuration's element, checked before a run, and the
 * state that runs Vitest with them.
 */
public class VitestRunConfiguration extends AbstractNodeTargetRunProfile {
  /**
   * These tag names are the stored format: renaming one makes configurations saved earlier read
   * that value as missing.
   */
  private static final String TAG__CONFIG_FILE = "config-file";
  private static final String TAG__NODE_INTERPRETER = "node-interpreter";
  private static final String TAG__NODE_OPTIONS = "node-options";
  private static final String TAG__VITEST_PACKAGE = "vitest-package";
  private static final String TAG__WORKING_DIR = "working-dir";
  private static final String TAG__VITEST_OPTIONS = "vitest-options";

  /**
   * The builder's defaults: the project interpreter, empty strings and all tests. They stay in
   * place until setSettings or readConfiguration replaces them.
   */
  private @NotNull VitestRunSettings mySettings = new VitestRunSettings.Builder().build();
  /** Set for one run that updates the snapshots; the run state clears it once it has added the option. */
  private boolean myOptionUpdateSnapshot;

  public VitestRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @Nullable String name) {
    super(project, factory, name);
  }

  public @NotNull VitestRunSettings getSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull VitestRunSettings settings) {
    mySettings = settings;
  }

  @Override
  public @Nullable NodeJsInterpreter getInterpreter() {
    // The reference is resolved again on each call, so a change to the project's interpreter is
    // picked up. The result is null when the reference resolves to nothing.
    return mySettings.getInterpreterRef().resolve(getProject());
  }

  @Override
  public @NotNull EnvironmentVariablesData getEnvData() {
    return mySettings.getEnvData();
  }

  /** The package chosen in the settings, else the first Vitest dependency found from the working directory. */
  public @NotNull NodePackage getOrDetectVitestPackage() {
    NodePackage pkg = mySettings.getVitestPackage();
    if (pkg != null) {
      return pkg;
    }
    // A blank working directory gives null, and so does a path with no file. Detection then runs
    // without a starting directory.
    VirtualFile workingDir = StringUtil.isEmptyOrSpaces(mySettings.getWorkingDir())
                             ? null : LocalFileSystem.getInstance().findFileByPath(mySettings.getWorkingDir());
    // Uses the interpreter as resolved now; this may be null.
    return VitestUtil.PKG_DESCRIPTOR.findFirstDirectDependencyPackage(getProject(), getInterpreter(), workingDir);
  }

  public boolean isOptionUpdateSnapshot() {
    return myOptionUpdateSnapshot;
  }

  /**
   * Not stored in the element and not part of the settings, so copying or reloading the settings
   * does not carry it.
   */
  public void setOptionUpdateSnapshot() {
    myOptionUpdateSnapshot = true;
  }

  public void clearOptionUpdateSnapshot() {
    myOptionUpdateSnapshot = false;
  }

  public @NotNull VitestConsoleProperties createTestConsoleProperties(@NotNull Executor executor,
                                                                     boolean usingTerminalConsole,
                                                                     @NotNull NodeTargetRun targetRun) {
    return new VitestConsoleProperties(this, executor, usingTerminalConsole, targetRun);
  }

  @Override
  public @NotNull SettingsEditor<VitestRunConfiguration> createConfigurationEditor() {
    // A new editor for each call; it works on the project, not on this instance.
    return new VitestRunConfigurationEditor(getProject());
  }

  @Override
  public @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return new VitestRunProfileState(this, environment, Collections.emptyList());
  }

  /**
   * The first failure is reported: the config file (only when one is set), the working directory, the interpreter,
   * the Vitest package, then the scope's own paths and names.
   */
  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // A blank config file is allowed and skips the check. Note that it passes false where the
    // working directory check passes true.
    if (!StringUtil.isEmptyOrSpaces(mySettings.getConfigFilePath())) {
      JsTestConfigurationUtil.validatePath(false, "configuration file", mySettings.getConfigFilePath());
    }
    JsTestConfigurationUtil.validatePath(true, "working directory", mySettings.getWorkingDir());
    // An interpreter reference that resolves to nothing arrives here as null and is reported by
    // this check.
    NodeJsLocalInterpreter.checkForRunConfiguration(getInterpreter());
    // When no package is chosen, the detected one is checked. A project without a Vitest
    // dependency fails here, before the scope is looked at.
    getOrDetectVitestPackage().validateForRunConfiguration(VitestUtil.PACKAGE_NAME);
    mySettings.getScope().validateForRunConfiguration(true);
  }

  @Override
  public void readConfiguration(@NotNull Element element) {
    VitestRunSettings.Builder builder = new VitestRunSettings.Builder();
    // notNullize turns a missing tag into "", because the builder's string setters take no null.
    builder.setConfigFilePath(StringUtil.notNullize(JsTestConfigurationUtil.readValue(element, TAG__CONFIG_FILE)));
    String interpreterRefName = JsTestConfigurationUtil.readValue(element, TAG__NODE_INTERPRETER);
    // No stored interpreter means the project's one.
    builder.setInterpreterRef(interpreterRefName == null ? NodeJsInterpreterRef.createProjectRef()
                                                         : NodeJsInterpreterRef.create(interpreterRefName));
    builder.setNodeOptions(StringUtil.notNullize(JsTestConfigurationUtil.readValue(element, TAG__NODE_OPTIONS)));
    String vitestPackage = JsTestConfigurationUtil.readValue(element, TAG__VITEST_PACKAGE);
    // A missing tag keeps the package null, so getOrDetectVitestPackage searches the project at
    // run time.
    builder.setVitestPackage(vitestPackage == null ? null : VitestUtil.PKG_DESCRIPTOR.createPackage(vitestPackage));
    builder.setWorkingDir(StringUtil.notNullize(JsTestConfigurationUtil.readValue(element, TAG__WORKING_DIR)));
    builder.setVitestOptions(StringUtil.notNullize(JsTestConfigurationUtil.readValue(element, TAG__VITEST_OPTIONS)));
    // The environment and the scope read their own values from the same element, in their own
    // formats.
    builder.setEnvData(EnvironmentVariablesData.readExternal(element));
    builder.setScope(JsTestRunScope.Companion.readExternal(element));
    // build also converts the config file and working directory paths to forward slashes.
    mySettings = builder.build();
  }

  /** Empty values are left out, so they read back as empty; paths are written with forward slashes. */
  @Override
  public void writeConfiguration(@NotNull Element element) {
    VitestRunSettings settings = mySettings;
    writeNotEmpty(element, TAG__CONFIG_FILE, FileUtil.toSystemIndependentName(settings.getConfigFilePath()));
    // The interpreter is always written; a missing tag on read would fall back to the project
    // interpreter.
    JsTestConfigurationUtil.writeValue(element, TAG__NODE_INTERPRETER, settings.getInterpreterRef().getReferenceName());
    writeNotEmpty(element, TAG__NODE_OPTIONS, settings.getNodeOptions());
    NodePackage vitestPackage = settings.getVitestPackage();
    // Written only when the user chose a package, so a detected package is never saved.
    if (vitestPackage != null) {
      JsTestConfigurationUtil.writeValue(element, TAG__VITEST_PACKAGE, vitestPackage.getSystemIndependentPath());
    }
    // Goes through writeValue directly, unlike the config file, so an empty working directory is
    // not filtered out here.
    JsTestConfigurationUtil.writeValue(element, TAG__WORKING_DIR, FileUtil.toSystemIndependentName(settings.getWorkingDir()));
    writeNotEmpty(element, TAG__VITEST_OPTIONS, settings.getVitestOptions());
    settings.getEnvData().writeExternal(element);
    settings.getScope().writeExternal(element);
  }

  private static void writeNotEmpty(@NotNull Element element, @NotNull String tagName, @NotNull String value) {
    // An empty value writes nothing; readConfiguration's notNullize then reads the missing tag
    // back as "".
    if (!value.isEmpty()) {
      JsTestConfigurationUtil.writeValue(element, tagName, value);
    }
  }
}
