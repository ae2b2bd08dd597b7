/*
 * Runs Node.js with the project's .pnp file preloaded and a bundled helper script, then turns the
 * script's marked JSON output into a YarnPnpDependencyTree. The static load creates a per-file
 * instance, whose private load builds the command line, runs it with a 30-second limit, checks
 * timeout and exit code, parses stdout and logs a summary. Every failure, including a parse
 * exception or missing markers, surfaces as an ExecutionException carrying the command and the
 * captured output.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.javascript.HelperFilesLocator;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.TimeoutUtil;
import com.intellij.webcore.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpDependencyTreeLoader {
  private static final Logger LOG = Logger.getInstance(YarnPnpDependencyTreeLoader.class);
  /**
   * Upper bound for the whole Node run; when it expires the process is killed and load fails.
   */
  private static final int TIMEOUT_MILLIS = 30_000;
  /**
   * The JSON sits between this marker and SUFFIX in stdout, so any other text printed around it is
   * ignored.
   */
  private static final String PREFIX = "intellij-yarn-pnp-deps-tree-start";
  private static final String SUFFIX = "intellij-yarn-pnp-deps-tree-end";
  private final @NotNull Project myProject;
  private final @NotNull String myPnpFileSystemIndependentPath;

  private YarnPnpDependencyTreeLoader(@NotNull Project project, @NotNull VirtualFile pnpFile) {
    myProject = project;
    myPnpFileSystemIndependentPath = pnpFile.getPath();
  }

  @NotNull
  public static YarnPnpDependencyTree load(@NotNull Project project, @NotNull VirtualFile pnpFile) throws ExecutionException {
    return new YarnPnpDependencyTreeLoader(project, pnpFile).load();
  }

  @NotNull
  private YarnPnpDependencyTree load() throws ExecutionException {
    long startNano = System.nanoTime();
    GeneralCommandLine commandLine = createCommandLine();
    KillableProcessHandler processHandler = new KillableProcessHandler(commandLine);
    CapturingProcessRunner runner = new CapturingProcessRunner(processHandler);
    ProcessOutput output = runner.runProcess(TIMEOUT_MILLIS, true);
    // runProcess can return while the process is still alive only after a timeout; the process is
    // then terminated, waiting up to 1000 ms, before the timeout is reported below.
    if (!processHandler.isProcessTerminated()) {
      assert output.isTimeout();
      ScriptRunnerUtil.terminateProcessHandler(processHandler, 1000, null);
    }
    if (output.isTimeout()) {
      throw new ExecutionException("Timed out when fetching Yarn PnP dependency tree for " + getShortFilePath() +
                                   ", command: " + commandLine.getCommandLineString());
    }
    if (output.getExitCode() != 0) {
      throw new ExecutionException("Cannot fetch Yarn PnP dependency tree for " + getShortFilePath() +
                                   ", command: " + commandLine.getCommandLineString() +
                                   ", exit code: " + output.getExitCode() +
                                   ", stderr: " + output.getStderr() +
                                   ", stdout: " + output.getStdout());
    }
    YarnPnpDependencyTree tree = null;
    Exception cause = null;
    // Parse exceptions, such as a missing environment or dependencies member, are kept as the
    // cause rather than thrown directly, so the error below still includes the command and the
    // output.
    try {
      tree = parseDependencyTree(output.getStdout());
    }
    catch (Exception e) {
      cause = e;
    }
    // A null tree with no exception means the markers were not found in stdout.
    if (tree == null) {
      String errorMessage = "Cannot fetch Yarn PnP dependency tree for " + getShortFilePath() +
                            ", command: " + commandLine.getCommandLineString() +
                            ", stdout: " + output.getStdout() +
                            ", stderr: " + output.getStderr();
      throw new ExecutionException(errorMessage, cause);
    }
    String message = "Yarn PnP dependency tree for " + getShortFilePath() + " has " + tree.getDeps().size() + " deps" +
                     ", loaded in " + TimeoutUtil.getDurationMillis(startNano) + " ms" +
                     ", command: " + commandLine.getCommandLineString();
    // Full process output is appended only at debug level, which keeps info logs short.
    if (LOG.isDebugEnabled()) {
      message += ", stdout: " + output.getStdout() +
                 ", stderr: " + output.getStderr();
    }
    LOG.info(message);
    return tree;
  }

  /**
   * At debug level the full path is used; otherwise only the last three path segments. Example:
   * /a/b/c/d/.pnp.cjs has slashes at 0, 2, 4, 6 and 8 and length 17; the loop finds 8, then 6,
   * then 4, giving c/d/.pnp.cjs. With fewer than three slashes the index drops to -1 and the whole
   * path is returned.
   */
  @NotNull
  private String getShortFilePath() {
    if (LOG.isDebugEnabled()) {
      return myPnpFileSystemIndependentPath;
    }
    else {
      int ind = myPnpFileSystemIndependentPath.length();
      for (int i = 0; i < 3; i++) {
        ind = myPnpFileSystemIndependentPath.lastIndexOf('/', ind - 1);
      }
      if (ind >= 0 && ind != myPnpFileSystemIndependentPath.length()) {
        return myPnpFileSystemIndependentPath.substring(ind + 1);
      }
      else {
        return myPnpFileSystemIndependentPath;
      }
    }
  }

  private @NotNull GeneralCommandLine createCommandLine() throws ExecutionException {
    NodeJsInterpreterRef interpreterRef = NodeJsInterpreterManager.getInstance(myProject).getInterpreterRef();
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setCharset(StandardCharsets.UTF_8);
    // The process runs from the directory holding the .pnp file, so a path with no parent cannot
    // be run.
    String parentPath = PathUtil.getParentPath(myPnpFileSystemIndependentPath);
    if (parentPath.isEmpty()) {
      throw new ExecutionException("No parent for " + myPnpFileSystemIndependentPath);
    }
    commandLine.setWorkDirectory(parentPath);
    // Node's --require preloads the .pnp file before the helper script, which is the main script
    // given next.
    commandLine.addParameter("--require");
    commandLine.addParameter(FileUtil.toSystemDependentName(myPnpFileSystemIndependentPath));
    commandLine.addParameter(HelperFilesLocator.resolvePathForExecution("nodejs/library/yarn/intellij-yarn-pnp-deps-tree-loader.js"));
    // Lets the project's Node.js interpreter settings complete the command line.
    NodeCommandLineConfigurator.find(interpreterRef, myProject).configure(commandLine);
    return commandLine;
  }

  private static @Nullable YarnPnpDependencyTree parseDependencyTree(@NotNull String stdout) {
    // Takes the first PREFIX and the last SUFFIX, so marker-like text inside the JSON cannot cut
    // it short.
    int prefixInd = stdout.indexOf(PREFIX);
    int suffixInd = stdout.lastIndexOf(SUFFIX);
    if (prefixInd >= 0 && suffixInd >= 0) {
      String jsonOutput = stdout.substring(prefixInd + PREFIX.length(), suffixInd).trim();
      JsonObject rootObject = JsonUtil.parseJsonObject(jsonOutput, false);
      JsonObject environmentObject = Objects.requireNonNull(rootObject.getAsJsonObject("environment"));
      JsonArray dependenciesArray = Objects.requireNonNull(rootObject.getAsJsonArray("dependencies"));
      YarnPnpDependencyTree.Builder treeBuilder = new YarnPnpDependencyTree.Builder();
      // A missing pnp.resolveVirtual counts as false.
      treeBuilder.setVirtualResolved(JsonUtil.getChildAsBoolean(environmentObject, "pnp.resolveVirtual", false));
      for (JsonElement element : dependenciesArray) {
        JsonObject depObject = element.getAsJsonObject();
        String name = JsonUtil.getChildAsString(depObject, "name");
        String requireableLocation = JsonUtil.getChildAsString(depObject, "requireableLocation");
        String resolvedVirtualRequireableLocation = JsonUtil.getChildAsString(depObject, "resolvedVirtualRequireableLocation");
        // Entries lacking a name or a requireableLocation are skipped; the virtual-resolved
        // location may be null.
        if (name != null && requireableLocation != null) {
          treeBuilder.addDependency(name, requireableLocation, resolvedVirtualRequireableLocation);
        }
      }
      return treeBuilder.build();
    }
    return null;
  }
}
