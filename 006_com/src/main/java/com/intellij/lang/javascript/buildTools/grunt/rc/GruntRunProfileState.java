/*
 * Builds a grunt command line from two sources: the shared run settings and the grunt-cli package
 * kept in the non-shared settings. It starts that command in a killable process with colored
 * output and returns the process together with a console attached to it. The constructor only
 * stores its three arguments, and all the work happens in execute. Options are appended after the
 * base command line from GruntTaskStructureUtil, and the task names come last.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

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
import com.intellij.lang.javascript.buildTools.grunt.GruntTaskStructureUtil;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the configured grunt tasks: node with its options starts grunt-cli's bin/grunt on the gruntfile, in the
 * gruntfile's directory, with --force and --verbose as configured, and the output goes to a console.
 */
public class GruntRunProfileState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;
  private final GruntRunSettings myRunSettings;
  private final GruntNonSharedSettings myNonSharedSettings;

  public GruntRunProfileState(@NotNull ExecutionEnvironment environment,
                              @NotNull GruntRunSettings runSettings,
                              @NotNull GruntNonSharedSettings nonSharedSettings) {
    myEnvironment = environment;
    myRunSettings = runSettings;
    myNonSharedSettings = nonSharedSettings;
  }

  @NotNull
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // The stored path may use either separator. It is converted to this system's separators first,
    // so the File names the gruntfile on any platform.
    File gruntfile = new File(FileUtil.toSystemDependentName(myRunSettings.getGruntfilePath()));
    // The interpreter reference is resolved against the environment's project when the run starts,
    // not when the settings are built.
    GeneralCommandLine commandLine = GruntTaskStructureUtil.createGruntCommandLine(
      myRunSettings.getInterpreterRef().resolve(myEnvironment.getProject()), myRunSettings.getNodeOptions(),
      myNonSharedSettings.getGruntCliPackage(), gruntfile, myRunSettings.getEnvData());
    // The order is --force, then --verbose, then the tasks. For example, with force on, verbose
    // off and tasks [build, test], the command ends "--force build test".
    if (myRunSettings.isForceExecution()) {
      commandLine.addParameter("--force");
    }
    if (myRunSettings.isVerboseMode()) {
      commandLine.addParameter("--verbose");
    }
    // Each task becomes its own parameter, in list order. An empty list adds nothing, so grunt
    // decides which task runs.
    commandLine.addParameters(myRunSettings.getTasks());
    ProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, true);
    // The attached listener reports the process's exit in the console once it terminates.
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(myEnvironment.getProject()).getConsole();
    // The console is bound to the handler so that it receives the process output, and both go into
    // the result.
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }
}
