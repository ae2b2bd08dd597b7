/*
 * Launches an npm command by running npm's CLI script with a local Node.js interpreter, in either
 * a plain run or a debug run. Both paths build the same command line from the run settings,
 * interpreter and environment captured at construction, then wrap it in a killable colored process
 * handler. A plain run attaches a console with Node and TypeScript output filters and folds the
 * long node command line into a short npm form. A debug run passes the port through the
 * NODE_DEBUG_OPTION environment variable, returns no console, and prints a hint for each script
 * whose body never references that variable.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.webcore.util.CommandLineUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunProfileState implements RunProfileState, NodeLocalDebugRunProfileState {

  /**
   * This name is used twice: as the environment variable set to the debug flag, and as the
   * substring searched for in package.json script bodies.
   */
  private static final String NODE_DEBUG_OPTION = "NODE_DEBUG_OPTION";
  private final NpmRunSettings myRunSettings;
  private final NodeJsLocalInterpreter myNodeInterpreter;
  private final ExecutionEnvironment myEnvironment;

  /**
   * The interpreter is resolved against the project and must be local; otherwise this throws, so
   * the other methods can use local paths such as the npm CLI script without checks.
   */
  public NpmRunProfileState(@NotNull NpmRunSettings runSettings, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    NodeJsInterpreter interpreter = runSettings.getInterpreterRef().resolve(environment.getProject());
    NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    if (localInterpreter == null) {
      throw new ExecutionException("Local Node.js interpreter is required");
    }
    myNodeInterpreter = localInterpreter;
    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @NotNull
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // Minus one is the sentinel for a run without debugging.
    return execute(-1);
  }

  @NotNull
  @Override
  public ExecutionResult executeWithDebugPort(int debugPort) throws ExecutionException {
    return execute(debugPort);
  }

  @NotNull
  private ExecutionResult execute(int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = createCommandLine(debugPort);
    ProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, true);
    // The hint listener is registered here, before the runner starts the process, so that its
    // startNotified callback still fires.
    if (debugPort != -1) {
      checkTasksNotConfiguredForDebug(processHandler);
    }
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console;
    // In debug mode no console is created and the result carries only the process handler; folding
    // is then left to callers of foldCommandLine.
    if (debugPort != -1) {
      console = null;
    } else {
      console = createConsole(commandLine.getWorkDirectory());
      console.attachToProcess(processHandler);
      foldCommandLine(console, processHandler);
    }
    return new DefaultExecutionResult(console, processHandler);
  }

  /**
   * The list of unconfigured scripts is computed now, at setup time, and printed as system output
   * once the process start is notified.
   */
  private void checkTasksNotConfiguredForDebug(@NotNull final ProcessHandler processHandler) {
    final List<String> tasksNotConfiguredForDebug = findTasksNotConfiguredForDebug();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(ProcessEvent event) {
        for (String task : tasksNotConfiguredForDebug) {
          // On Linux or macOS the reference reads $NODE_DEBUG_OPTION; on Windows it reads
          // %NODE_DEBUG_OPTION%, matching each shell's variable syntax.
          String variableRefName = SystemInfo.isWindows
                                   ? "%" + NODE_DEBUG_OPTION + "%"
                                   : "$" + NODE_DEBUG_OPTION;
          String msg = "\nTo debug \"" + task + "\" script, make sure " + variableRefName + " string is specified" +
                       " as the first argument for node command you'd like to debug.\n" +
                       "For example:\n" +
                       " { \"start\": \"node " + variableRefName + " server.js\" }\n";
          processHandler.notifyTextAvailable(msg, ProcessOutputTypes.SYSTEM);
          // The listener unregisters itself so the hints are not printed again.
          processHandler.removeProcessListener(this);
        }
      }
    });
  }

  /**
   * Scripts are reported only when package.json is found, the script property exists and has a
   * value, and the raw value text lacks the variable name. Because this is a plain substring test,
   * both the $ and % spellings count as configured.
   */
  @NotNull
  private List<String> findTasksNotConfiguredForDebug() {
    final VirtualFile virtualPackageJson = LocalFileSystem.getInstance().findFileByPath(myRunSettings.getPackageJsonSystemIndependentPath());

    final List<String> result = ContainerUtil.newArrayList();
    if (virtualPackageJson != null) {
      for (String scriptName : myRunSettings.getScriptNames()) {
        JsonProperty property = NpmScriptsUtil.findScriptProperty(myEnvironment.getProject(), virtualPackageJson, scriptName);
        if (property != null) {
          JsonValue value = property.getValue();
          String scriptBody = value == null ? null : value.getText();
          if (scriptBody != null && !scriptBody.contains(NODE_DEBUG_OPTION)) {
            result.add(scriptName);
          }
        }
      }
    }
    return result;
  }

  @NotNull
  private ConsoleView createConsole(@Nullable File cwd) {
    final TextConsoleBuilderImpl builder = new TextConsoleBuilderImpl(myEnvironment.getProject());
    builder.setUsePredefinedMessageFilter(false);
    builder.addFilter(new NodeStackTraceFilter(myEnvironment.getProject()));
    builder.addFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject()));
    builder.addFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    return builder.getConsole();
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) throws ExecutionException {
    final GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    final File packageJson = new File(myRunSettings.getPackageJsonSystemDependentPath());
    File workingDirectory = packageJson.getParentFile();
    // Both the process working directory and PWD are set to the directory of package.json, so npm
    // finds that file.
    CommandLineUtil.setWorkingDirectoryAndPWD(commandLine, workingDirectory.getAbsolutePath());
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);
    // This is set after the user's environment data is applied, so it overrides any FORCE_COLOR
    // value there.
    commandLine.getEnvironment().put("FORCE_COLOR", "true");
    NodeCommandLineUtil.configureDebugPackageSupport(commandLine);

    commandLine.setExePath(myNodeInterpreter.getInterpreterSystemDependentPath());
    // For port 5858 the variable becomes --debug-brk=5858, and a script that writes node
    // $NODE_DEBUG_OPTION expands it into its node arguments.
    if (debugPort > 0) {
      commandLine.getEnvironment().put(NODE_DEBUG_OPTION, "--debug-brk=" + debugPort);
    }
    String nodeOptions = myRunSettings.getNodeOptions().trim();
    if (StringUtil.isNotEmpty(nodeOptions)) {
      // Node options come before the npm CLI path, so node applies them itself rather than passing
      // them to npm.
      commandLine.addParameters(ParametersList.parse(nodeOptions));
    }
    commandLine.addParameter(myNodeInterpreter.getValidNpmCliJsFilePath());
    commandLine.addParameter(myRunSettings.getCommand().getCliOption());
    String arguments = myRunSettings.getArguments().trim();
    if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
      commandLine.addParameters(myRunSettings.getScriptNames());
      // The separator makes npm forward the following arguments to the scripts instead of reading
      // them as its own options.
      if (!arguments.isEmpty()) {
        commandLine.addParameter("--");
      }
    }
    if (!arguments.isEmpty()) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }

    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull final ConsoleView consoleView, @NotNull final ProcessHandler processHandler) {
    final BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(processHandler, BaseOSProcessHandler.class);
    if (osProcessHandler != null) {
      List<String> commandLine = ContainerUtil.newArrayList();
      commandLine.add("npm");
      commandLine.add(myRunSettings.getCommand().getCliOption());
      String arguments = myRunSettings.getArguments().trim();
      if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
        commandLine.addAll(myRunSettings.getScriptNames());
        if (!arguments.isEmpty()) {
          commandLine.add("--");
        }
      }
      if (!arguments.isEmpty()) {
        commandLine.add(arguments);
      }
      doFoldCommandLine(consoleView, osProcessHandler, ParametersListUtil.join(commandLine));
    }
  }

  private static void doFoldCommandLine(
    @NotNull final ConsoleView consoleView,
    @NotNull final BaseOSProcessHandler processHandler,
    @NotNull final String foldedCommandLineText
  ) {
    // With no command line text there is nothing to match, so no fold is made.
    final String commandLine = processHandler.getCommandLine();
    if (commandLine != null) {
      // If the start was already notified, the command line text is in the console and is folded
      // at once; otherwise folding waits for the start event and the listener removes itself, so
      // it runs just once.
      if (processHandler.isStartNotified()) {
        JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
      }
      else {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(ProcessEvent event) {
            processHandler.removeProcessListener(this);
            JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
          }
        });
      }
    }
  }
}
