/*
 * Runs grunt-cli under Node.js with --help and turns the task listing it prints into a
 * GruntfileStructure. fetchStructure checks the package, builds the command line through
 * createGruntCommandLine, adds --help, waits for the process and maps each kind of failure to a
 * JsbtTaskFetchException before it parses anything. A bad package, or a command line that cannot
 * be built, becomes InvalidSettingsException. A failed start, a timeout, a gruntfile that does not
 * load, a non-zero exit code or output with no task list gets a generic or syntax-error exception.
 * parseAvailableTasks works on the output text alone.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the tasks of a gruntfile: node runs grunt-cli's bin/grunt with --help on the gruntfile, and the "Available
 * tasks" section grunt prints is read into the structure.
 */
public final class GruntTaskStructureUtil {
  /**
   * One minute. It is passed to runProcess, and the result's isTimeout is checked afterwards.
   */
  private static final int TIMEOUT_MILLIS = 60_000;
  private static final String AVAILABLE_TASKS = "Available tasks";
  /**
   * Suffix grunt puts after a multi task's description; it is cut off before the description is
   * stored.
   */
  private static final String MULTI_TASK_MARK = " *";
  /**
   * Must match a whole description. Group 1 holds the quoted names: Alias for "jshint", "concat"
   * tasks. gives group 1 as "jshint", "concat". A single name ends in "task." instead.
   */
  private static final Pattern ALIAS = Pattern.compile("Alias for (\"[^\"]*\"(?:, \"[^\"]*\")*) tasks?\\.");
  /**
   * Finds each quoted name inside ALIAS's group 1 and captures it without the quotes.
   */
  private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

  private GruntTaskStructureUtil() {
  }

  @NotNull
  public static GruntfileStructure fetchStructure(@NotNull Project project,
                                                  @Nullable NodeJsInterpreter interpreter,
                                                  @NotNull String nodeOptions,
                                                  @NotNull NodePackage gruntCliPackage,
                                                  @NotNull VirtualFile gruntfile,
                                                  @NotNull EnvironmentVariablesData envData) throws JsbtTaskFetchException {
    // The package is checked against the first package name of GRUNT. Any message means the
    // package cannot be used, and it is reported as a settings problem.
    String packageError = gruntCliPackage.getErrorMessage(GruntUtil.GRUNT.getPackageNames().get(0));
    if (packageError != null) {
      throw new InvalidSettingsException(gruntfile, packageError);
    }
    GeneralCommandLine commandLine;
    try {
      // Failures while building the command line, such as no interpreter or no bin/grunt, are
      // reported as settings errors, not as run errors.
      commandLine = createGruntCommandLine(interpreter, nodeOptions, gruntCliPackage,
                                           new File(FileUtil.toSystemDependentName(gruntfile.getPath())), envData);
    }
    catch (ExecutionException e) {
      throw new InvalidSettingsException(gruntfile, e.getMessage());
    }
    // Appended after the --gruntfile pair so that grunt prints its help, which holds the task
    // list, instead of running tasks.
    commandLine.addParameter("--help");
    ProcessOutput output;
    try {
      // Blocks the calling thread for up to TIMEOUT_MILLIS. The true argument asks for the process
      // to be destroyed when it times out.
      output = new CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MILLIS, true);
    }
    catch (ExecutionException e) {
      throw JsbtTaskFetchException.newGenericException(gruntfile, "Cannot run " + commandLine.getCommandLineString() + ": " + e.getMessage());
    }
    if (output.isTimeout()) {
      throw JsbtTaskFetchException.newGenericException(gruntfile, "Listing grunt tasks timed out: " + commandLine.getCommandLineString());
    }
    String stdout = output.getStdout();
    // A gruntfile grunt cannot load shows on stdout's first line as Loading "..." ...
    // tasks...ERROR. Checking this before the exit code turns that case into a syntax error. With
    // no newline, indexOf gives -1, Math.max makes the prefix empty, and the check fails instead
    // of throwing.
    if (stdout.startsWith("Loading \"") && stdout.substring(0, Math.max(stdout.indexOf('\n'), 0)).endsWith("tasks...ERROR")) {
      throw JsbtTaskFetchException.newBuildfileSyntaxError(gruntfile);
    }
    // Both streams go into the message so that grunt's own error text reaches the user.
    if (output.getExitCode() != 0) {
      throw JsbtTaskFetchException.newGenericException(gruntfile, "Grunt finished with exit code " + output.getExitCode() + ":\n" +
                                                                  stdout + output.getStderr());
    }
    // Null only when no "Available tasks" line appears at all; an empty list is a valid result for
    // a gruntfile without tasks.
    List<GruntfileStructure.Task> tasks = parseAvailableTasks(stdout);
    if (tasks == null) {
      throw JsbtTaskFetchException.newGenericException(gruntfile, "No task list in grunt's output:\n" + stdout + output.getStderr());
    }
    return new GruntfileStructure(gruntfile, tasks);
  }

  /**
   * node [node options] &lt;grunt-cli&gt;/bin/grunt --no-color --gruntfile &lt;gruntfile&gt;, run in the gruntfile's directory
   * with the given environment; the caller adds grunt's own arguments.
   */
  @NotNull
  public static GeneralCommandLine createGruntCommandLine(@Nullable NodeJsInterpreter interpreter,
                                                          @NotNull String nodeOptions,
                                                          @NotNull NodePackage gruntCliPackage,
                                                          @NotNull File gruntfile,
                                                          @NotNull EnvironmentVariablesData envData) throws ExecutionException {
    // No command line can be built without an interpreter. The ExecutionException lets
    // fetchStructure report this as a settings error.
    if (interpreter == null) {
      throw new ExecutionException("Please specify Node.js interpreter correctly");
    }
    File gruntBin = gruntCliPackage.findBinFile("grunt", "bin" + File.separator + "grunt");
    if (gruntBin == null) {
      // A null result means the package has no grunt script; the message names the package
      // directory.
      throw new ExecutionException("No bin/grunt in the grunt-cli package " + gruntCliPackage.getSystemDependentPath());
    }
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    commandLine.withWorkDirectory(gruntfile.getParentFile());
    envData.configureCommandLine(commandLine, true);
    // Makes node for this interpreter the executable, so the parameters added below are node's
    // arguments.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    if (!nodeOptions.trim().isEmpty()) {
      // Node options go before the grunt script so that node reads them, not grunt.
      commandLine.addParameters(ParametersListUtil.parse(nodeOptions.trim()));
    }
    // Everything after the script path is read by grunt. --no-color keeps color escape codes out
    // of the text parseAvailableTasks reads.
    commandLine.addParameter(gruntBin.getPath());
    commandLine.addParameter("--no-color");
    commandLine.addParameter("--gruntfile");
    commandLine.addParameter(gruntfile.getPath());
    return commandLine;
  }

  /**
   * Reads the "Available tasks" section of `grunt --help`: one task a line, its name right-aligned before its
   * description ("      build  Builds the app."), a description going on in lines indented to the description column,
   * " *" after the description of a multi task, "Alias for "a", "b" tasks." as the description of an alias, and
   * "(no tasks found)" for none; a blank line ends the section. Null when the output has no such section.
   */
  @Nullable
  static List<GruntfileStructure.Task> parseAvailableTasks(@NotNull String output) {
    // Removing CR makes Windows line endings split the same way. The -1 limit keeps trailing empty
    // strings, which can only act as a section end.
    String[] lines = output.replace("\r", "").split("\n", -1);
    int start = -1;
    for (int i = 0; i < lines.length; i++) {
      // The header is found by trimmed equality anywhere in the output, so usage and options text
      // before it is skipped.
      if (lines[i].trim().equals(AVAILABLE_TASKS)) {
        start = i + 1;
        break;
      }
    }
    if (start < 0) {
      return null;
    }
    List<String> names = new ArrayList<>();
    List<StringBuilder> descriptions = new ArrayList<>();
    // Raw column where the last task's description starts. It is -1 before any task and after a
    // task with no description; since an indent is never negative, no line can continue such a
    // task.
    int descriptionColumn = -1;
    for (int i = start; i < lines.length; i++) {
      String line = lines[i];
      String text = line.trim();
      if (text.isEmpty()) {
        break;
      }
      // text is trimmed, so its first character first appears exactly at the line's indent.
      int indent = line.indexOf(text.charAt(0));
      // Trace: for "      build  Builds the app." the indent is 6, name is "build" and
      // descriptionColumn is 13. A next line indented 13 with "and more" is appended, giving
      // "Builds the app. and more".
      if (!names.isEmpty() && indent == descriptionColumn) {
        descriptions.get(descriptions.size() - 1).append(' ').append(text);
        continue;
      }
      // A non-continuation line starting with "(", such as "(no tasks found)", adds no task.
      if (text.startsWith("(")) {
        continue;
      }
      int nameEnd = text.indexOf(' ');
      String name = nameEnd < 0 ? text : text.substring(0, nameEnd);
      String description = nameEnd < 0 ? "" : text.substring(nameEnd).trim();
      // The search starts after the name, so text of the description that also occurs inside the
      // name cannot give a wrong column.
      descriptionColumn = nameEnd < 0 ? -1 : line.indexOf(description, indent + name.length());
      names.add(name);
      descriptions.add(new StringBuilder(description));
    }
    List<GruntfileStructure.Task> tasks = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      String description = descriptions.get(i).toString();
      // The marker is cut before alias matching because ALIAS must match the whole description.
      boolean multiTask = description.endsWith(MULTI_TASK_MARK);
      if (multiTask) {
        description = description.substring(0, description.length() - MULTI_TASK_MARK.length());
      }
      List<String> aliasedTasks = new ArrayList<>();
      Matcher alias = ALIAS.matcher(description);
      // Any other description keeps an empty alias list.
      if (alias.matches()) {
        Matcher quoted = QUOTED.matcher(alias.group(1));
        while (quoted.find()) {
          aliasedTasks.add(quoted.group(1));
        }
      }
      tasks.add(new GruntfileStructure.Task(names.get(i), description, multiTask, aliasedTasks));
    }
    return tasks;
  }

  /** The settings given cannot list tasks: no interpreter, or no grunt-cli package. */
  private static final class InvalidSettingsException extends JsbtTaskFetchException {
    private InvalidSettingsException(@NotNull VirtualFile gruntfile, @NotNull String description) {
      super(gruntfile, description, true);
    }
  }
}
