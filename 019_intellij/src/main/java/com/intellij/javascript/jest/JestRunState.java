package com.intellij.javascript.jest;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.execution.ParametersListUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a Jest configuration: node (the settings' interpreter, with the node options) starts the Jest package's bin in
 * the working directory, with the config file, the Jest options, then the scope's test file and name pattern.
 */
public class JestRunState implements RunProfileState {
  private final JestRunConfiguration myConfiguration;

  public JestRunState(@NotNull JestRunConfiguration configuration) {
    myConfiguration = configuration;
  }

  @NotNull
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    ProcessHandler processHandler = new KillableColoredProcessHandler(createCommandLine(), true);
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(myConfiguration.getProject()).getConsole();
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  GeneralCommandLine createCommandLine() throws ExecutionException {
    JestRunSettings settings = myConfiguration.getRunSettings();
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    commandLine.withWorkDirectory(settings.getWorkingDirSystemDependentPath());
    settings.getEnvData().configureCommandLine(commandLine, true);
    // Fails with an ExecutionException when the interpreter cannot be resolved.
    NodeCommandLineConfigurator.find(settings.getInterpreterRef(), myConfiguration.getProject()).configure(commandLine);
    commandLine.addParameters(ParametersListUtil.parse(settings.getNodeOptions()));
    commandLine.addParameter(JestUtil.getJestMainJsFile(myConfiguration.getJestPackage()).getAbsolutePath());
    if (!StringUtil.isEmptyOrSpaces(settings.getConfigFileSystemDependentPath())) {
      commandLine.addParameters("--config", settings.getConfigFileSystemDependentPath());
    }
    commandLine.addParameters(ParametersListUtil.parse(settings.getJestOptions()));
    JestScopeKind kind = settings.getScopeKind();
    if (kind != JestScopeKind.ALL) {
      commandLine.addParameter(settings.getTestFileSystemDependentPathAndExpandMacros());
    }
    if (kind == JestScopeKind.SUITE || kind == JestScopeKind.TEST) {
      // The names from the outermost suite, joined by spaces as Jest joins them: a suite matches as a prefix, a test whole.
      String names = JestUtil.escapeJavaScriptRegex(StringUtil.join(settings.getTestNames(), " "), "");
      commandLine.addParameter("--testNamePattern=^" + names + (kind == JestScopeKind.TEST ? "$" : " "));
    }
    return commandLine;
  }
}
