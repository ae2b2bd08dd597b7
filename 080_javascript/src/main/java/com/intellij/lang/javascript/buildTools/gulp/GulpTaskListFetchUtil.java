/*
 * Lists a gulpfile's tasks by running gulp with the --tasks flag under the configured Node
 * interpreter, then parsing the printed tree into task names and their dependencies. listTasks
 * reads the per-project non-shared settings and hands them to doListTasks. doListTasks validates
 * the settings, builds the command line, launches the process and waits for output through
 * captureTasksFetchOutput. It then turns stdout into an ordered map via parseTasksOutput and wraps
 * each entry in a GulpTask that shares one GulpfileStructure. Failures surface as
 * GulpTaskFetchException. showError and hideError find, create or remove a run-console tab tied to
 * the GulpTaskListFetchFail, so showing the same failure twice brings the existing tab forward.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.google.common.base.Splitter;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.javascript.nodejs.BaseNodeJSFilter;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettings;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.util.CommandLineUtil;
import com.intellij.webcore.util.ProcessOutputCatcher;

import icons.JavaScriptLanguageIcons;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper; the private constructor below stops instantiation.
 */
public class GulpTaskListFetchUtil {

  private static final Logger LOG = Logger.getInstance(GulpTaskListFetchUtil.class);

  private GulpTaskListFetchUtil() {
  }

  /**
   * Settings are read fresh on each call, so edits take effect on the next listing. A failure is
   * logged by its description and rethrown unchanged, so callers still receive the exception.
   */
  @NotNull
  public static GulpfileStructure listTasks(@NotNull Project project, @NotNull VirtualFile gulpfile) throws GulpTaskFetchException {
    GulpNonSharedSettings settings = GulpNonSharedSettingsManager.getInstance(project).get();
    GulpfileStructure structure;
    try {
      long startTime = System.currentTimeMillis();
      structure = doListTasks(settings.getNodeInterpreterPath(), settings.getGulpPackageDirPath(), gulpfile);
      LOG.info(String.format("%s: %d tasks listed in %d ms",
                             gulpfile.getPath(),
                             structure.getTasks().size(),
                             System.currentTimeMillis() - startTime));
    }
    catch (GulpTaskFetchException e) {
      String description = e.getDescription();
      LOG.info(description);
      throw e;
    }
    return structure;
  }

  /**
   * Both checks always run, so a user with two bad settings sees both at once. An empty list means
   * the settings are usable.
   */
  @NotNull
  private static List<GulpInvalidSetting> checkSettings(@NotNull String nodeInterpreter,
                                                        @NotNull String gulpPackageDir) {
    List<GulpInvalidSetting> errorInfos = ContainerUtil.newArrayList();
    GulpInvalidSetting nodeInterpreterErrorInfo = validateNodeInterpreter(nodeInterpreter);
    if (nodeInterpreterErrorInfo != null) {
      errorInfos.add(nodeInterpreterErrorInfo);
    }
    GulpInvalidSetting gulpPackageErrorInfo = validateGulpPackageDir(gulpPackageDir);
    if (gulpPackageErrorInfo != null) {
      errorInfos.add(gulpPackageErrorInfo);
    }
    return errorInfos;
  }

  /**
   * Returns null when valid. A blank value gets the "specify" message. A value that is not an
   * absolute path to an existing regular file gets the "correctly" message, so a bare command name
   * such as "node" is rejected here.
   */
  @Nullable
  private static GulpInvalidSetting validateNodeInterpreter(@NotNull String nodeInterpreter) {
    String name = "Node interpreter";
    if (StringUtil.isEmptyOrSpaces(nodeInterpreter)) {
      return new GulpInvalidSetting(name, nodeInterpreter, "Please specify node interpreter");
    }
    File file = new File(nodeInterpreter);
    if (!file.isAbsolute() || !file.isFile()) {
      return new GulpInvalidSetting(name, nodeInterpreter, "Please specify node interpreter correctly");
    }
    return null;
  }

  /**
   * Returns null when valid. The value must be an absolute path to an existing directory; blank
   * and other invalid values get different messages.
   */
  @Nullable
  private static GulpInvalidSetting validateGulpPackageDir(@NotNull String gulpPackageDir) {
    String name = "Gulp package";
    if (StringUtil.isEmptyOrSpaces(gulpPackageDir)) {
      return new GulpInvalidSetting(name, gulpPackageDir, "Please specify gulp package");
    }
    File dir = new File(gulpPackageDir);
    if (!dir.isAbsolute() || !dir.isDirectory()) {
      return new GulpInvalidSetting(name, gulpPackageDir, "Please specify gulp package directory correctly");
    }
    return null;
  }

  @NotNull
  private static GulpfileStructure doListTasks(@NotNull String nodeInterpreter,
                                               @NotNull String gulpPackageDir,
                                               @NotNull VirtualFile gulpfile) throws GulpTaskFetchException {
    // Validation happens before any process is started, so a bad interpreter or package path never
    // reaches the launch step.
    List<GulpInvalidSetting> valueErrorInfos = checkSettings(nodeInterpreter, gulpPackageDir);
    if (!valueErrorInfos.isEmpty()) {
      throw GulpTaskFetchException.newInvalidSettings(valueErrorInfos);
    }
    String gulpfilePath = FileUtil.toSystemDependentName(gulpfile.getPath());
    GeneralCommandLine commandLine = createTasksFetchCommandLine(nodeInterpreter, gulpPackageDir, gulpfilePath);
    LOG.info("Fetching gulp tasks: " + commandLine.getCommandLineString());
    KillableColoredProcessHandler processHandler;
    try {
      // A launch failure becomes a fetch failure that carries the exception but neither a handler
      // nor output, since no process exists.
      processHandler = KillableColoredProcessHandler.create(commandLine);
    }
    catch (ExecutionException e) {
      throw GulpTaskFetchException.newFetchFail("cannot launch external process",
                                                gulpfilePath, commandLine, e, null, null);
    }
    // Timing starts after launch, so the reported seconds cover only the wait for output.
    long startTimeMillis = System.currentTimeMillis();
    ProcessOutput processOutput = captureTasksFetchOutput(processHandler);
    // Timeout is checked before the exit code, because a forcibly terminated process has no
    // meaningful exit status.
    if (processOutput.isTimeout()) {
      long duration = System.currentTimeMillis() - startTimeMillis;
      String message = String.format("timed limit exceeded (%.1f sec), external process was terminated forcibly",
                                     duration / 1000.0);
      throw GulpTaskFetchException.newFetchFail(message,
                                                gulpfilePath, commandLine, null, processHandler, processOutput);
    }
    if (processOutput.getExitCode() != 0) {
      throw GulpTaskFetchException.newFetchFail("external process finished with error exit code " + processOutput.getExitCode(),
                                                gulpfilePath, commandLine, null, processHandler, processOutput);
    }
    // The map keeps gulp's printing order, and ContainerUtil.map keeps that order in the task
    // list.
    Map<String, List<String>> data = parseTasksOutput(processOutput.getStdout());
    GulpfileStructure structure = new GulpfileStructure(gulpfile);
    List<GulpTask> tasks = ContainerUtil.map(data.entrySet(), new Function<Map.Entry<String, List<String>>, GulpTask>() {
      @Override
      public GulpTask fun(Map.Entry<String, List<String>> entry) {
        return new GulpTask(structure, entry.getKey(), entry.getValue());
      }
    });
    structure.setTasks(tasks);
    return structure;
  }

  /**
   * Parses gulp's tree output, where top-level lines start with a branch character and dependency
   * lines are indented one level. For example, "[x] ├─┬ build" followed by "[x] │ └── clean"
   * yields build -> [clean]. A repeated task name replaces the earlier dependency list but keeps
   * its first position, as LinkedHashMap does.
   */
  @NotNull
  public static LinkedHashMap<String, List<String>> parseTasksOutput(@NotNull String output) {
    List<String> lines = ContainerUtil.newArrayList(Splitter.on('\n').split(output));

    LinkedHashMap<String, List<String>> res = new LinkedHashMap<String, List<String>>();
    String topLevelName = null;
    List<String> children = null;

    for (String line : lines) {
      // The bracketed prefix is removed first, so the character tests below see the tree
      // characters at column 0.
      line = trimPrefix(line);
      if (line.isEmpty()) {
        continue;
      }
      char firstChar = line.charAt(0);
      // A new top-level entry closes the previous one; a task with no dependency lines gets an
      // empty list.
      if (isPseudoTreeStartChar(firstChar)) {
        if (topLevelName != null) {
          res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
        }
        // getName from index 0 takes everything after the first space. For "├─┬ build", the space
        // is at index 3, so the name is "build".
        topLevelName = getName(line, 0);
        children = null;
      }
      else if (line.length() >= 3 &&
               (firstChar == '\u2502' || firstChar == ' ') && line.charAt(1) == ' ' && isPseudoTreeStartChar(line.charAt(2))) {
        String childName = getName(line, 3);
        if (children == null) {
          children = ContainerUtil.newArrayList();
        }
        children.add(childName);
      }
      else {
        // Any other non-blank line, such as the "Tasks for" header, ends the current task so its
        // text is not mistaken for a dependency.
        if (topLevelName != null) {
          res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
          topLevelName = null;
          children = null;
        }
      }
    }
    // Flushes the last task, since no following line closed it.
    if (topLevelName != null) {
      res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
    }
    return res;
  }

  /**
   * Returns the rest of the line after the first space at or after fromInd, or null when there is
   * no such space.
   */
  @Nullable
  private static String getName(@NotNull String line, int fromInd) {
    int startInd = line.indexOf(' ', fromInd);
    if (startInd >= 0) {
      return line.substring(startInd + 1);
    }
    else {
      return null;
    }
  }

  /**
   * Matches the three box-drawing branch characters that open a tree entry. Takes an int, so
   * callers pass a char, which is widened.
   */
  private static boolean isPseudoTreeStartChar(int firstChar) {
    return firstChar == '\u251C' ||
           firstChar == '\u2514' ||
           firstChar == '\u250C';
  }

  /**
   * Strips a leading bracketed prefix and at most one following space, so "[x] ├ a" becomes "├ a".
   * The endInd check comes first, so an empty line returns before charAt(0) is reached. A ']' on a
   * line that does not start with '[' leaves the line unchanged.
   */
  @NotNull
  private static String trimPrefix(@NotNull String line) {
    int endInd = line.indexOf(']');
    if (endInd >= 0 && line.charAt(0) == '[') {
      if (endInd + 1 < line.length() && line.charAt(endInd + 1) == ' ') {
        endInd++;
      }
      return line.substring(endInd + 1);
    }
    else {
      return line;
    }
  }

  // Waits for the task list to appear in stdout; once it has, the process gets a short grace period before being terminated
  @NotNull
  private static ProcessOutput captureTasksFetchOutput(@NotNull BaseOSProcessHandler processHandler) {
    // The flag is written from the process listener's callback and read by the waiting loop, so an
    // atomic is used for cross-thread visibility.
    final AtomicBoolean taskOutputStarted = new AtomicBoolean(false);
    processHandler.addProcessListener(new ProcessAdapter() {
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // Only regular output is checked for the header; text in stderr or system messages does
        // not count as the task list starting.
        if ((outputType != ProcessOutputTypes.STDERR) && (outputType != ProcessOutputTypes.SYSTEM)) {
          String text = event.getText();
          if (text != null && text.contains("Tasks for")) {
            taskOutputStarted.set(true);
            // After the header is seen, the listener detaches so later chunks are not scanned.
            processHandler.removeProcessListener(this);
          }
        }
      }
    });
    // The listener is registered before startNotify, so the first chunk of output is not missed.
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    catcher.startNotify();
    final ProcessOutput output = catcher.getOutput();

    // Waits in steps of up to one second, at most 300 times, which is about five minutes. A true
    // result from run returns the collected output at once.
    for (int i = 0; i < 300; i++) {
      if (catcher.run(1000)) {
        return output;
      }

      // Leaves the loop within about a second after the header appears, instead of waiting for the
      // process to exit.
      if (taskOutputStarted.get()) {
        break;
      }
    }

    if (taskOutputStarted.get()) {
      if (!catcher.run(2000)) { // Block till process termination, or 2 seconds
        // If the process is still running after the grace period, it is killed. Output with an
        // empty stderr is then treated as a success with exit code 0, so the tasks printed so far
        // are parsed; any stderr text marks it as a timeout instead.
        catcher.terminateAndWait();
        if (output.getStderr().isEmpty()) {
          output.setExitCode(0);
        }
        else {
          output.setTimeout();
        }
      }
    }
    else {
      // The header never appeared within the whole wait, so the process is killed and the result
      // is reported as a timeout.
      catcher.terminateAndWait();
      output.setTimeout();
    }
    return output;
  }

  /**
   * Builds "<node> <pkg>/bin/gulp.js --no-color --gulpfile <path> --tasks" and runs it in the
   * gulpfile's folder. UTF-8 decoding keeps the box-drawing characters intact, and --no-color
   * keeps color escape codes out of the lines that parseTasksOutput tests.
   */
  @NotNull
  private static GeneralCommandLine createTasksFetchCommandLine(@NotNull String nodeInterpreter,
                                                                @NotNull String gulpPackageDir,
                                                                @NotNull String gulpfilePath) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
    CommandLineUtil.configureEnvironment(commandLine, true, Collections.<String, String>emptyMap());
    CommandLineUtil.setWorkingDirectory(commandLine, new File(gulpfilePath).getParentFile(), true);
    commandLine.setExePath(nodeInterpreter);
    String gulpMainFile = formatGulpMainFilePath(gulpPackageDir);
    commandLine.addParameter(gulpMainFile);
    commandLine.addParameter("--no-color");
    commandLine.addParameter("--gulpfile");
    commandLine.addParameter(PathUtil.driveLetterToLowerCase(gulpfilePath));
    commandLine.addParameter("--tasks");
    return commandLine;
  }

  @NotNull
  private static String formatGulpMainFilePath(@NotNull String gulpPackageDir) {
    // Example: gulpPackageDir is "C:\npm\gulp", final gulpMainFile is "C:\npm\gulp\bin\gulp.js"
    gulpPackageDir = FileUtil.toSystemDependentName(gulpPackageDir);
    // trimEnd drops one trailing separator, so "C:\npm\gulp\" gives the same result as
    // "C:\npm\gulp" with no doubled separator.
    return StringUtil.trimEnd(gulpPackageDir, File.separator) +
           File.separator + "bin" +
           File.separator + "gulp.js";
  }

  /**
   * Looks for a tab already linked to this failure and brings it forward. Otherwise it creates and
   * shows a new tab, then links it, so the next call finds it.
   */
  public static void showError(@NotNull Project project, @NotNull GulpTaskListFetchFail fetchFail) {
    RunContentManager runContentManager = ExecutionManager.getInstance(project).getContentManager();
    RunContentDescriptor descriptor = findDescriptor(runContentManager, fetchFail);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    if (descriptor != null) {
      runContentManager.toFrontRunContent(executor, descriptor);
    }
    else {
      descriptor = createDescriptor(project, fetchFail, executor);
      runContentManager.showRunContent(executor, descriptor);
      fetchFail.associateWith(descriptor);
    }
  }

  /**
   * Does nothing when the exception carries no fetch failure or when no linked tab is open.
   */
  public static void hideError(@NotNull Project project, @NotNull GulpTaskFetchException e) {
    GulpTaskListFetchFail fetchFail = e.getFetchFail();
    if (fetchFail == null) {
      return;
    }
    RunContentManager runContentManager = ExecutionManager.getInstance(project).getContentManager();
    RunContentDescriptor descriptor = findDescriptor(runContentManager, fetchFail);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    if (descriptor != null) {
      runContentManager.removeRunContent(executor, descriptor);
    }
  }

  /**
   * The console attaches to the process only if it is still running, so further output and the
   * termination message stream in. printFetchFail then writes the summary and any captured output.
   */
  @NotNull
  private static RunContentDescriptor createDescriptor(@NotNull Project project,
                                                       @NotNull GulpTaskListFetchFail fetchFail,
                                                       @NotNull Executor executor) {
    ConsoleView consoleView = createConsoleView(project);
    ProcessHandler processHandler = fetchFail.getProcessHandler();
    if (processHandler != null && !processHandler.isProcessTerminated()) {
      consoleView.attachToProcess(processHandler);
      ProcessTerminatedListener.attach(processHandler);
    }
    printFetchFail(project, consoleView, fetchFail);

    DefaultActionGroup actions = new DefaultActionGroup();
    // The toolbar is built from the action group before the group is filled; the actions are added
    // to the same group object afterwards.
    JPanel consoleComponent = createConsoleComponent(consoleView, actions);
    AnAction stopAction = ActionManager.getInstance().getAction("Stop");
    if (stopAction != null) {
      actions.add(stopAction);
    }
    actions.addAll(consoleView.createConsoleActions());

    RunContentDescriptor descriptor = new GulpRunContentDescriptor(
        consoleView,
        processHandler,
        consoleComponent);
    // The close action is added last because it needs the descriptor, which exists only at this
    // point.
    actions.add(new CloseAction(executor, descriptor, project));
    return descriptor;
  }

  /**
   * Linear scan over all open run tabs; returns the first one linked to the failure, or null.
   */
  @Nullable
  private static RunContentDescriptor findDescriptor(@NotNull RunContentManager runContentManager,
                                                     @NotNull GulpTaskListFetchFail fetchFail) {
    for (RunContentDescriptor descriptor : runContentManager.getAllDescriptors()) {
      if (fetchFail.isAssociatedWith(descriptor)) {
        return descriptor;
      }
    }
    return null;
  }

  /**
   * Tab with a fixed title and the gulp icon. Returning true from isContentReuseProhibited keeps
   * other run content from taking over this tab.
   */
  private static class GulpRunContentDescriptor extends RunContentDescriptor {

    public GulpRunContentDescriptor(@NotNull ConsoleView view,
                                    @Nullable ProcessHandler handler,
                                    @NotNull JPanel component) {
      super(view, handler, component, "Failed to list gulp tasks", JavaScriptLanguageIcons.BuildTools.Gulp16);
    }

    public boolean isContentReuseProhibited() {
      return true;
    }
  }


  /**
   * Writes a header naming the gulpfile, then the failure message, the command line and either the
   * process output or the launch exception text.
   */
  private static void printFetchFail(@NotNull Project project,
                                     @NotNull ConsoleView view,
                                     @NotNull GulpTaskListFetchFail fetchFail) {
    view.print("Failed to list gulp tasks in ", ConsoleViewContentType.NORMAL_OUTPUT);

    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemDependentName(fetchFail.getGulpfilePath()));
    // A gulpfile that still resolves is shown as a clickable link by its project-relative path;
    // otherwise the raw path is printed.
    if (file != null && file.isValid()) {
      view.printHyperlink(GulpUtil.getRelativePath(project, file),
                          new OpenFileHyperlinkInfo(project, file, -1, -1));
    }
    else {
      view.print(fetchFail.getGulpfilePath(), ConsoleViewContentType.NORMAL_OUTPUT);
    }

    view.print(": ", ConsoleViewContentType.NORMAL_OUTPUT);
    view.print(fetchFail.getMessage() + "\n\n", ConsoleViewContentType.ERROR_OUTPUT);

    view.print(fetchFail.getCommandLine().getCommandLineString(), ConsoleViewContentType.SYSTEM_OUTPUT);
    view.print("\n", ConsoleViewContentType.SYSTEM_OUTPUT);

    ProcessOutput output = fetchFail.getProcessOutput();
    if (output != null) {
      String stdout = output.getStdout();
      String stderr = output.getStderr();
      view.print(stdout, ConsoleViewContentType.NORMAL_OUTPUT);
      // Inserts a line break only when both streams have text and stdout lacks one, so stderr
      // starts on its own line.
      if (!stdout.isEmpty() && !stderr.isEmpty() && !stdout.endsWith("\n")) {
        view.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
      }
      view.print(stderr, ConsoleViewContentType.ERROR_OUTPUT);

      ProcessHandler processHandler = fetchFail.getProcessHandler();
      // The exit code is printed only for a finished process. For a running one, the terminated
      // listener attached in createDescriptor reports the exit later.
      if (processHandler == null || processHandler.isProcessTerminated()) {
        view.print("\nProcess finished with exit code " + output.getExitCode() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    }
    else {
      String message = fetchFail.getExecutionExceptionMessage();
      if (message != null) {
        view.print(message + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        // The "error=2" check adds a path hint only when the executable has no directory
        // separator, meaning it was given as a bare command name.
        if (message.contains("error=2")) {
          String exePath = fetchFail.getCommandLine().getExePath();
          if (!exePath.contains("\\") && !exePath.contains("/")) {
            /*
            Something like:
            Cannot run program "node": CreateProcess error=2, The system cannot find the file specified (in directory: C:\path\to\project)
            Looks like the "node" command isn't in your system path.
            */
            view.print("\nLooks like the \"" + exePath + "\" command isn't in your system path.\n", ConsoleViewContentType.NORMAL_OUTPUT);
          }
        }
      }
    }
  }

  /**
   * The Node.js filter is installed so file references in the output become links.
   */
  @NotNull
  private static ConsoleView createConsoleView(@NotNull Project project) {
    TextConsoleBuilder consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
    consoleBuilder.filters(new Filter[]{new BaseNodeJSFilter(project)});
    return consoleBuilder.getConsole();
  }

  @NotNull
  private static JPanel createConsoleComponent(@NotNull ConsoleView consoleView, @NotNull DefaultActionGroup actions) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(consoleView.getComponent(), BorderLayout.CENTER);
    // The false flag makes the toolbar vertical, which fits it at the left edge beside the
    // console.
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("unknown", actions, false);
    panel.add(actionToolbar.getComponent(), BorderLayout.WEST);
    return panel;
  }
}
