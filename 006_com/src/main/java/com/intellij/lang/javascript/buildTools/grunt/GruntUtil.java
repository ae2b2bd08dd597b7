/*
 * Collects grunt helpers used by both task listing and run configurations: the grunt-cli package
 * descriptor, access to the per-user package choice, and the XML form of GruntRunSettings.
 * writeToXml stores each setting as a child element with a value attribute, named by the tag
 * constants. readFromXml reads the same names back into a builder, so the two methods must keep
 * using the same tags. Environment variables are written and read by EnvironmentVariablesData on
 * the same element.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GruntUtil {
  /** The package that runs gruntfiles. */
  public static final NodePackageDescriptor GRUNT = new NodePackageDescriptor("grunt-cli");

  /**
   * These are the child element names of stored configurations. Renaming one would leave settings
   * already stored under the old name unread.
   */
  private static final String INTERPRETER_TAG = "node-interpreter";
  private static final String NODE_OPTIONS_TAG = "node-options";
  private static final String GRUNTFILE_TAG = "gruntfile";
  private static final String TASK_TAG = "task";
  private static final String FORCE_TAG = "force";
  private static final String VERBOSE_TAG = "verbose";

  private GruntUtil() {
  }

  /** The grunt-cli package chosen for the project, or else the one found for the interpreter near the gruntfile. */
  @NotNull
  public static GruntNonSharedSettings getGruntPackage(@NotNull Project project,
                                                       @Nullable NodeJsInterpreter interpreter,
                                                       @Nullable VirtualFile contextGruntfile) {
    // Delegates to the project's settings manager. The interpreter and the gruntfile may both be
    // null.
    return GruntNonSharedSettingsManager.getInstance(project).get(interpreter, contextGruntfile);
  }

  public static void setGruntPackage(@NotNull Project project, @NotNull NodePackage gruntCliPackage) {
    // Only the package's system-dependent path is handed to the manager.
    GruntNonSharedSettingsManager.getInstance(project).set(gruntCliPackage.getSystemDependentPath());
  }

  /** The run settings stored by writeToXml under the configuration's element; what is missing keeps its default. */
  @NotNull
  public static GruntRunSettings.Builder readFromXml(@NotNull Element element) {
    GruntRunSettings.Builder builder = new GruntRunSettings.Builder();
    String interpreter = JDOMExternalizerUtil.getFirstChildValueAttribute(element, INTERPRETER_TAG);
    // A missing or blank interpreter name leaves the builder's interpreter at its default.
    if (!StringUtil.isEmptyOrSpaces(interpreter)) {
      builder.setInterpreterRef(NodeJsInterpreterRef.create(interpreter));
    }
    // notNullize turns a missing child into an empty string, so a missing node-options element
    // gives no options.
    builder.setNodeOptions(StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, NODE_OPTIONS_TAG)));
    builder.setGruntfilePath(StringUtil.notNullize(JDOMExternalizerUtil.getFirstChildValueAttribute(element, GRUNTFILE_TAG)));
    builder.setTasks(JDOMExternalizerUtil.getChildrenValueAttributes(element, TASK_TAG));
    // parseBoolean gives false for a missing element and for any text other than "true" in any
    // case.
    builder.setForceExecution(Boolean.parseBoolean(JDOMExternalizerUtil.getFirstChildValueAttribute(element, FORCE_TAG)));
    builder.setVerboseMode(Boolean.parseBoolean(JDOMExternalizerUtil.getFirstChildValueAttribute(element, VERBOSE_TAG)));
    builder.setEnvData(EnvironmentVariablesData.readExternal(element));
    return builder;
  }

  public static void writeToXml(@NotNull Element element, @NotNull GruntRunSettings runSettings) {
    // The interpreter is stored by reference name, which readFromXml turns back into a reference
    // with NodeJsInterpreterRef.create.
    JDOMExternalizerUtil.addElementWithValueAttribute(element, INTERPRETER_TAG, runSettings.getInterpreterRef().getReferenceName());
    JDOMExternalizerUtil.addElementWithValueAttribute(element, NODE_OPTIONS_TAG, runSettings.getNodeOptions());
    JDOMExternalizerUtil.addElementWithValueAttribute(element, GRUNTFILE_TAG, runSettings.getGruntfilePath());
    // Each task is stored as its own task child element.
    JDOMExternalizerUtil.addChildrenWithValueAttribute(element, TASK_TAG, runSettings.getTasks());
    JDOMExternalizerUtil.addElementWithValueAttribute(element, FORCE_TAG, String.valueOf(runSettings.isForceExecution()));
    JDOMExternalizerUtil.addElementWithValueAttribute(element, VERBOSE_TAG, String.valueOf(runSettings.isVerboseMode()));
    runSettings.getEnvData().writeExternal(element);
  }
}
