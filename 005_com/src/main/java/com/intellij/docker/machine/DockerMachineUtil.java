/*
 * Finds a docker-machine executable, starts a named machine under a progress dialog, and pulls the
 * version number out of docker-machine output. The lookup first runs the bare default name and
 * asks it for its version. Only if that fails does it probe fixed install folders for the current
 * OS.
 */
package com.intellij.docker.machine;

import com.google.common.base.Optional;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerMachineUtil {
  public static final String DEFAULT_DOCKER_MACHINE_EXECUTABLE = "docker-machine";

  private static final String DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN = "docker-machine.exe";

  private static final String USR_LOCAL_BIN_PATH = "/usr/local/bin";

  private static final String PROGRAM_FILES_WIN_ENV = "ProgramFiles";
  private static final String PROGRAM_FILES_X86_WIN_ENV = "ProgramFiles(x86)";
  private static final String DOCKER_TOOLBOX_WIN_FOLDER = "Docker Toolbox";

  /**
   * Matches the word "version", whitespace, then a run of digits, dots and word characters. For
   * example, "docker-machine version 0.16.2, build abc" captures "0.16.2", because the comma ends
   * the run.
   */
  private static final Pattern DOCKER_MACHINE_VERSION_PATTERN =
    Pattern.compile("version\\s+(?<version>[\\d.\\w]+)");

  private DockerMachineUtil() {

  }

  @NotNull
  public static String getDefaultDockerMachineExecutable() {
    return DEFAULT_DOCKER_MACHINE_EXECUTABLE;
  }

  @NotNull
  public static Optional<String> tryFindDockerMachineExecutable() {
    // The bare name is accepted only if running it and asking for its version succeeds. The
    // fallback paths below are checked only for existence and execute permission, never run.
    if (checkValidExecutable(DEFAULT_DOCKER_MACHINE_EXECUTABLE)) {
      return Optional.of(DEFAULT_DOCKER_MACHINE_EXECUTABLE);
    }
    else {
      if (SystemInfo.isMac || SystemInfo.isUnix) {
        String path = FileUtil.join(USR_LOCAL_BIN_PATH, DEFAULT_DOCKER_MACHINE_EXECUTABLE);

        if (checkExists(path)) {
          return Optional.of(path);
        }
      }
      else if (SystemInfo.isWindows) {
        // ProgramFiles is tried before ProgramFiles(x86). An unset variable just skips that
        // candidate.
        String programFilesEnv = System.getenv(PROGRAM_FILES_WIN_ENV);

        if (programFilesEnv != null) {
          String dockerMachinePath = FileUtil.join(programFilesEnv, DOCKER_TOOLBOX_WIN_FOLDER, DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN);

          if (checkExists(dockerMachinePath)) {
            return Optional.of(dockerMachinePath);
          }
        }

        programFilesEnv = System.getenv(PROGRAM_FILES_X86_WIN_ENV);
        if (programFilesEnv != null) {
          String dockerMachinePath = FileUtil.join(programFilesEnv, DOCKER_TOOLBOX_WIN_FOLDER, DEFAULT_DOCKER_MACHINE_EXECUTABLE_WIN);

          if (checkExists(dockerMachinePath)) {
            return Optional.of(dockerMachinePath);
          }
        }
      }
    }

    // Also reached on an OS that is neither Unix-like nor Windows.
    return Optional.absent();
  }

  /**
   * Any RuntimeException from the lookup or the version call counts as invalid. Other throwables
   * still propagate.
   */
  private static boolean checkValidExecutable(@NotNull String pathname) {
    try {
      DockerMachine dockerMachine = DockerMachine.getDockerMachine(pathname);

      dockerMachine.version();

      return true;
    }
    catch (RuntimeException ignored) {

    }

    return false;
  }

  private static boolean checkExists(@NotNull String pathname) {
    final File file = new File(pathname);

    return file.exists() && file.canExecute();
  }


  /**
   * Blocks the caller until start returns, with a cancellable progress dialog. It always uses
   * currentDockerMachine, not a path given by the caller.
   */
  public static void startMachineWithProgressIndicator(@Nullable Project project, @NotNull final String machineName) {
    ProgressManager
      .getInstance().
      runProcessWithProgressSynchronously(new ThrowableComputable<Void, RuntimeException>() {
        @Override
        public Void compute() {
          ProgressManager.progress("Starting Docker Machine '" + machineName + "'");
          DockerMachine.currentDockerMachine().start(machineName);
          return null;
        }
      }, "Starting Docker Machine", true, project);
  }

  /**
   * Returns null for null input or when no "version" token is found.
   */
  @Nullable
  public static String getVersion(@Nullable String stdout) {
    if (stdout == null) {
      return null;
    }

    Matcher matcher = DOCKER_MACHINE_VERSION_PATTERN.matcher(stdout);

    return matcher.find() ? matcher.group("version") : null;
  }
}
