/*
 * Runs "npm install" for one package as a background task that cannot be cancelled, and reports
 * its start and finish to a package management listener through invokeLater. run builds the
 * arguments, finds npm from the Node settings, runs it with captured output and keeps any failure
 * text in myError. The finish callback is posted on every path; the path with no npm location
 * posts it without ever posting a start. Component implements NpmPackageInstallerLight by handing
 * a new task to ProgressManager.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageInstaller extends Task.Backgroundable {
  private static final Logger LOG = Logger.getInstance(PackageInstaller.class);

  @NotNull private final NodeSettings myNodeSettings;
  @NotNull private final String myPackageName;
  @Nullable private final String myVersion;
  @NotNull private final File myWorkingDir;
  @NotNull private final PackageManagementService.Listener myListener;
  @Nullable private final String myExtraOptions;

  /**
   * Written on the background thread and read later in the posted finish callback; stays null when
   * npm exits with code 0.
   */
  @Nullable private String myError;

  public PackageInstaller(@Nullable final Project project,
                          @NotNull final NodeSettings nodeSettings,
                          @NotNull final String packageName,
                          @Nullable final String version,
                          @NotNull final File workingDir,
                          @NotNull final PackageManagementService.Listener listener,
                          @Nullable final String extraOptions) {
    // The false argument marks the task as not cancellable.
    super(project, "Install npm module '" + packageName + "'", false);
    myNodeSettings = nodeSettings;
    myPackageName = packageName;
    myVersion = version;
    myWorkingDir = workingDir;
    myListener = listener;
    myExtraOptions = extraOptions;
  }

  public void run(@NotNull final ProgressIndicator indicator) {
    String packageAndVersion = myPackageName;
    if (myVersion != null) packageAndVersion += "@" + myVersion;
    List<String> args = ContainerUtil.newArrayList("install", packageAndVersion);

    if (myExtraOptions != null && !myExtraOptions.trim().isEmpty()) {
      // Extra options are trimmed and split on runs of spaces, so " --save  --no-optional " gives
      // two arguments; quoted values that contain spaces are not kept together.
      Collections.addAll(args, myExtraOptions.trim().split(" +"));
    }

    final String npmExePath = myNodeSettings.getGuessedNpmExePath();
    // Without an npm path, failure is reported at once and operationStarted is never sent to the
    // listener.
    if (npmExePath == null) {
      final String message = "Cannot determine location of npm by node interpreter: " + myNodeSettings.getInterpreterPath();
      LOG.warn(message);
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          myListener.operationFinished(myPackageName,
                                       PackageManagementService.ErrorDescription.fromMessage(message));
        }
      }, ModalityState.any());
      return;
    }

    final GeneralCommandLine commandLine =
      NodeCommandLineUtil.createNpmCommandLine(myWorkingDir, new File(myNodeSettings.getInterpreterPath()),
                                               new File(npmExePath), args);

    try {
      // ModalityState.any lets the listener callbacks run even while a modal dialog is open.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          myListener.operationStarted(myPackageName);
        }
      }, ModalityState.any());

      CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
      // runProcess blocks this background thread until npm exits.
      ProcessOutput output = processHandler.runProcess();
      // A nonzero exit code is turned into a message built from the command line and the captured
      // output.
      if (output.getExitCode() != 0) {
        myError = NodeCommandLineUtil.formatErrorMessage(commandLine, output);
      }
    }
    catch (ExecutionException e) {
      myError = e.getMessage();
    }
    finally {
      // Running in finally, the finish callback is posted whether npm succeeded, failed or could
      // not start. The asynchronous file system refresh then makes newly installed files visible.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          myListener.operationFinished(myPackageName, PackageManagementService.ErrorDescription.fromMessage(myError));
          LocalFileSystem.getInstance().refresh(true);
        }
      }, ModalityState.any());
    }
  }

  public static class Component implements NpmPackageInstallerLight {
    @Override
    public void installPackage(@Nullable final Project project,
                               @NotNull final NodeSettings nodeSettings,
                               @NotNull final String packageName,
                               @Nullable final String version,
                               @NotNull final File workingDir,
                               @NotNull final PackageManagementService.Listener listener,
                               final @Nullable String extraOptions) {
      // Running a Backgroundable task through ProgressManager starts it on a background thread, so
      // this call does not wait for npm.
      ProgressManager.getInstance().run(new PackageInstaller(project, nodeSettings, packageName, version, workingDir, listener, extraOptions));
    }
  }
}
