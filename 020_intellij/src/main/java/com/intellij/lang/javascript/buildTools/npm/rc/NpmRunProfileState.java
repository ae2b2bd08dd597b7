/*
 * Launches npm for a run configuration and connects the process to a console. npm is started
 * either through the Node.js interpreter running npm's JavaScript entry file, or through the npm
 * executable directly. The constructor checks that the interpreter and npm files exist. Each
 * execute path then builds the command line and starts a killable process handler. Plain runs also
 * get a filtered console in which the long echoed command line is folded to a short "npm ..."
 * text, while debug launches get no console here.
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
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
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
  private final File myNodeInterpreter;
  private final File myNpmExecutable;
  private final ExecutionEnvironment myEnvironment;


  /**
   * The checks run in order (interpreter file, then a non-null guessed npm path, then the npm
   * file), and the fields are assigned only after all of them pass, so a state that was built
   * always points at existing files.
   */
  public NpmRunProfileState(@NotNull NpmRunSettings runSettings,
                            @NotNull NodeSettings interpreter,
                            @NotNull ExecutionEnvironment environment) throws ExecutionException {
    myNodeInterpreter = new File(interpreter.getInterpreterPath());
    if (!myNodeInterpreter.isFile()) {
      throw new ExecutionException("No such Node.js interpreter: " + interpreter.getInterpreterPath());
    }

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

  @Override
  @Nullable
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // -1 marks a plain run, which means no debug flag is added and a console is created.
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
    // Attaches a listener that reports the process exit to the handler's output.
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console;
    // Any port other than -1 counts as debugging: the result then carries only the process
    // handler, with no console and no folding done here.
    if (debugPort != -1) {
      console = null;
    }
    else {
      console = createConsole(commandLine.getWorkDirectory());
      console.attachToProcess(processHandler);
      foldCommandLine(console, processHandler);
    }
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private ConsoleView createConsole(@Nullable File cwd) {
    TextConsoleBuilderImpl builder = new TextConsoleBuilderImpl(myEnvironment.getProject());
    // Predefined filters are off, so only the three filters below turn output into links; the
    // TypeScript filter resolves paths against the package.json directory.
    builder.setUsePredefinedMessageFilter(false);
    builder.addFilter(new NodeStackTraceFilter(myEnvironment.getProject()));
    builder.addFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject()));
    builder.addFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    return builder.getConsole();
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    // working dir
    File workingDirectory = new File(myRunSettings.getPackageJsonPath()).getParentFile();
    CommandLineUtil.setWorkingDirectoryAndPWD(commandLine, workingDirectory.getAbsolutePath());
    // env data
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);
    commandLine.getEnvironment().put("FORCE_COLOR", "true"); // Enables colors in npm output

    // When npm's JS entry file is found, the command is "node [--debug-brk=port] [node options]
    // <entry file> <command> ...", so the debug port and node options take effect. Otherwise the
    // npm executable runs directly and both are ignored.
    File npmJsMainFile = NodeCommandLineUtil.findNpmJsMainFile(myNodeInterpreter, myNpmExecutable);
    if (npmJsMainFile != null) {
      commandLine.setExePath(myNodeInterpreter.getAbsolutePath());
      // Only positive ports add the flag, so a port of 0 gives a run with no console and no debug
      // flag.
      if (debugPort > 0) commandLine.addParameter("--debug-brk=" + debugPort);
      String nodeOptions = myRunSettings.getNodeOptions().trim();
      if (StringUtil.isNotEmpty(nodeOptions)) {
        commandLine.addParameters(ParametersList.parse(nodeOptions));
      }
      commandLine.addParameters(npmJsMainFile.getAbsolutePath());
    }
    else {
      commandLine.setExePath(myNpmExecutable.getAbsolutePath());
    }
    // npm cmd name
    commandLine.addParameter(myRunSettings.getCommand().getCliOption());
    // additional args

    String arguments = myRunSettings.getArguments().trim();
    // For RUN_SCRIPT with scripts ["build"] and arguments "--watch", the parameters become <cli
    // option> build -- --watch; the "--" makes npm hand the remaining arguments to the script
    // instead of reading them itself.
    if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
      commandLine.addParameters(myRunSettings.getScriptNames());
      if (!arguments.isEmpty()) commandLine.addParameter("--");
    }

    if (!arguments.isEmpty()) {
      // ParametersList.parse splits the user's string into separate parameters, so a quoted group
      // stays a single argument.
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull final ConsoleView consoleView, @NotNull final ProcessHandler processHandler) {
    // Folding needs the handler's recorded command line, which only BaseOSProcessHandler provides;
    // other handlers are left unfolded.
    BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(processHandler, BaseOSProcessHandler.class);
    if (osProcessHandler != null) {
      // The folded text always starts with "npm", even when the process was launched as node plus
      // npm's entry file.
      List<String> commandLine = ContainerUtil.newArrayList("npm");

      commandLine.add(myRunSettings.getCommand().getCliOption());

      String arguments = myRunSettings.getArguments().trim();
      if (NpmCommand.RUN_SCRIPT == myRunSettings.getCommand()) {
        commandLine.addAll(myRunSettings.getScriptNames());
        if (!arguments.isEmpty()) commandLine.add("--");
      }

      if (!arguments.isEmpty()) {
        // Unlike createCommandLine, the arguments are added here as one unsplit element, since
        // this list is only used as display text.
        commandLine.add(arguments);
      }

      doFoldCommandLine(consoleView, osProcessHandler, ParametersListUtil.join(commandLine));
    }
  }

  private static void doFoldCommandLine(@NotNull final ConsoleView consoleView,
                                        @NotNull final BaseOSProcessHandler processHandler,
                                        @NotNull final String foldedCommandLineText) {
    final String commandLine = processHandler.getCommandLine();
    if (commandLine != null) {
      // If the start event has already fired, fold now; otherwise wait for startNotified so the
      // fold applies once the process has started.
      if (processHandler.isStartNotified()) {
        //noinspection ConstantConditions
        JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
      }
      else {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(ProcessEvent event) {
            // The listener removes itself, so the fold happens only once.
            processHandler.removeProcessListener(this);
            //noinspection ConstantConditions
            JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
          }
        });
      }
    }
  }
}
