package com.intellij.javascript.nodejs;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds Node.js interpreters on this machine.
 */
public final class NodeDetectionUtil {
  private NodeDetectionUtil() {
  }

  /**
   * The first "node" executable ("node.exe" on Windows) in a folder of the PATH environment variable, or null.
   */
  @Nullable
  public static File findInterpreterInPath() {
    List<File> found = listAllPossibleNodeInterpreters(true);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Every "node" executable ("node.exe" on Windows) in the folders of the PATH environment variable, in PATH order; with
   * {@code firstOnly} the search stops at the first one.
   */
  @NotNull
  public static List<File> listAllPossibleNodeInterpreters(boolean firstOnly) {
    List<File> result = new ArrayList<>();
    String path = System.getenv("PATH");
    if (StringUtil.isEmptyOrSpaces(path)) {
      return result;
    }
    String exeName = SystemInfo.isWindows ? "node.exe" : "node";
    for (String dir : path.split(File.pathSeparator)) {
      if (!dir.isEmpty()) {
        File file = new File(dir, exeName);
        if (file.isFile() && file.canExecute() && !result.contains(file)) {
          result.add(file);
          if (firstOnly) break;
        }
      }
    }
    return result;
  }

  /**
   * The paths offered for a Node interpreter field: the local interpreters the versions manager knows, then the ones found on
   * PATH that are not among them, each path once and with system-dependent separators.
   */
  @NotNull
  public static List<String> listAllPossibleNodeInterpretersPaths() {
    Set<String> result = new LinkedHashSet<>();
    for (Pair<String, NodeLocalVersionsManager.VersionData> pair : NodeLocalVersionsManager.getInstance().getVersions()) {
      result.add(FileUtil.toSystemDependentName(pair.getFirst()));
    }
    for (File file : listAllPossibleNodeInterpreters(false)) {
      result.add(FileUtil.toSystemDependentName(file.getPath()));
    }
    return new ArrayList<>(result);
  }

  /**
   * The local paths of {@link #listAllPossibleNodeInterpretersPaths()}, then the ids of the remote interpreters when a remote
   * interpreter manager is installed.
   */
  @NotNull
  public static List<String> listAllPossibleNodeInterpretersWithRemote() {
    List<String> result = listAllPossibleNodeInterpretersPaths();
    NodeJSRemoteInterpreterManager remoteManager = NodeJSRemoteInterpreterManager.getInstance();
    if (remoteManager != null) {
      result.addAll(remoteManager.getRemoteInterpreters());
    }
    return result;
  }

  /**
   * The version the interpreter at the path prints for "--version" ("v18.12.1" gives 18.12.1), or null when it cannot be run or
   * prints no version.
   */
  @Nullable
  public static SemVer fetchInterpreterVersion(@NotNull String interpreterPath) {
    GeneralCommandLine commandLine = new GeneralCommandLine(interpreterPath, "--version");
    commandLine.setCharset(StandardCharsets.UTF_8);
    try {
      String text = new CapturingProcessHandler(commandLine).runProcess(VERSION_TIMEOUT_MILLIS, true).getStdout().trim();
      return SemVer.parseFromText(text.startsWith("v") ? text.substring(1) : text);
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  private static final int VERSION_TIMEOUT_MILLIS = 10000;
}
