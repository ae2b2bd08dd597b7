/*
 * Starts the Protractor process when a configuration is run. execute builds the command line
 * through createCommandLine, starts it in a process handler that can be killed and colours its
 * output, and attaches a console and an exit listener to that handler. The settings are read from
 * the configuration only while the command line is built, so changes made after this state was
 * created still take effect.
 */
package com.intellij.javascript.protractor;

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
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.vfs.CharsetToolkit;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a Protractor configuration: node (the settings' interpreter) starts the package's bin/protractor on the
 * configuration file, in that file's directory, and the output goes to a console.
 */
public class ProtractorRunState implements RunProfileState {
  private final ProtractorRunConfiguration myConfiguration;
  private final ExecutionEnvironment myEnvironment;
  private final NodePackage myProtractorPackage;

  public ProtractorRunState(@NotNull ProtractorRunConfiguration configuration,
                            @NotNull ExecutionEnvironment environment,
                            @NotNull NodePackage protractorPackage) {
    myConfiguration = configuration;
    myEnvironment = environment;
    myProtractorPackage = protractorPackage;
  }

  @NotNull
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // An ExecutionException from building the command line or starting the process reaches the
    // caller before any console is made.
    ProcessHandler processHandler = new KillableColoredProcessHandler(createCommandLine(), true);
    // Prints the exit code to the console once the process ends.
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(myConfiguration.getProject()).getConsole();
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private GeneralCommandLine createCommandLine() throws ExecutionException {
    ProtractorRunSettings settings = myConfiguration.getRunSettings();
    File configFile = new File(settings.getConfigFileSystemDependentPath());
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // Process output is decoded as UTF-8.
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    // For /app/e2e/protractor.conf.js the process runs in /app/e2e.
    commandLine.withWorkDirectory(configFile.getParentFile());
    // Fails with an ExecutionException when the interpreter cannot be resolved.
    NodeCommandLineConfigurator.find(settings.getInterpreterRef(), myConfiguration.getProject()).configure(commandLine);
    // The arguments follow the interpreter, giving e.g. node
    // /app/node_modules/protractor/bin/protractor /app/e2e/protractor.conf.js.
    commandLine.addParameter(ProtractorUtil.getProtractorMainJsFile(myProtractorPackage).getAbsolutePath());
    commandLine.addParameter(configFile.getAbsolutePath());
    return commandLine;
  }
}
