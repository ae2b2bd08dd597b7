/*
 * Installs the @types/node package into a given typings directory by running the npm ADD command
 * with --ignore-scripts on a pooled thread. download wraps doDownload in a FutureTask and returns
 * it at once, so the caller learns the outcome only from the future. doDownload needs an npm
 * package and creates node_modules. It then runs npm with a 120-second limit and checks that
 * node_modules/@types/node exists as a directory.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeTypingsDownloader {
  private static final Logger LOG = Logger.getInstance(NodeTypingsDownloader.class);
  private static final String NODE_TYPINGS = "@types/node";
  private final NodeJsInterpreter myInterpreter;
  private final File myTypingsDir;
  private final NodePackage myNpmPackage;

  public NodeTypingsDownloader(@NotNull NodeJsInterpreter interpreter,
                               @Nullable NodePackage npmPackage,
                               @NotNull File typingsDir) {
    myInterpreter = interpreter;
    myNpmPackage = npmPackage;
    myTypingsDir = typingsDir;
  }

  @NotNull
  public Future<Object> download(@Nullable final ProgressIndicator progressIndicator) {
    // The task is queued on the pool and returned without waiting; get() on it blocks until npm
    // finishes and rethrows any failure wrapped in java.util.concurrent.ExecutionException.
    FutureTask<Object> future = new FutureTask<>(() -> doDownload(progressIndicator));
    ApplicationManager.getApplication().executeOnPooledThread(future);
    return future;
  }

  @NotNull
  private Object doDownload(@Nullable ProgressIndicator progressIndicator) throws ExecutionException {
    // A null npm package is accepted by the constructor and reported only here, once the task
    // runs.
    if (myNpmPackage == null) {
      throw new ExecutionException("Cannot find npm package");
    }

    List<String> arguments = ContainerUtil.newArrayList(NODE_TYPINGS, "--ignore-scripts");

    File nodeModulesDir = new File(myTypingsDir, "node_modules");
    // The final check looks for the package inside this node_modules directory.
    FileUtil.createDirectory(nodeModulesDir);

    GeneralCommandLine commandLine = NpmUtil.createNpmCommandLine(myTypingsDir, myInterpreter, myNpmPackage, NpmCommand.ADD, arguments);
    KillableColoredProcessHandler processHandler = NodeCommandLineUtil.createKillableColoredProcessHandler(commandLine, false);
    CapturingProcessRunner runner = new CapturingProcessRunner(processHandler);
    // A null indicator is replaced by an empty one; the limit is 120 s, converted to 120000 ms,
    // and the true flag asks the runner to destroy the process once that limit is reached.
    ProcessOutput output = runner.runProcess(EmptyProgressIndicator.notNullize(progressIndicator), (int)TimeUnit.SECONDS.toMillis(120), true);
    // A zero exit code is not enough on its own, because a timed-out run also fails; the message
    // carries the full process output.
    if (output.getExitCode() != 0 || output.isTimeout()) {
      throw new ExecutionException("Cannot download " + NODE_TYPINGS + ": " + stringifyProcessOutput(commandLine, output));
    }
    else {
      // Output is turned into a string only when debug logging is on.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Status of " + NODE_TYPINGS + " installation: " + stringifyProcessOutput(commandLine, output));
      }
    }

    File nodeTypingsDir = new File(nodeModulesDir, NODE_TYPINGS);
    // Success is also judged by the result on disk: node_modules/@types/node under the typings
    // directory must exist as a directory.
    if (!nodeTypingsDir.isDirectory()) {
      throw new ExecutionException("Cannot find " + NODE_TYPINGS + " package: nonexistent " + nodeTypingsDir.getAbsolutePath());
    }

    // The returned object carries no data; it only marks success for the future.
    return new Object();
  }

  @NotNull
  private static String stringifyProcessOutput(@NotNull GeneralCommandLine commandLine,
                                               @NotNull ProcessOutput output) {
    // Puts the command, exit code, an unset-code marker, the timeout and cancel flags, and both
    // output streams into one line, used in the failure message and the debug log.
    return "" + commandLine + " finished with exit code " + output.getExitCode()
           + (output.isExitCodeSet() ? "" : " (unset)")
           + ", timed out: " + output.isTimeout()
           + ", cancelled: " + output.isCancelled()
           + ", stdout:" + output.getStdout()
           + ", stderr: " + output.getStderr();
  }
}
