/*
 * Keeps a GruntRunSettings object that is read through getRunSettings, swapped through
 * setRunSettings, and saved and loaded through GruntUtil's XML helpers. getState resolves the
 * interpreter and the per-user grunt-cli package and hands them with the settings to
 * GruntRunProfileState. Static helpers reach the project's template configuration through
 * RunManager so that other code can read or replace the template's settings. clone fills in a
 * gruntfile path for copies that have none.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grunt run configuration. Its settings object is replaced as a whole through GruntRunSettings.Builder and created
 * lazily on first access; the project's template configuration holds the settings used to list tasks.
 */
public class GruntRunConfiguration extends LocatableConfigurationBase {
  /**
   * Used for the template lookup, gruntfile detection, the settings editor and the package lookup
   * in getState.
   */
  private final Project myProject;
  /**
   * Null until the settings are first read, set or loaded; writeExternal relies on this to skip
   * settings nobody touched.
   */
  @Nullable
  private GruntRunSettings myRunSettings;

  public GruntRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    super(project, factory, name);
    myProject = project;
  }

  /** A clone other than the template gets the first gruntfile of the content roots when it has none. */
  @Override
  public RunConfiguration clone() {
    GruntRunConfiguration clone = (GruntRunConfiguration)super.clone();
    // The template itself is skipped, and a path that is already set is left alone.
    if (getTemplateRunConfiguration(myProject) != this && StringUtil.isEmptyOrSpaces(clone.getRunSettings().getGruntfilePath())) {
      // A null result leaves the clone's path empty.
      VirtualFile gruntfile = GruntService.getInstance().detectFirstBuildfileInContentRoots(myProject, false);
      if (gruntfile != null) {
        // A new settings object built from the clone's own replaces the clone's reference, so the
        // object the original holds is not changed.
        clone.myRunSettings = new GruntRunSettings.Builder(clone.getRunSettings())
          .setGruntfilePath(FileUtil.toSystemDependentName(gruntfile.getPath()))
          .build();
      }
    }
    return clone;
  }

  @NotNull
  public GruntRunSettings getRunSettings() {
    // The field is read once into a local, so the null check and the return use the same value.
    GruntRunSettings runSettings = myRunSettings;
    if (runSettings == null) {
      // On first access default settings replace null, and from then on writeExternal writes them.
      myRunSettings = runSettings = new GruntRunSettings.Builder().build();
    }
    return runSettings;
  }

  public void setRunSettings(@NotNull GruntRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // Anything the element lacks takes the builder's default.
    myRunSettings = GruntUtil.readFromXml(element).build();
  }

  /** Settings never set nor read are not written. */
  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    if (myRunSettings != null) {
      GruntUtil.writeToXml(element, myRunSettings);
    }
  }

  /** The gruntfile at the configured path, or null if there is none. */
  @Nullable
  public VirtualFile getGruntfile() {
    // The stored path uses the platform's separators, and it is turned back to '/' form for
    // LocalFileSystem. A path with no file behind it gives null.
    return LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(getRunSettings().getGruntfilePath()));
  }

  @Nullable
  private static GruntRunConfiguration getTemplateRunConfiguration(@NotNull Project project) {
    // The instanceof check below covers a template whose configuration is of another class.
    RunnerAndConfigurationSettings templateSettings = RunManager.getInstance(project).getConfigurationTemplate(GruntConfigurationType.getInstance());
    RunConfiguration rc = templateSettings.getConfiguration();
    return rc instanceof GruntRunConfiguration ? (GruntRunConfiguration)rc : null;
  }

  /** The settings of the project's template configuration (default settings if there is none). */
  @NotNull
  public static GruntRunSettings getTemplateRunSettings(@NotNull Project project) {
    GruntRunConfiguration rc = getTemplateRunConfiguration(project);
    // Without a template, the default settings returned belong to no configuration.
    return rc != null ? rc.getRunSettings() : new GruntRunSettings.Builder().build();
  }

  public static void setTemplateRunSettings(@NotNull Project project, @NotNull GruntRunSettings runSettings) {
    GruntRunConfiguration rc = getTemplateRunConfiguration(project);
    // Without a template, the given settings are not stored anywhere.
    if (rc != null) {
      rc.setRunSettings(runSettings);
    }
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new GruntRunConfigurationEditor(myProject);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    GruntRunSettings runSettings = getRunSettings();
    // getGruntfile may be null here; the manager picks the package for the resolved interpreter
    // and this gruntfile.
    GruntNonSharedSettings nonSharedSettings =
      GruntNonSharedSettingsManager.getInstance(myProject).get(runSettings.getInterpreterRef().resolve(myProject), getGruntfile());
    return new GruntRunProfileState(environment, runSettings, nonSharedSettings);
  }
}
