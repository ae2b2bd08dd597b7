/*
 * Links editor locations to grunt run configurations, accepting a location whose element lies in a
 * file the grunt service treats as a buildfile. setupConfigurationFromContext copies the
 * configuration's settings with that gruntfile's path and the "default" task, and names the
 * configuration after its tasks. isConfigurationFromContext builds a task set of the same
 * gruntfile and task and lets GruntService decide whether an existing configuration matches it.
 * setupConfigurationFromSettings is public so that settings and the matching name can be applied
 * together.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and recognizes grunt run configurations from a location inside a gruntfile; they run its "default" task.
 */
public class GruntRunConfigurationProducer extends RunConfigurationProducer<GruntRunConfiguration> {
  /**
   * A fixed one-entry list, used by both setup and matching so that the two agree on the task.
   */
  private static final List<String> DEFAULT_TASKS = Collections.singletonList("default");

  protected GruntRunConfigurationProducer() {
    super(GruntConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(GruntRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    // When the context lies in no gruntfile, no configuration is offered.
    PsiFile psiGruntfile = getGruntfile(context);
    if (psiGruntfile == null) {
      return false;
    }
    // The path is stored with the platform's separators.
    GruntRunSettings runSettings = new GruntRunSettings.Builder(configuration.getRunSettings())
      .setGruntfilePath(FileUtil.toSystemDependentName(psiGruntfile.getVirtualFile().getPath()))
      .setTasks(DEFAULT_TASKS)
      .build();
    // The gruntfile becomes the source element of the new configuration.
    sourceElement.set(psiGruntfile);
    setupConfigurationFromSettings(configuration, runSettings);
    return true;
  }

  public static void setupConfigurationFromSettings(@NotNull GruntRunConfiguration configuration,
                                                    @NotNull GruntRunSettings runSettings) {
    configuration.setRunSettings(runSettings);
    // The name follows the tasks, so ["default"] names the configuration "default".
    configuration.setName(buildName(runSettings.getTasks()));
  }

  @Override
  public boolean isConfigurationFromContext(GruntRunConfiguration configuration, ConfigurationContext context) {
    PsiFile psiGruntfile = getGruntfile(context);
    if (psiGruntfile == null) {
      return false;
    }
    GruntService service = GruntService.getInstance();
    // createEmptyFileStructure gives a structure for the gruntfile without listing its tasks.
    // Paired with "default", it describes what a configuration made from this context would run.
    JsbtTaskSet taskSet = new JsbtTaskSet(service.createEmptyFileStructure(psiGruntfile.getVirtualFile()), DEFAULT_TASKS);
    return service.isConfigurationMatched(configuration, taskSet);
  }

  /** A grunt configuration built from a context is preferred over every other one offered for it. */
  public boolean isPreferredConfiguration(ConfigurationFromContext self, ConfigurationFromContext other) {
    return true;
  }

  /** The gruntfile the context's element lies in, or null if it lies in no gruntfile. */
  @Nullable
  private static PsiFile getGruntfile(@NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    if (location == null) {
      return null;
    }
    PsiElement element = location.getPsiElement();
    // An invalid element is dropped before its containing file is asked for.
    if (!element.isValid()) {
      return null;
    }
    // A file element is used as it is; any other element gives its containing file, which may be
    // null.
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
    // isBuildfile decides by the virtual file, so a file without one never matches.
    return virtualFile != null && GruntService.getInstance().isBuildfile(virtualFile) ? file : null;
  }

  /** ["build", "lint"] becomes "build, lint"; an empty list is grunt's "default". */
  private static String buildName(@NotNull List<String> tasks) {
    return tasks.isEmpty() ? "default" : StringUtil.join(tasks, ", ");
  }
}
