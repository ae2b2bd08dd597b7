/*
 * Implements a gulp run configuration whose options live in a GulpRunSettings value, created empty
 * on first use and replaced as a whole through a builder copy. The value is read from and written
 * to XML through GulpUtil. When a configuration other than the project's template is cloned, the
 * first gulpfile found in the content roots is filled in if none is set. Static helpers find the
 * project's gulp template configuration through RunManager; the settings dialog uses them to load
 * and store node options. Checking and launching combine these run settings with the project-wide
 * non-shared gulp settings.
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
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.net.InetSocketAddress;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunConfiguration extends LocatableConfigurationBase implements NodeDebugRunConfiguration {
  private static final Logger LOG = Logger.getInstance(GulpRunConfiguration.class);
  private final Project myProject;

  /**
   * Null until readExternal, setRunSettings or getRunSettings assigns it, and writeExternal writes
   * nothing while it is null.
   */
  @Nullable
  private GulpRunSettings myRunSettings;

  public GulpRunConfiguration(@NotNull final Project project, final ConfigurationFactory factory, final String name) {
    super(project, factory, name);
    myProject = project;
  }

  @Override
  public RunConfiguration clone() {
    // The template is skipped, so it keeps an empty gulpfile path. Configurations cloned from it
    // get a detected gulpfile instead.
    final GulpRunConfiguration clone = (GulpRunConfiguration)super.clone();
    if (!clone.isTemplate()) {
      clone.detectDefaults();
    }
    return clone;
  }

  /**
   * Acts only when the gulpfile path is blank, and leaves every other setting unchanged. The
   * detected path is stored with system-dependent separators, for example "/p/gulpfile.js" becomes
   * "\p\gulpfile.js" on Windows. If no gulpfile is found, the settings stay as they were.
   */
  private void detectDefaults() {
    final GulpRunSettings runSettings = getRunSettings();
    if (StringUtil.isEmptyOrSpaces(runSettings.getGulpfilePath())) {
      final VirtualFile gulpfile = GulpService.getInstance().detectFirstBuildfileInContentRoots(myProject, false);
      if (gulpfile != null) {
        final GulpRunSettings.Builder builder = new GulpRunSettings.Builder(runSettings);
        builder.setGulpfilePath(FileUtil.toSystemDependentName(gulpfile.getPath()));
        myRunSettings = builder.build();
      }
    }
  }

  @NotNull
  public GulpRunSettings getRunSettings() {
    if (myRunSettings == null) {
      myRunSettings = new GulpRunSettings.Builder().build();
    }
    //noinspection ConstantConditions
    return myRunSettings;
  }

  public void setRunSettings(@NotNull final GulpRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @Override
  public void readExternal(final Element element) throws InvalidDataException {
    super.readExternal(element);
    // The settings are always rebuilt from the element, which replaces any earlier value.
    final GulpRunSettings.Builder builder = GulpUtil.readFromXml(element);
    myRunSettings = builder.build();
  }

  @Override
  public void writeExternal(final Element element) throws WriteExternalException {
    super.writeExternal(element);
    if (myRunSettings != null) {
      GulpUtil.writeToXml(element, getRunSettings());
    }
  }

  private boolean isTemplate() {
    // Compares by identity with the configuration RunManager holds as the gulp template, so an
    // equal copy does not count.
    return getTemplateRunConfiguration(myProject) == this;
  }

  @Nullable
  private static GulpRunConfiguration getTemplateRunConfiguration(@NotNull final Project project) {
    final RunManager runManager = RunManager.getInstance(project);
    final RunnerAndConfigurationSettings templateSettings = runManager.getConfigurationTemplate(GulpConfigurationType.getFactory());
    final RunConfiguration rc = templateSettings.getConfiguration();
    // Logs a warning and returns null if the template from RunManager is not a
    // GulpRunConfiguration, and callers must handle that null.
    if (!(rc instanceof GulpRunConfiguration)) {
      LOG.warn("No Gulp.js template run configuration found: " + rc);
      return null;
    }
    return (GulpRunConfiguration)rc;
  }

  @Nullable
  public static GulpRunSettings getTemplateRunSettings(@NotNull final Project project) {
    final GulpRunConfiguration rc = getTemplateRunConfiguration(project);
    return rc != null ? rc.getRunSettings() : null;
  }

  public static void setTemplateRunSettings(@NotNull final Project project, @NotNull GulpRunSettings runSettings) {
    final GulpRunConfiguration rc = getTemplateRunConfiguration(project);
    if (rc != null) {
      rc.setRunSettings(runSettings);
    }
  }

  public void checkConfiguration() throws RuntimeConfigurationException {
    // The manager keeps one non-shared setting for the project, the same for every gulpfile.
    GulpUtil.checkConfiguration(GulpNonSharedSettingsManager.getInstance(myProject).get(), getRunSettings());
  }

  @Nullable
  public VirtualFile getGulpfile() {
    // getGulpfilePath is stored system-dependent, as detectDefaults writes it, so it is converted
    // to '/' separators before lookup. Returns null if no such file exists.
    return LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(getRunSettings().getGulpfilePath()));
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new GulpRunConfigurationEditor(myProject);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull final Executor executor, @NotNull final ExecutionEnvironment environment) throws ExecutionException {
    // The non-shared settings are read at launch time, so changes saved in the settings dialog
    // apply to the next run.
    return new GulpRunProfileState(environment, getRunSettings(), GulpNonSharedSettingsManager.getInstance(myProject).get());
  }

  // ---------- implementation of NodeDebugRunConfiguration ----------

  @Nullable
  @Override
  public InetSocketAddress getDebugAddress() throws ExecutionException {
    return null;
  }
}
