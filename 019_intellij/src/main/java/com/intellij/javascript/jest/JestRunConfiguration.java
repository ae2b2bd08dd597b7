/*
 * Keeps the settings of a Jest run configuration in one JestRunSettings field, which
 * setRunSettings or reading from XML replaces whole. JestUtil handles validation and XML reading
 * and writing, the editor edits the settings, and getState wraps this configuration in a
 * JestRunState. getJestPackage picks the package at call time: the one chosen in the settings,
 * otherwise the one JestUtil finds for the resolved interpreter.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Jest run configuration: its settings, read and written as JestUtil's XML and checked by
 * JestUtil; its state runs the Jest package's bin with them.
 */
public class JestRunConfiguration extends RunConfigurationBase {
  /**
   * Starts from a builder with nothing set, so a new configuration holds default settings until
   * setRunSettings or readExternal replaces them.
   */
  @NotNull private JestRunSettings myRunSettings = JestRunSettings.builder().build();

  public JestRunConfiguration(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    super(project, factory, name);
  }

  @NotNull
  public JestRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull JestRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  /**
   * The package chosen in the settings, else the one found for the settings' interpreter.
   */
  @NotNull
  public NodePackage getJestPackage() {
    // A package set explicitly in the settings wins, and the interpreter is then not resolved at
    // all.
    NodePackage pkg = myRunSettings.getJestPackage();
    if (pkg != null) {
      return pkg;
    }
    // Only without an explicit package is the interpreter reference resolved against the project.
    // JestUtil then looks up a package for that interpreter.
    NodeJsInterpreter interpreter = myRunSettings.getInterpreterRef().resolve(getProject());
    return JestUtil.getJestPackage(getProject(), interpreter);
  }

  @NotNull
  @Override
  public JestRunConfigurationEditor getConfigurationEditor() {
    // A fresh editor is built on each call.
    return new JestRunConfigurationEditor(getProject());
  }

  @NotNull
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    // A new JestRunState wraps this configuration on each call.
    return new JestRunState(this);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    JestUtil.checkRunConfiguration(this);
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    // The base class reads its own part first. The settings are then replaced whole by what
    // JestUtil parses from the same element.
    super.readExternal(element);
    myRunSettings = JestUtil.readXml(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    // Mirrors readExternal's order: the base fields are written first, then JestUtil writes the
    // settings into the same element.
    super.writeExternal(element);
    JestUtil.writeXml(element, myRunSettings);
  }
}
