/*
 * Run configuration for a Gulp task, holding a lazily created GulpRunSettings that GulpUtil reads
 * from and writes to XML. Cloning a configuration that is not its factory's template fills a blank
 * gulpfile path with the first gulpfile detected in the content roots. checkConfiguration and
 * getState both pair these run settings with the project-wide GulpNonSharedSettingsManager values,
 * so the interpreter and gulp package are not saved per configuration.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.InetSocketAddress;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunConfiguration extends LocatableConfigurationBase implements NodeDebugRunConfiguration {

  private final Project myProject;
  private GulpRunSettings myRunSettings;

  public GulpRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
    myProject = project;
  }

  @Override
  public RunConfiguration clone() {
    GulpRunConfiguration clone = (GulpRunConfiguration)super.clone();
    // Templates keep a blank gulpfile path; only concrete copies made from them get the detected
    // default.
    if (!clone.isTemplate()) {
      clone.detectDefaults();
    }
    return clone;
  }

  private void detectDefaults() {
    GulpRunSettings oldRunSettings = getRunSettings();
    // A path the user already set is never replaced; detection runs only for a blank path and
    // changes nothing when no gulpfile is found.
    if (StringUtil.isEmptyOrSpaces(oldRunSettings.getGulpfilePath())) {
      VirtualFile nonSharedGulpfile = GulpUtil.detectFirstGulpfileInContentRoots(myProject, false);
      if (nonSharedGulpfile != null) {
        // The builder starts from the old settings, so only the gulpfile path changes.
        GulpRunSettings.Builder builder = new GulpRunSettings.Builder(oldRunSettings);
        builder.setGulpfilePath(FileUtil.toSystemDependentName(nonSharedGulpfile.getPath()));
        myRunSettings = builder.build();
      }
    }
  }

  @NotNull
  public GulpRunSettings getRunSettings() {
    // Lazily builds default settings so callers never get null.
    if (myRunSettings == null) {
      myRunSettings = new GulpRunSettings.Builder().build();
    }
    return myRunSettings;
  }

  public void setRunSettings(@NotNull GulpRunSettings settings) {
    myRunSettings = settings;
  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    // The settings read from XML replace the current ones entirely.
    GulpRunSettings.Builder builder = GulpUtil.readFromXml(element);
    myRunSettings = builder.build();
  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Checks the field rather than calling getRunSettings, so a configuration whose settings were
    // never created writes no settings.
    if (myRunSettings != null) {
      GulpUtil.writeToXml(element, getRunSettings());
    }
  }

  private boolean isTemplate() {
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings template = runManager.getConfigurationTemplate(getFactory());
    // Compares by identity: only the exact template instance held by RunManager counts as the
    // template.
    return template.getConfiguration() == this;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    GulpUtil.checkConfiguration(GulpNonSharedSettingsManager.getInstance(myProject).get(), getRunSettings());
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new GulpRunConfigurationEditor(myProject);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return new GulpRunProfileState(environment, getRunSettings(), GulpNonSharedSettingsManager.getInstance(myProject).get());
  }

  @Nullable
  @Override
  public InetSocketAddress getDebugAddress() throws ExecutionException {
    return null;
  }
}
