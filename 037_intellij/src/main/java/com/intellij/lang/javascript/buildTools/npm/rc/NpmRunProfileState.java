/*
 * Builds and starts a Node process that runs a package manager's CLI script (npm or a yarn-like
 * one) from the folder holding package.json, and returns it with a console. execute first builds
 * the command line, then makes the process handler. In a normal run it attaches a console with
 * Node and TypeScript filters and folds the long command line into a short summary. In a debug run
 * no console is made; the node debug flags go into an environment variable that each script must
 * expand itself, and a hint lists the scripts whose text never mentions that variable. The public
 * static createCommandLine uses no instance state.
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
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageManagerUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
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
   * Name of the environment variable that carries the node debug flags. Scripts expand it as
   * $NODE_DEBUG_OPTION, or %NODE_DEBUG_OPTION% on Windows. The same name is the marker
   * findTasksNotConfiguredForDebug searches for in script text.
   */
  private static final String NODE_DEBUG_OPTION = "NODE_DEBUG_OPTION";

  private final NpmRunSettings myRunSettings;
  private final NodeJsLocalInterpreter myNodeInterpreter;
  private final ExecutionEnvironment myEnvironment;

  public NpmRunProfileState(@NotNull NpmRunSettings runSettings, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // The interpreter is resolved once, here, so an ExecutionException from resolveAsLocal stops
    // construction rather than a later run.
    myNodeInterpreter = runSettings.getInterpreterRef().resolveAsLocal(environment.getProject());
    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @NotNull
  @Override
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    final GeneralCommandLine commandLine = createCommandLine(debugPort);
    final ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    // A port of -1 marks a normal run. The listener is added before the process handler is
    // started, so it sees the start event.
    if (debugPort != -1) {
      checkTasksNotConfiguredForDebug(processHandler);
    }
    ProcessTerminatedListener.attach(processHandler);

    final ConsoleView console;
    // A debug run returns a result with a null console; the hint text is still sent through the
    // process handler.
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

  private void checkTasksNotConfiguredForDebug(@NotNull final ProcessHandler processHandler) {
    final List<String> tasksNotConfiguredForDebug = findTasksNotConfiguredForDebug();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        for (String task : tasksNotConfiguredForDebug) {
          // Picks the Windows shell or POSIX shell way of writing a variable reference, so the
          // example can be pasted into the scripts as shown.
          final String variableRefName = SystemInfo.isWindows ? "%" + NODE_DEBUG_OPTION + "%" : "$" + NODE_DEBUG_OPTION;
          processHandler.notifyTextAvailable(
              "\nTo debug the \"" + task + "\" script, make sure the " + variableRefName + " string is specified as the first argument for the node command you'd like to debug.\n" +
              "For example:\n" +
              "  \"scripts\": {\n" +
              "    \"start\": \"node " + variableRefName + " server.js\"\n" +
              "  }\n", ProcessOutputTypes.SYSTEM);
          // Detaching here means the hints go out only on this one start notification. Every task
          // is still printed, because the loop runs to the end.
          processHandler.removeProcessListener(this);
        }
      }
    });
  }

  @NotNull
  private List<String> findTasksNotConfiguredForDebug() {
    // If package.json cannot be found, no script can be checked and the list stays empty, so no
    // hint is shown.
    final VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(myRunSettings.getPackageJsonSystemIndependentPath());
    List<String> result = ContainerUtil.newArrayList();
    if (packageJson != null) {
      for (String scriptName : myRunSettings.getScriptNames()) {
        final JsonProperty property = NpmScriptsUtil.findScriptProperty(myEnvironment.getProject(), packageJson, scriptName);
        if (property != null) {
          final JsonValue value = property.getValue();
          final String text = value == null ? null : value.getText();
          // This is a plain substring test on the raw JSON value text. A script counts as set up
          // if the name appears anywhere in it. Scripts missing from package.json or without a
          // value are skipped, not reported.
          if (text != null && !text.contains(NODE_DEBUG_OPTION)) {
            result.add(scriptName);
          }
        }
      }
    }
    return result;
  }

  @NotNull
  private ConsoleView createConsole(@Nullable File cwd) {
    // Each filter gets the working directory, so the paths it finds in the output can be resolved
    // against the package.json folder.
    final TextConsoleBuilderImpl builder = new TextConsoleBuilderImpl(myEnvironment.getProject());
    builder.setUsePredefinedMessageFilter(true);
    builder.addFilter(new NodeStackTraceFilter(myEnvironment.getProject(), cwd));
    builder.addFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject(), cwd));
    builder.addFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    return builder.getConsole();
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int debugPort) throws ExecutionException {
    // The command comes from getExecutionCommand, so a run of the single script "test" is built as
    // the TEST command.
    return createCommandLine(new GeneralCommandLine(),
                             debugPort, 
                             myNodeInterpreter,
                             myRunSettings.getNodeOptions(),
                             myRunSettings.getPackageManagerPackageRef(),
                             myRunSettings.getPackageJsonSystemDependentPath(),
                             getExecutionCommand(),
                             myRunSettings.getScriptNames(),
                             myRunSettings.getArguments(),
                             myRunSettings.getEnvData(),
                             myEnvironment.getProject());
  }

  @NotNull
  public static GeneralCommandLine createCommandLine(@NotNull GeneralCommandLine commandLine,
                                                     int debugPort,
                                                     @NotNull NodeJsLocalInterpreter nodeInterpreter,
                                                     @NotNull String nodeOptions,
                                                     @NotNull NodePackageRef npmPackageRef,
                                                     @NotNull String packageJsonPath,
                                                     @NotNull NpmCommand command,
                                                     @NotNull List<String> scriptNames,
                                                     @NotNull String scriptArguments,
                                                     @NotNull EnvironmentVariablesData envData,
                                                     @NotNull Project project) throws ExecutionException {
    // Debug flags must be handled first. addNodeOptionsForDebugging writes them into the parameter
    // list. They are then joined with spaces into NODE_DEBUG_OPTION and cleared, so node running
    // the package manager CLI is not itself debugged. clearAll also drops any parameters the
    // caller put in commandLine, and it would wipe the ones added below if it ran later.
    if (debugPort > 0) {
      NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine,
                                                     Collections.emptyList(),
                                                     debugPort,
                                                     true,
                                                     nodeInterpreter,
                                                     true);
      commandLine.getEnvironment().put(NODE_DEBUG_OPTION, StringUtil.join(commandLine.getParametersList().getList(), " "));
      commandLine.getParametersList().clearAll();
    }
    
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    File workingDirectory = new File(packageJsonPath).getParentFile();
    commandLine.withWorkDirectory(workingDirectory.getAbsolutePath());
    envData.configureCommandLine(commandLine, true);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);

    commandLine.setExePath(nodeInterpreter.getInterpreterSystemDependentPath());
    commandLine.addParameters(ParametersListUtil.parse(nodeOptions.trim()));

    // The package reference may point at npm or at a yarn-like manager. If it cannot be resolved
    // for this interpreter, the run fails with an ExecutionException that names the identifier.
    NodePackage pkg = NodePackageManagerUtil.resolveRef(npmPackageRef, project, nodeInterpreter);
    if (pkg == null) {
      throw new ExecutionException("Cannot resolve '" + npmPackageRef.getIdentifier() + "' package manager");
    }
    // The resulting order is node, the node options, the CLI js file, the command option, the
    // script names for RUN_SCRIPT, the prepend flag, and then the user arguments. For example,
    // RUN_SCRIPT with scripts build and lint and arguments "--verbose" gives: node <cli.js> <run
    // option> build lint --scripts-prepend-node-path=auto --verbose.
    commandLine.addParameter(NodePackageManagerUtil.getValidNpmCliJsFilePath(pkg));
    commandLine.addParameter(command.getCliOption());
    if (command == NpmCommand.RUN_SCRIPT) {
      commandLine.addParameters(scriptNames);
    }
    // The prepend flag is added only for these four commands and only when the package is not
    // yarn-like.
    if ((command == NpmCommand.RUN_SCRIPT || command == NpmCommand.TEST || command == NpmCommand.INSTALL || command == NpmCommand.UPDATE)
      && !NodePackageManagerUtil.isYarnAlikePackage(pkg)) {
      commandLine.addParameter("--scripts-prepend-node-path=auto");
    }
    // Blank or whitespace-only arguments add nothing. Anything else is split by
    // ParametersList.parse into separate parameters.
    String arguments = scriptArguments.trim();
    if (!arguments.isEmpty()) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    return commandLine;
  }

  @NotNull
  private NpmCommand getExecutionCommand() {
    // Exactly one script named "test" maps to TEST. ["test"] gives TEST, but ["test", "lint"]
    // stays RUN_SCRIPT. For TEST, the script names are not appended, since only RUN_SCRIPT appends
    // them.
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
    // A project-level reference is dereferenced first, so the yarn check looks at the package
    // actually picked, not at the reference itself.
    NodePackageRef npmRef = NodePackageManagerUtil.DESCRIPTOR
      .dereferenceIfProjectRef(myEnvironment.getProject(), myRunSettings.getPackageManagerPackageRef());
    boolean isYarn = NodePackageManagerUtil.isYarnAlikePackageRef(npmRef);
    ConsoleCommandLineFolder commandLineFolder = new ConsoleCommandLineFolder(NpmManager.getNpmPackagePresentableName(isYarn));

    NpmCommand executionCommand = getExecutionCommand();
    // getCliOption(isYarn) makes the folded text use the spelling of the package manager in use.
    // createCommandLine calls getCliOption() with no argument.
    commandLineFolder.addPlaceholderText(executionCommand.getCliOption(isYarn));

    if (executionCommand == NpmCommand.RUN_SCRIPT) {
      commandLineFolder.addPlaceholderTexts(myRunSettings.getScriptNames());
    }

    // Trimmed the same way as in createCommandLine, so the folded summary shows the same arguments
    // that were passed to the process.
    String arguments = myRunSettings.getArguments().trim();
    if (!arguments.isEmpty()) {
      commandLineFolder.addPlaceholderText(arguments);
    }

    commandLineFolder.foldCommandLine(consoleView, processHandler);
  }
}
