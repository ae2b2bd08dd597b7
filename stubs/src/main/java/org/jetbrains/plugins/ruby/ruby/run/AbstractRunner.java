// Stand-in for the host: the Ruby plug-in's base of runners that start Ruby processes for a module.
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRunner implements Runner {
  private final Module myModule;

  protected AbstractRunner(@Nullable Module module) {
    myModule = module;
  }

  /** A command line for the executable and its arguments, with paths as the SDK sees them. */
  public @org.jetbrains.annotations.NotNull RubyCommandLine createAndSetupCmdLine(@Nullable String workingDir,
                                                                                 @Nullable java.util.Map<String, String> userDefinedEnvs,
                                                                                 boolean passParentEnvs,
                                                                                 @org.jetbrains.annotations.NotNull String executablePath,
                                                                                 @Nullable com.intellij.openapi.projectRoots.Sdk sdk,
                                                                                 @org.jetbrains.annotations.NotNull com.intellij.util.PathMappingSettings pathMappings,
                                                                                 boolean askForSudo,
                                                                                 @org.jetbrains.annotations.NotNull String... arguments) {
    RubyCommandLine commandLine = new RubyCommandLine();
    commandLine.setExePath(toSystemDependentName(executablePath, pathMappings));
    for (String argument : arguments) commandLine.addParameter(argument);
    if (workingDir != null) commandLine.setWorkDirectory(toSystemDependentName(workingDir, pathMappings));
    if (userDefinedEnvs != null) commandLine.getEnvironment().putAll(userDefinedEnvs);
    passParentEnv(passParentEnvs, commandLine);
    commandLine.setAskForSudo(askForSudo);
    return commandLine;
  }

  /**
   * Empty in this stub, so passParentEnvs is ignored and the command line keeps
   * GeneralCommandLine's default of passing the parent environment.
   */
  protected void passParentEnv(boolean passParentEnvs, @org.jetbrains.annotations.NotNull com.intellij.execution.configurations.GeneralCommandLine cmdLine) {
  }

  /**
   * Returns the path as given in this stub and ignores pathMappings, unlike the plug-in's runner,
   * which maps it to the SDK's view.
   */
  protected @org.jetbrains.annotations.NotNull String toSystemDependentName(@org.jetbrains.annotations.NotNull String path,
                                                                           @org.jetbrains.annotations.NotNull com.intellij.util.PathMappingSettings pathMappings) {
    return path;
  }

  public @org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessHandler createProcessHandler(
    @org.jetbrains.annotations.NotNull RubyCommandLine commandLine, @Nullable String runnerId, boolean allocatePty)
    throws com.intellij.execution.ExecutionException {
    // Always throws in this stub, where the plug-in's runner creates a handler for a started
    // process.
    throw new com.intellij.execution.ExecutionException("No processes start here: " + commandLine.getCommandLineString());
  }

  /** Runs the executable and collects its output (nothing runs here: empty output, exit code 0). */
  protected @org.jetbrains.annotations.NotNull com.intellij.execution.process.ProcessOutput runInPath(@Nullable String workingDir,
                                                                                                     @org.jetbrains.annotations.NotNull String executablePath,
                                                                                                     @org.jetbrains.annotations.NotNull String... arguments)
    throws com.intellij.execution.ExecutionException {
    return new com.intellij.execution.process.ProcessOutput();
  }
}
