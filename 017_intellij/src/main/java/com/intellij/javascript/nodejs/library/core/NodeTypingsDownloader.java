/*
 * Installs the "@types/node" package with npm into a given directory on a background thread. The
 * result is a NodeTypingsInfo pointing at the installed folder. download schedules doDownload on a
 * pooled thread and returns a Future at once. The Future delivers either the typings info or the
 * failure raised during the install. A valid npm package must be supplied, or the task fails
 * before any process starts.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeTypingsDownloader {

  private static final String NODE_TYPINGS = "@types/node";

  private final NodeJsInterpreter myInterpreter;
  private final SemVer myInterpreterVersion;
  private final File myTypingsDir;
  private final NodePackage myNpmPackage;

  public NodeTypingsDownloader(@NotNull NodeJsInterpreter interpreter,
                               @NotNull SemVer interpreterVersion,
                               @Nullable NodePackage npmPackage,
                               @NotNull File typingsDir) {
    myInterpreter = interpreter;
    myInterpreterVersion = interpreterVersion;
    myNpmPackage = npmPackage;
    myTypingsDir = typingsDir;
  }

  @NotNull
  public Future<NodeTypingsInfo> download(@Nullable ProgressIndicator progress) {
    // FutureTask catches any exception from doDownload. Future.get then throws it wrapped in
    // java.util.concurrent.ExecutionException instead of returning.
    FutureTask<NodeTypingsInfo> future = new FutureTask<>(() -> doDownload(progress));
    ApplicationManager.getApplication().executeOnPooledThread(future);
    return future;
  }

  @NotNull
  private NodeTypingsInfo doDownload(@Nullable ProgressIndicator progress)
    throws ExecutionException {
    // With no npm package the task fails at once, and no command line is built.
    if (myNpmPackage == null) {
      throw new ExecutionException("Cannot find npm package");
    }

    // "--ignore-scripts" stops npm from running the package's install scripts.
    List<String> args = ContainerUtil.newArrayList(NODE_TYPINGS, "--ignore-scripts");
    File nodeModulesDir = new File(myTypingsDir, "node_modules");
    // Creating node_modules first makes npm use myTypingsDir as its local install root. Otherwise
    // npm could pick an ancestor folder that has node_modules or package.json.
    FileUtil.createDirectory(nodeModulesDir);

    GeneralCommandLine commandLine = NpmUtil.createNpmCommandLine(myTypingsDir, myInterpreter, myNpmPackage, NpmCommand.ADD, args);
    KillableColoredProcessHandler processHandler = NodeCommandLineUtil.createKillableColoredProcessHandler(commandLine, false);
    CapturingProcessRunner processRunner = new CapturingProcessRunner(processHandler);
    // Waits at most 120 seconds (120000 ms), and the process is destroyed on timeout. A null
    // progress indicator is replaced by an empty one.
    processRunner.runProcess(EmptyProgressIndicator.notNullize(progress), (int)TimeUnit.SECONDS.toMillis(120), true);

    File nodeTypingsDir = new File(nodeModulesDir, NODE_TYPINGS);
    // Success is judged only by whether node_modules/@types/node exists afterwards, not by the
    // process exit code.
    if (!nodeTypingsDir.isDirectory()) {
      throw new ExecutionException("Cannot find " + NODE_TYPINGS + " package");
    }
    return new NodeTypingsInfo(new NodePackage(nodeTypingsDir.getAbsolutePath()));
  }

}
