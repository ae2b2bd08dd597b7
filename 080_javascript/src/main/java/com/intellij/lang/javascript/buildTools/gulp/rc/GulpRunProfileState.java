/*
 * Starts one gulp run. createCommandLine builds the node command from the shared run settings and
 * the per-user paths. execute wraps it in a killable process handler and attaches a console to it.
 * The gulpfile's directory becomes the working directory.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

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
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the configured gulp tasks: node with its options starts the gulp package's bin/gulp.js on the gulpfile, in
 * the gulpfile's directory, and the output goes to a console.
 */
public class GulpRunProfileState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;
  private final GulpRunSettings myRunSettings;
  private final GulpNonSharedSettings myNonSharedSettings;

  public GulpRunProfileState(@NotNull ExecutionEnvironment environment,
                             @NotNull GulpRunSettings runSettings,
                             @NotNull GulpNonSharedSettings nonSharedSettings) {
    myEnvironment = environment;
    myRunSettings = runSettings;
    myNonSharedSettings = nonSharedSettings;
  }

  @NotNull
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    // The command line is built here, so path or argument changes in the settings after
    // construction are still picked up.
    ProcessHandler processHandler = new KillableColoredProcessHandler(createCommandLine(), true);
    // This prints the exit code to the console when the process ends.
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(myEnvironment.getProject()).getConsole();
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private GeneralCommandLine createCommandLine() {
    // For node options "--max-old-space-size=4096", package dir "/opt/gulp/" and task "build", the
    // result is: node --max-old-space-size=4096 /opt/gulp/bin/gulp.js --color --gulpfile
    // /proj/gulpfile.js build.
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);
    // The path is converted to the OS separator form so that the same stored value works on
    // Windows and Unix.
    File gulpfile = new File(FileUtil.toSystemDependentName(myRunSettings.getGulpfilePath()));
    commandLine.withWorkDirectory(gulpfile.getParentFile());
    // The configured environment variables are applied to the command line.
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);
    commandLine.setExePath(myNonSharedSettings.getNodeInterpreterPath());
    String nodeOptions = myRunSettings.getNodeOptions().trim();
    if (!nodeOptions.isEmpty()) {
      // Node options go before gulp.js so that node reads them, not gulp.
      commandLine.addParameters(ParametersListUtil.parse(nodeOptions));
    }
    String gulpPackageDir = FileUtil.toSystemDependentName(myNonSharedSettings.getGulpPackageDirPath());
    // trimEnd drops a trailing separator, so "/opt/gulp/" and "/opt/gulp" both become
    // "/opt/gulp/bin/gulp.js" with no doubled slash.
    commandLine.addParameter(StringUtil.trimEnd(gulpPackageDir, File.separator) + File.separator + "bin" + File.separator + "gulp.js");
    // "--color" keeps gulp's coloured output, which the coloured process handler renders in the
    // console.
    commandLine.addParameter("--color");
    commandLine.addParameter("--gulpfile");
    commandLine.addParameter(gulpfile.getPath());
    // Tasks come after the gulpfile flag, one parameter each, in the stored order.
    commandLine.addParameters(myRunSettings.getTasks());
    String arguments = myRunSettings.getArguments().trim();
    if (!arguments.isEmpty()) {
      // parse splits on whitespace but keeps quoted text together, so --env "a b" becomes the two
      // parameters --env and a b.
      commandLine.addParameters(ParametersListUtil.parse(arguments));
    }
    return commandLine;
  }
}
