/*
 * Starts an npm command for a package.json as an IDE run or debug process. The constructor checks
 * that the Node.js interpreter and the npm executable exist and throws ExecutionException if
 * either is missing. Plain runs and debug runs both go through one private execute(int), where -1
 * means no debug port. createCommandLine either starts node on npm's JavaScript main file, with
 * debug and node options placed before that file, or starts the npm executable directly. For plain
 * runs, a console with Node-specific filters is attached, and the echoed command line is folded to
 * a short "npm ..." text.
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
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.webcore.util.CommandLineUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunProfileState implements RunProfileState, NodeLocalDebugRunProfileState {

  private final NpmRunSettings myRunSettings;
  /**
   * Both files are checked with isFile() in the constructor, so later code can use their absolute
   * paths without checking again.
   */
  private final File myNodeInterpreter;
  private final File myNpmExecutable;
  private final ExecutionEnvironment myEnvironment;

  public NpmRunProfileState(@NotNull NpmRunSettings runSettings,
                            @NotNull NodeSettings interpreter,
                            @NotNull ExecutionEnvironment environment) throws ExecutionException {
    myNodeInterpreter = new File(interpreter.getInterpreterPath());
    if (!myNodeInterpreter.isFile()) {
      throw new ExecutionException("No such Node.js interpreter: " + interpreter.getInterpreterPath());
    }

    // A null result means npm could not be located for this interpreter, so the run stops here
    // instead of failing when the process is launched.
    String npmExePath = interpreter.getGuessedNpmExePath();
    if (npmExePath == null) {
      throw new ExecutionException("Failed to find npm for " + interpreter.getInterpreterPath());
    }

    myNpmExecutable = new File(npmExePath);
    if (!myNpmExecutable.isFile()) {
      throw new ExecutionException("No such npm executable: " + npmExePath);
    }

    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @Nullable
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // -1 is the "no debugger" value: createCommandLine adds no debug flag for it, and execute(int)
    // creates a console for it.
    return execute(-1);
  }

  @Nullable
  @Override
  public ExecutionResult executeWithDebugPort(int debugPort) throws ExecutionException {
    return execute(debugPort);
  }

  @Nullable
  private ExecutionResult execute(int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = createCommandLine(debugPort);
    ProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, true);
    ProcessTerminatedListener.attach(processHandler);

    ConsoleView console;
    // With a debug port, no console is built here, so DefaultExecutionResult receives a null
    // console and the command line is not folded.
    if (debugPort != -1) {
      console = null;
    }
    else {
      console = createConsole();
      console.attachToProcess(processHandler);
      foldCommandLine(console, processHandler);
    }

    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private ConsoleView createConsole() {
    TextConsoleBuilderImpl consoleBuilder = new TextConsoleBuilderImpl(myEnvironment.getProject());
    // The predefined message filters are turned off, so only the two Node.js filters added below
    // process the output.
    consoleBuilder.setUsePredefinedMessageFilter(false);
    consoleBuilder.addFilter(new NodeStackTraceFilter(myEnvironment.getProject()));
    consoleBuilder.addFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject()));
    ConsoleView console = consoleBuilder.getConsole();
    return console;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // Process output is decoded as UTF-8 whatever the platform default charset is.
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);

    // npm runs in the directory that contains the configured package.json.
    File workingDirectory = new File(myRunSettings.getPackageJsonPath()).getParentFile();
    CommandLineUtil.setWorkingDirectoryAndPWD(commandLine, workingDirectory.getAbsolutePath());
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);

    // Node options and the debug flag can only be applied when node starts npm's main file itself.
    // If that file is not found, the npm executable is launched and both settings are dropped.
    File npmJsMainFile = NodeCommandLineUtil.findNpmJsMainFile(myNodeInterpreter, myNpmExecutable);
    if (npmJsMainFile != null) {
      commandLine.setExePath(myNodeInterpreter.getAbsolutePath());

      // Only positive ports add the flag, so both -1 and 0 start node without a debugger.
      if (debugPort > 0) {
        commandLine.addParameter("--debug-brk=" + debugPort);
      }

      String nodeOptions = myRunSettings.getNodeOptions().trim();
      if (StringUtil.isNotEmpty(nodeOptions)) {
        commandLine.addParameters(ParametersList.parse(nodeOptions));
      }

      commandLine.addParameters(npmJsMainFile.getAbsolutePath());
    }
    else {
      commandLine.setExePath(myNpmExecutable.getAbsolutePath());
    }

    commandLine.addParameter(myRunSettings.getCommand().getCliOption());
    String arguments = myRunSettings.getArguments().trim();
    // For run-script, the script names come right after the command, and "--" is added only when
    // there are arguments, so npm passes them on to the script. For example, script "build" with
    // arguments "--watch" gives "run-script build -- --watch".
    if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
      commandLine.addParameters(myRunSettings.getScriptNames());
      if (!arguments.isEmpty()) {
        commandLine.addParameter("--");
      }
    }
    if (!arguments.isEmpty()) {
      // The arguments string is split into separate parameters, taking quoting into account,
      // before it is appended.
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull final ProcessHandler processHandler) {
    // Only OS process handlers expose the launched command line. For any other handler, nothing is
    // folded.
    BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(processHandler, BaseOSProcessHandler.class);
    if (osProcessHandler != null) {
      // Mirrors the npm part of createCommandLine but starts with a literal "npm" and hides the
      // node path and node options. The arguments stay as one unsplit string.
      List<String> args = ContainerUtil.newArrayList("npm");
      args.add(myRunSettings.getCommand().getCliOption());
      String arguments = myRunSettings.getArguments().trim();
      if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
        args.addAll(myRunSettings.getScriptNames());
        if (!arguments.isEmpty()) {
          args.add("--");
        }
      }
      if (!arguments.isEmpty()) {
        args.add(arguments);
      }
      doFoldCommandLine(consoleView, osProcessHandler, ParametersListUtil.join(args));
    }
  }

  private static void doFoldCommandLine(@NotNull final ConsoleView consoleView,
                                        @NotNull final BaseOSProcessHandler processHandler,
                                        @NotNull final String foldedCommandLineText) {
    final String commandLine = processHandler.getCommandLine();
    if (commandLine != null) {
      // If the process start was already announced, the command line is already printed at offset
      // 0, so it is folded at once. Otherwise the fold waits for the start event.
      if (processHandler.isStartNotified()) {
        JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
      }
      else {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(ProcessEvent event) {
            // The listener removes itself first, so the fold is applied only once per process.
            processHandler.removeProcessListener(this);
            JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
          }
        });
      }
    }
  }
}
