/*
 * Builds and recognizes gulp run configurations from the element under the caret or selected in a
 * view. Both the setup and the matching path go through createRunSettingsFromContext. It returns
 * null unless the element lies in a JS file that GulpService accepts as a build file. Otherwise it
 * copies the configuration's current settings and overrides only the gulpfile path and one task:
 * the task enclosing the element, or "default" when there is none. Setup stores those settings and
 * names the configuration after its tasks, while matching hands the derived settings to
 * GulpService for comparison.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.codeInsight.GulpfilePsiStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunConfigurationProducer extends RunConfigurationProducer<GulpRunConfiguration> {

  protected GulpRunConfigurationProducer() {
    super(GulpConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(GulpRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    // The configuration's own settings act as the template, so every field except the gulpfile
    // path and tasks carries over; sourceElement receives the enclosing task call or the whole
    // file.
    GulpRunSettings runSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, sourceElement);
    if (runSettings == null) {
      return false;
    }
    setupConfigurationFromSettings(configuration, runSettings);
    return true;
  }

  public static void setupConfigurationFromSettings(@NotNull GulpRunConfiguration configuration,
                                                    @NotNull GulpRunSettings runSettings) {
    configuration.setRunSettings(runSettings);
    // The name is derived from the tasks just set, so a configuration for task "build" is named
    // "build".
    configuration.setName(buildName(runSettings.getTasks()));
  }

  @Override
  public boolean isConfigurationFromContext(GulpRunConfiguration configuration,
                                            ConfigurationContext context) {
    // No source element is requested here, since matching only needs the derived settings.
    GulpRunSettings thisRunSettings = createRunSettingsFromContext(configuration.getRunSettings(), context, null);
    if (thisRunSettings == null) {
      return false;
    }
    return GulpService.getInstance().isConfigurationMatched(configuration, thisRunSettings);
  }

  /**
   * Returns true for every pair, so this producer's configuration is preferred over any competing
   * one for the same context.
   */
  public boolean isPreferredConfiguration(ConfigurationFromContext self, ConfigurationFromContext other) {
    return true;
  }

  @Nullable
  private static GulpRunSettings createRunSettingsFromContext(@NotNull GulpRunSettings templateRunSettings,
                                                             @NotNull ConfigurationContext context,
                                                             @Nullable Ref<PsiElement> sourceElement) {
    Location location = context.getLocation();
    if (location == null) {
      return null;
    }
    PsiElement element = location.getPsiElement();
    // A stale PSI element yields no settings, so neither setup nor matching succeeds.
    if (!element.isValid()) {
      return null;
    }
    JSFile psiGulpfile = getGulpfile(element);
    if (psiGulpfile == null) {
      return null;
    }
    VirtualFile virtualGulpfile = psiGulpfile.getVirtualFile();
    if (virtualGulpfile == null) {
      return null;
    }
    // Null when the element is not inside any task definition; otherwise the task name and the
    // call expression that declares it.
    Pair<String, JSCallExpression> taskPair = GulpfilePsiStructure.findEnclosingTask(element, psiGulpfile);
    GulpRunSettings.Builder builder = new GulpRunSettings.Builder(templateRunSettings);
    // Stored with platform-specific separators, so on Windows forward slashes become backslashes.
    builder.setGulpfilePath(FileUtil.toSystemDependentName(virtualGulpfile.getPath()));
    PsiElement leastEnclosingElement;
    if (taskPair != null) {
      builder.setTasks(Collections.singletonList(taskPair.getFirst()));
      leastEnclosingElement = taskPair.getSecond();
    } else {
      // Outside any task, for example on a top-level require, the configuration runs the "default"
      // task and points at the whole file.
      builder.setTasks(Collections.singletonList("default"));
      leastEnclosingElement = psiGulpfile;
    }
    // Only the setup path passes a ref, so only setup reports the narrowest element the
    // configuration was made from.
    if (sourceElement != null) {
      sourceElement.set(leastEnclosingElement);
    }
    return builder.build();
  }

  @Nullable
  private static JSFile getGulpfile(@NotNull PsiElement element) {
    // A file element is cast directly and any other element goes through its containing file; the
    // result stays null unless it is a JSFile with a virtual file that GulpService recognizes as a
    // build file.
    JSFile jsFile;
    if (element instanceof PsiFile) {
      jsFile = ObjectUtils.tryCast(element, JSFile.class);
    } else {
      jsFile = ObjectUtils.tryCast(element.getContainingFile(), JSFile.class);
    }
    if (jsFile != null && jsFile.getVirtualFile() != null && GulpService.getInstance().isBuildfile(jsFile.getVirtualFile())) {
      return jsFile;
    } else {
      return null;
    }
  }

  /**
   * An empty list gives "default"; ["build", "watch"] gives "build, watch".
   */
  private static String buildName(@NotNull List<String> tasks) {
    if (tasks.isEmpty()) {
      return "default";
    }
    return StringUtil.join(tasks, ", ");
  }
}
