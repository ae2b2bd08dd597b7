/*
 * Runs an npm or yarn-style package manager command through a local Node.js interpreter for a run
 * configuration, with or without a debugger. execute builds the process command line from the
 * stored settings and starts it. Without a debug port it attaches a console with Node and
 * TypeScript output filters and a short command header. With a debug port it creates no console
 * and instead prints a hint for scripts whose text lacks the debug variable. Debugger flags reach
 * the scripts only through the NODE_DEBUG_OPTION environment variable, never as arguments to the
 * node process that runs npm itself.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunProfileState implements RunProfileState, NodeLocalDebugRunProfileState {

  /**
   * Serves both as the environment variable name set for debugging and as the substring searched
   * for in each script's package.json text.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String NODE_DEBUG_OPTION = "NODE_DEBUG_OPTION";
  private final NpmRunSettings myRunSettings;
  private final NodeJsLocalInterpreter myNodeInterpreter;
  private final ExecutionEnvironment myEnvironment;

  public NpmRunProfileState(@NotNull NpmRunSettings runSettings, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    Project project = environment.getProject();
    // Resolved once here and reused by the command line and by the folded console header.
    myNodeInterpreter = runSettings.getInterpreterRef().resolveAsLocal(project);
    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @Override
  @NotNull
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = createCommandLine(debugPort);
    ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    if (debugPort != -1) {
      // Registered right after the handler is created, so the hint listener can receive the start
      // notification.
      checkTasksNotConfiguredForDebug(processHandler);
    }
    // Adds a message with the exit code to the output when the process ends, in both run and debug
    // modes.
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console;
    if (debugPort != -1) {
      // no own console when debugging
      console = null;
    }
    else {
      console = createConsole(commandLine.getWorkDirectory());
      console.attachToProcess(processHandler);
      foldCommandLine(console, processHandler);
    }
    // In debug mode the console is null, so the result carries only the process handler.
    DefaultExecutionResult result = new DefaultExecutionResult(console, processHandler);
    return result;
  }

  private void checkTasksNotConfiguredForDebug(@NotNull ProcessHandler processHandler) {
    // Computed once, before the process starts, so edits to package.json made later are not
    // reflected in the hint.
    final List<String> tasksNotConfiguredForDebug = findTasksNotConfiguredForDebug();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        for (String task : tasksNotConfiguredForDebug) {
          // Uses %NAME% on Windows and $NAME elsewhere, matching how the shell that runs npm
          // scripts expands variables.
          String variableRefName = SystemInfo.isWindows ? "%" + NODE_DEBUG_OPTION + "%" : "$" + NODE_DEBUG_OPTION;
          processHandler.notifyTextAvailable(
            "\nTo debug the \"" + task + "\" script, make sure the " + variableRefName + " string is specified as the first argument for the node command you'd like to debug.\n" +
            "For example:\n" +
            "  \"scripts\": {\n" +
            "    \"start\": \"node " + variableRefName + " server.js\"\n" +
            "  }\n", ProcessOutputTypes.SYSTEM);
          // Detaching the listener keeps the hint from being printed again on any later start
          // notification of the same handler.
          processHandler.removeProcessListener(this);
        }
      }
    });
  }

  @NotNull
  private List<String> findTasksNotConfiguredForDebug() {
    Project project = myEnvironment.getProject();
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(myRunSettings.getPackageJsonSystemIndependentPath());
    List<String> result = ContainerUtil.newArrayList();
    if (packageJson != null) {
      List<String> scriptNames = myRunSettings.getScriptNames();
      for (String scriptName : scriptNames) {
        JsonProperty scriptProperty = NpmScriptsUtil.findScriptProperty(project, packageJson, scriptName);
        if (scriptProperty != null) {
          JsonValue value = scriptProperty.getValue();
          String scriptInitializer = value == null ? null : value.getText();
          if (scriptInitializer != null && !scriptInitializer.contains(NODE_DEBUG_OPTION)) {
            result.add(scriptName);
          }
        }
      }
    }
    return result;
  }

  @NotNull
  private ConsoleView createConsole(@Nullable File cwd) {
    TextConsoleBuilderImpl builder = new TextConsoleBuilderImpl(myEnvironment.getProject());
    builder.setUsePredefinedMessageFilter(true);
    builder.addFilter(new NodeStackTraceFilter(myEnvironment.getProject(), cwd));
    builder.addFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject(), cwd));
    builder.addFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    ConsoleView console = builder.getConsole();
    return console;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) throws ExecutionException {
    GeneralCommandLine command = createCommandLine(debugPort, myNodeInterpreter, myRunSettings.getNodeOptions(), myRunSettings.getPackageJsonSystemDependentPath(),
                                                   getExecutionCommand(),
                                                   myRunSettings.getScriptNames(),
                                                   myRunSettings.getArguments(), myRunSettings.getEnvData(), myEnvironment.getProject());
    return command;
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

  @NotNull
  public static GeneralCommandLine createCommandLine(int debugPort,
                                                     @NotNull NodeJsLocalInterpreter nodeInterpreter,
                                                     @NotNull String nodeOptions,
                                                     @NotNull String packageJsonPath,
                                                     @NotNull NpmCommand command,
                                                     @NotNull List<String> scriptNames,
                                                     @NotNull String scriptArguments,
                                                     @NotNull EnvironmentVariablesData envData,
                                                     @NotNull Project project)
    throws ExecutionException {

    // Final argument order is: interpreter, node options, npm CLI script, command option, script
    // names (RUN_SCRIPT only), the node-path flag where it applies, then user arguments.
    GeneralCommandLine commandLine = new GeneralCommandLine();

    if (debugPort > 0) {
      // The helper writes the debug flags into this command line's parameter list only so they can
      // be collected; the next two lines move them into the environment.
      NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, Collections.emptyList(), debugPort, true, nodeInterpreter, true);

      // If the helper added two flags, the variable holds both joined by one space, ready for a
      // script to place after its node command.
      commandLine.getEnvironment().put(NODE_DEBUG_OPTION, StringUtil.join(commandLine.getParametersList().getList(), " "));
      // Clearing here stops node from being debugged while running npm itself; only scripts that
      // reference the variable get the flags.
      commandLine.getParametersList().clearAll();
    }


    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    File workingDirectory = new File(packageJsonPath).getParentFile();
    // npm runs in the directory that contains package.json.
    commandLine.withWorkDirectory(workingDirectory.getAbsolutePath());

    envData.configureCommandLine(commandLine, true);
    // Called after the user's environment data has been applied.
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);

    commandLine.setExePath(nodeInterpreter.getInterpreterSystemDependentPath());
    // Node options are parsed into separate arguments before the npm CLI path, so they apply to
    // node itself and not to npm.
    List<String> extraOptions = ParametersListUtil.parse(nodeOptions.trim());
    commandLine.addParameters(extraOptions);
    commandLine.addParameter(nodeInterpreter.getValidNpmCliJsFilePath(project));
    commandLine.addParameter(command.getCliOption());

    if (command == NpmCommand.RUN_SCRIPT) {
      commandLine.addParameters(scriptNames);
    }
    // The flag is added only for these four commands and only when the interpreter's package is
    // not yarn-like.
    if ((command == NpmCommand.RUN_SCRIPT || command == NpmCommand.TEST || command == NpmCommand.INSTALL || command == NpmCommand.UPDATE)
        && !nodeInterpreter.isYarnAlikePackage()) {
      commandLine.addParameter("--scripts-prepend-node-path=auto");
    }
    String arguments = scriptArguments.trim();
    if (!arguments.isEmpty()) {
      // User arguments are split into separate parameters; a blank string adds nothing.
      commandLine.addParameters(ParametersList.parse(arguments));
    }

    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // The header shows "npm" or "yarn" rather than the interpreter and CLI script paths, so it
    // reads as the command a user would type.
    List<String> commandLine = ContainerUtil.newArrayList(myNodeInterpreter.isYarnAlikePackage() ? "yarn" : "npm");

    NpmCommand command = getExecutionCommand();
    commandLine.add(command.getCliOption());

    if (command == NpmCommand.RUN_SCRIPT) {
      commandLine.addAll(myRunSettings.getScriptNames());
    }
    String arguments = myRunSettings.getArguments().trim();
    if (!arguments.isEmpty()) {
      // Unlike the real command line, the arguments stay a single element here, so the join may
      // quote them as one unit.
      commandLine.add(arguments);
    }

    JsbtUtil.foldCommandLine(consoleView, processHandler, ParametersListUtil.join(commandLine));
  }
}
