/*
 * Stores and checks gulp run configurations. readFromXml and writeToXml keep the same child tags,
 * one value attribute each, with one "task" child per task and the environment variables written
 * by EnvironmentVariablesData. Whatever writeToXml saves, readFromXml gives back as a builder.
 * checkConfiguration throws at the first setting that cannot work, checking per-user paths before
 * the gulpfile.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettings;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class GulpUtil {
  /**
   * The tag names are the persisted format, so renaming one loses that value in configurations
   * already saved.
   */
  private static final String GULPFILE_TAG = "gulpfile";
  private static final String TASK_TAG = "task";
  private static final String ARGUMENTS_TAG = "pass-arguments";
  private static final String NODE_OPTIONS_TAG = "node-options";

  private GulpUtil() {
  }

  /** The gulpfile's path as the tool window and error consoles show it. */
  @NotNull
  public static String getRelativePath(@NotNull Project project, @NotNull VirtualFile gulpfile) {
    return JsbtUtil.getRelativePath(project, gulpfile);
  }

  /** The run settings stored by writeToXml under the configuration's element; what is missing keeps its default. */
  @NotNull
  public static GulpRunSettings.Builder readFromXml(@NotNull Element element) {
    GulpRunSettings.Builder builder = new GulpRunSettings.Builder();
    // An absent child gives null, which notNullize turns into "", so the builder never receives
    // null strings.
    builder.setGulpfilePath(StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, GULPFILE_TAG)));
    // Every "task" child is read in document order, so tasks keep the order writeToXml wrote them
    // in.
    builder.setTasks(JDOMExternalizerUtil.getChildrenValueAttributes(element, TASK_TAG));
    builder.setArguments(StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, ARGUMENTS_TAG)));
    builder.setNodeOptions(StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, NODE_OPTIONS_TAG)));
    builder.setEnvData(EnvironmentVariablesData.readExternal(element));
    return builder;
  }

  /**
   * Appends children to the element and does not clear it first, so it expects an element that
   * holds no earlier gulp settings.
   */
  public static void writeToXml(@NotNull Element element, @NotNull GulpRunSettings runSettings) {
    JDOMExternalizerUtil.addElementWithValueAttribute(element, GULPFILE_TAG, runSettings.getGulpfilePath());
    JDOMExternalizerUtil.addChildrenWithValueAttribute(element, TASK_TAG, runSettings.getTasks());
    JDOMExternalizerUtil.addElementWithValueAttribute(element, ARGUMENTS_TAG, runSettings.getArguments());
    JDOMExternalizerUtil.addElementWithValueAttribute(element, NODE_OPTIONS_TAG, runSettings.getNodeOptions());
    // Environment variables are written straight into the element, next to the tags above, where
    // readFromXml reads them back.
    runSettings.getEnvData().writeExternal(element);
  }

  /**
   * A gulp run needs an absolute node interpreter file, an absolute gulp package directory and a gulpfile; the first
   * one missing is reported.
   */
  public static void checkConfiguration(@NotNull GulpNonSharedSettings nonSharedSettings,
                                        @NotNull GulpRunSettings runSettings) throws RuntimeConfigurationError {
    File nodeInterpreter = new File(nonSharedSettings.getNodeInterpreterPath());
    // The blank check comes first because new File("  ") would be relative and give the less
    // direct reason. A bare "node" is rejected even if it is on the PATH, because isAbsolute() is
    // false for it.
    if (StringUtil.isEmptyOrSpaces(nonSharedSettings.getNodeInterpreterPath()) || !nodeInterpreter.isAbsolute() || !nodeInterpreter.isFile()) {
      throw new RuntimeConfigurationError("Please specify node interpreter correctly");
    }
    File gulpPackageDir = new File(nonSharedSettings.getGulpPackageDirPath());
    // A path to a file also fails here, because isDirectory() must hold.
    if (StringUtil.isEmptyOrSpaces(nonSharedSettings.getGulpPackageDirPath()) || !gulpPackageDir.isAbsolute() || !gulpPackageDir.isDirectory()) {
      throw new RuntimeConfigurationError("Please specify gulp package directory correctly");
    }
    // The gulpfile path need not be absolute. A relative one is tested against the IDE process's
    // working directory, not the project directory.
    if (StringUtil.isEmptyOrSpaces(runSettings.getGulpfilePath()) || !new File(runSettings.getGulpfilePath()).isFile()) {
      throw new RuntimeConfigurationError("Please specify gulpfile correctly");
    }
  }
}
