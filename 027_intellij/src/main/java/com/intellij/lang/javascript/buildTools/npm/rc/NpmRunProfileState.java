/*
 * Builds and launches a package-manager process for an npm run configuration, and shows its output
 * in a console. The Node interpreter is resolved once in the constructor. execute(configurator)
 * then builds the command line through createCommandLine and configureCommandLine, starts a
 * process handler, attaches a filtered console and folds the long command line into a short
 * placeholder. The synchronous execute(Executor, runner) only unwraps the promise-based one. When
 * a debug configurator is given, package.json scripts are scanned for the NODE_DEBUG_OPTION
 * marker, and hints are printed when the process starts.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.debugger.DebugPortConfigurator;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebuggableRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class NpmRunProfileState implements RunProfileState, NodeLocalDebuggableRunProfileState {

  /**
   * Serves two roles: it is the name of the environment variable that carries debug flags, and it
   * is the substring searched for in package.json script text.
   */
  private static final String NODE_DEBUG_OPTION = "NODE_DEBUG_OPTION";
  @NotNull private final NpmRunSettings myRunSettings;
  @NotNull private final NodeJsInterpreter myNodeInterpreter;
  @NotNull private final ExecutionEnvironment myEnvironment;

  public NpmRunProfileState(@NotNull NpmRunSettings runSettings, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Resolved once here, so the command line, the version check and the final interpreter
    // configuration all use the same interpreter instance.
    myNodeInterpreter = runSettings.getInterpreterRef().resolveNotNull(environment.getProject());
    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @Nullable
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    try {
      Promise<ExecutionResult> promise = execute(null);
      // A pending promise breaks the contract of execute(null), but it is only logged. The bounded
      // blockingGet below then ends in a TimeoutException if it never settles.
      if (promise.getState() == Promise.State.PENDING) {
        Logger.getInstance(NpmRunProfileState.class).error("resolved promise must be returned");
      }
      // execute(null) returns either a resolved or a rejected promise, never a pending one, so
      // this wait does not block. A rejection surfaces here as an ExecutionException; a run
      // failure is rethrown as is, anything else unchecked.
      return promise.blockingGet(10);
    }
    catch (java.util.concurrent.ExecutionException | TimeoutException e) {
      // Unwraps the ExecutionException that execute(null) rejected with, so callers see the
      // original run failure rather than a concurrency wrapper.
      if (e.getCause() instanceof ExecutionException) {
        throw (ExecutionException)e.getCause();
      }
      throw new RuntimeException(e);
    }
  }

  @NotNull
  @Override
  public Promise<ExecutionResult> execute(@Nullable CommandLineDebugConfigurator configurator) {
    GeneralCommandLine commandLine;
    ProcessHandler processHandler;
    // Any failure while building the command line or starting the process becomes a rejected
    // promise instead of a thrown exception, so both failure kinds reach the caller the same way.
    try {
      commandLine = createCommandLine(configurator);
      processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    }
    catch (Exception e) {
      return Promises.rejectedPromise(e);
    }

    // The NODE_DEBUG_OPTION hints only matter while debugging, so a plain run skips reading
    // package.json.
    if (configurator != null) {
      checkTasksForNodeDebugOption(processHandler);
    }

    ProcessTerminatedListener.attach(processHandler);
    // The working directory is the folder that contains package.json, so the console filters get
    // the same base directory the process runs in.
    ConsoleView console = createConsole(processHandler, commandLine.getWorkDirectory());
    console.attachToProcess(processHandler);
    foldCommandLine(console, processHandler);

    // When debugging, no extra toolbar actions are returned. Otherwise a terminal console's own
    // actions are lifted into the run toolbar.
    AnAction[] actions = configurator != null ? AnAction.EMPTY_ARRAY : moveTerminalConsoleActions(console);

    return Promises.resolvedPromise(new DefaultExecutionResult(console, processHandler, actions));
  }

  @NotNull
  private static AnAction[] moveTerminalConsoleActions(@NotNull ConsoleView console) {
    AnAction[] actions = AnAction.EMPTY_ARRAY;
    if (console instanceof TerminalExecutionConsole) {
      actions = console.createConsoleActions();
      ((TerminalExecutionConsole)console).enableConsoleActions(false);
      if (actions.length > 0) {
        //move default console actions to external toolbar
        actions = ArrayUtil.mergeArrays(new AnAction[]{Separator.create()}, actions);
      }
    }
    return actions;
  }

  /**
   * Splits the configured scripts by whether their package.json text contains the marker, then
   * waits for the Node version. If Node supports NODE_OPTIONS and some script still uses the
   * marker, one "no longer required" note is queued. If Node does not support it, one how-to
   * message is queued per script that lacks the marker. If package.json is not found, nothing is
   * checked.
   */
  private void checkTasksForNodeDebugOption(@NotNull ProcessHandler processHandler) {
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(myRunSettings.getPackageJsonSystemIndependentPath());
    if (packageJson == null) {
      return;
    }
    List<String> hasNodeDebugOption = new ArrayList<>();
    List<String> noNodeDebugOption = new ArrayList<>();
    for (String scriptName : myRunSettings.getScriptNames()) {
      if (hasNodeDebugOption(scriptName, packageJson, myEnvironment.getProject())) {
        hasNodeDebugOption.add(scriptName);
      }
      else {
        noNodeDebugOption.add(scriptName);
      }
    }
    myNodeInterpreter.provideCachedVersionOrFetch()
      .onSuccess(version -> {
        // Uses cmd syntax on Windows and shell syntax elsewhere, so the example matches what a
        // script on that OS must contain; on Windows the text shows %NODE_DEBUG_OPTION%, elsewhere
        // $NODE_DEBUG_OPTION.
        String variableRefName = SystemInfo.isWindows ? "%" + NODE_DEBUG_OPTION + "%" : "$" + NODE_DEBUG_OPTION;
        List<String> messages = ContainerUtil.newSmartList();
        if (NodeInterpreterUtil.supportsNodeOptions(version) && !hasNodeDebugOption.isEmpty()) {
          messages.add(variableRefName + " is no longer required for debugging npm scripts.");
        }
        if (!NodeInterpreterUtil.supportsNodeOptions(version) && !noNodeDebugOption.isEmpty()) {
          for (String task : noNodeDebugOption) {
            messages.add("To debug the \"" + task + "\" script, make sure the " + variableRefName +
                         " string is specified as the first argument for the node command you'd like to debug.\n" +
                         "For example:\n" +
                         "  \"scripts\": {\n" +
                         "    \"start\": \"node " + variableRefName + " server.js\"\n" +
                         "  }");
          }
        }
        if (!messages.isEmpty()) {
          // This is a one-shot listener: on the first start notification it prints every queued
          // message as SYSTEM output, then removes itself so the messages never repeat.
          processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void startNotified(@NotNull ProcessEvent event) {
              for (String message : messages) {
                processHandler.notifyTextAvailable("\n" + message + "\n", ProcessOutputTypes.SYSTEM);
              }
              processHandler.removeProcessListener(this);
            }
          });
        }
      });
  }

  /**
   * Reports whether any configured script mentions the marker. It returns false when package.json
   * cannot be found or the script list is empty.
   */
  static boolean hasNodeDebugOption(@NotNull NpmRunSettings runSettings, @NotNull Project project) {
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(runSettings.getPackageJsonSystemIndependentPath());
    if (packageJson == null) {
      return false;
    }
    for (String scriptName : runSettings.getScriptNames()) {
      if (hasNodeDebugOption(scriptName, packageJson, project)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This is a plain substring test on the raw JSON text of the script's value, quotes included. A
   * missing script, or a property without a value, counts as not using the marker.
   */
  private static boolean hasNodeDebugOption(@NotNull String scriptName,
                                            @NotNull VirtualFile packageJson,
                                            @NotNull Project project) {
    JsonProperty property = NpmScriptsUtil.findScriptProperty(project, packageJson, scriptName);
    if (property != null) {
      JsonValue value = property.getValue();
      String text = value == null ? null : value.getText();
      return text != null && text.contains(NODE_DEBUG_OPTION);
    }
    return false;
  }

  @NotNull
  private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable File cwd) {
    // All three filters get the same project and working directory; the directory may be null when
    // the command line has none.
    ConsoleView console = NodeCommandLineUtil.createConsole(processHandler, myEnvironment.getProject(), false);
    console.addMessageFilter(new NodeStackTraceFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));

    return console;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@Nullable CommandLineDebugConfigurator configurator)
    throws ExecutionException {
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(true);
    // The before hook runs on the fresh command line, before any npm parameters are added. In the
    // DebugPortConfigurator branch below, everything the parameter list holds at that point is
    // joined with spaces into the variable and removed. For example, a single "--inspect-brk=9229"
    // becomes the variable's value and leaves no parameters, so it reaches node only where a
    // script expands the variable.
    if (configurator != null) {
      configurator.beforeBaseConfiguring(commandLine);
    }
    if (configurator instanceof DebugPortConfigurator) {
      // Move the debug flags from the command line into the NODE_DEBUG_OPTION env var.
      commandLine.getEnvironment().put(NODE_DEBUG_OPTION, StringUtil.join(commandLine.getParametersList().getList(), " "));
      commandLine.getParametersList().clearAll();
    }
    else if (configurator != null && SystemInfo.isWindows) {
      // When debugging on Windows, make sure the variable is defined so that its placeholder resolves.
      commandLine.getEnvironment().putIfAbsent(NODE_DEBUG_OPTION, " ");
    }
    configureCommandLine(
      commandLine, myNodeInterpreter,
      myRunSettings.getNodeOptions(), myRunSettings.getPackageManagerPackageRef(),
      myRunSettings.getPackageJsonSystemDependentPath(), getExecutionCommand(), myRunSettings.getScriptNames(),
      myRunSettings.getArguments(), myRunSettings.getEnvData(), myEnvironment.getProject());
    // The after hook runs last, so it sees the complete npm command line, including the script
    // names and user arguments.
    if (configurator != null) {
      configurator.afterBaseConfiguring(commandLine);
    }
    return commandLine;
  }

  /**
   * Appends parameters in a fixed order: the parsed Node options, then the package manager's CLI
   * JS file, the command's CLI option, the script names (only for RUN_SCRIPT),
   * --scripts-prepend-node-path=auto where it applies, and the macro-expanded user arguments. For
   * example, RUN_SCRIPT with scripts [build, lint] and arguments "--watch" under npm ends with
   * "build lint --scripts-prepend-node-path=auto --watch". It throws ExecutionException when the
   * package-manager reference cannot be resolved.
   */
  public static void configureCommandLine(@NotNull GeneralCommandLine commandLine,
                                          @NotNull NodeJsInterpreter nodeInterpreter,
                                          @NotNull String nodeOptions,
                                          @NotNull NodePackageRef npmPackageRef,
                                          @NotNull String packageJsonPath,
                                          @NotNull NpmCommand command,
                                          @NotNull List<String> scriptNames,
                                          @NotNull String scriptArguments,
                                          @NotNull EnvironmentVariablesData envData,
                                          @NotNull Project project) throws ExecutionException {
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    File workingDirectory = new File(packageJsonPath).getParentFile();
    commandLine.withWorkDirectory(workingDirectory.getAbsolutePath());
    // User-defined environment variables are applied first, and the extra Node environment
    // settings are added after them.
    envData.configureCommandLine(commandLine, true);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    // The options are trimmed and then split with shell-like quoting, so a quoted value containing
    // spaces stays a single parameter.
    String preparedNodeOptions = nodeOptions.trim();
    commandLine.addParameters(ParametersListUtil.parse(preparedNodeOptions));

    NodePackage pkg = NpmUtil.resolveRef(npmPackageRef, project, nodeInterpreter);
    if (pkg == null) {
      throw new ExecutionException("Cannot resolve '" + npmPackageRef.getIdentifier() + "' package manager");
    }
    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(pkg));
    commandLine.addParameter(command.getCliOption());
    if (command == NpmCommand.RUN_SCRIPT) {
      commandLine.addParameters(scriptNames);
    }
    if ((command == NpmCommand.RUN_SCRIPT ||
         command == NpmCommand.TEST ||
         command == NpmCommand.INSTALL ||
         command == NpmCommand.UPDATE) &&
        // --scripts-prepend-node-path is skipped for yarn-alike package managers
        !NpmUtil.isYarnAlikePackage(pkg)) {
      commandLine.addParameter("--scripts-prepend-node-path=auto");
    }

    // Macros are expanded before splitting. Arguments that are empty after trimming add no
    // parameters, not even an empty one.
    String arguments = ProgramParametersConfigurator.expandMacros(scriptArguments.trim());
    if (!arguments.isEmpty()) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    // The interpreter-specific configurator runs after every parameter is in place.
    NodeCommandLineConfigurator.find(nodeInterpreter).configure(commandLine);
  }

  @NotNull
  private NpmCommand getExecutionCommand() {
    if (myRunSettings.getCommand() == NpmCommand.RUN_SCRIPT) {
      List<String> scripts = myRunSettings.getScriptNames();
      if (scripts.size() == 1 && "test".equals(ContainerUtil.getFirstItem(scripts))) {
        return NpmCommand.TEST;
      }
    }

    return myRunSettings.getCommand();
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // A project-level reference is dereferenced first, so the yarn-alike check looks at the
    // package actually chosen, which picks both the display name and the option spelling.
    NodePackageRef npmRef = NpmUtil.DESCRIPTOR.dereferenceIfProjectRef(myEnvironment.getProject(),
                                                                       myRunSettings.getPackageManagerPackageRef());
    boolean yarn = NpmUtil.isYarnAlikePackageRef(npmRef);
    ConsoleCommandLineFolder folder = new ConsoleCommandLineFolder(NpmManager.getNpmPackagePresentableName(yarn));

    NpmCommand command = getExecutionCommand();
    folder.addPlaceholderText(command.getCliOption(yarn));
    if (command == NpmCommand.RUN_SCRIPT) {
      folder.addPlaceholderTexts(myRunSettings.getScriptNames());
    }

    String arguments = ProgramParametersConfigurator.expandMacros(myRunSettings.getArguments().trim());
    if (!arguments.isEmpty()) {
      folder.addPlaceholderText(arguments);
    }

    folder.foldCommandLine(consoleView, processHandler);
  }
}
