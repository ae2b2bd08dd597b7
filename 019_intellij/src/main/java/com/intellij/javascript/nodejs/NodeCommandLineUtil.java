/*
 * Builds and runs Node.js command lines: npm invocations, default environment variables for
 * colored output, and debug flags for either the inspector protocol or the older V8 debug
 * protocol. addNodeOptionsForDebugging rewrites the user's node options and records the chosen
 * protocol as user data on the command line. createProcessHandler reads that record later, so the
 * options must be added before the handler is created. In inspector mode the handler hides the
 * inspector's startup banner from the console output. execute runs a command line in UTF-8 and
 * returns the captured output, passing the timeout and an optional progress indicator to
 * ProcessOutputCatcher.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.ide.IdeBundle;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.ProcessOutputCatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public class NodeCommandLineUtil {
  private NodeCommandLineUtil() {}

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine, long timeoutMillis)
    throws ExecutionException {
    // Runs without a progress indicator.
    @NotNull ProcessOutput output = execute(commandLine, null, timeoutMillis);
    return output;
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      @Nullable ProgressIndicator indicator,
                                      long timeoutMillis)
    throws ExecutionException {
    // This overrides any charset the caller set, and it happens before the handler is built from
    // the command line.
    commandLine.setCharset(StandardCharsets.UTF_8);
    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, false);
    // When the run is stopped, child processes the command spawned are destroyed too, and a soft
    // kill is tried first.
    processHandler.setShouldDestroyProcessRecursively(true);
    processHandler.setShouldKillProcessSoftly(true);
    ProcessOutputCatcher outputCatcher = new ProcessOutputCatcher(processHandler);
    @NotNull ProcessOutput output = outputCatcher.run(indicator, timeoutMillis);
    return output;
  }

  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@Nullable File workingDirectory,
                                                        @NotNull NodeJsLocalInterpreter interpreter,
                                                        @NotNull List<String> arguments)
    throws ExecutionException {
    // The result runs the npm CLI script through the node executable, giving `node <npm-cli.js>
    // <arguments...>`.
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.withCharset(StandardCharsets.UTF_8);
    // With no working directory, the command line keeps its default.
    if (workingDirectory != null) {
      commandLine.withWorkDirectory(workingDirectory);
    }
    commandLine.setExePath(interpreter.getInterpreterSystemDependentPath());
    commandLine.addParameter(interpreter.getValidNpmCliJsFilePath());
    commandLine.addParameters(arguments);
    return commandLine;
  }

  public static void configureUsefulEnvironment(@NotNull GeneralCommandLine commandLine) {
    Map<String, String> environment = commandLine.getEnvironment();
    // putIfAbsent keeps any value the caller already set, so these entries are only defaults.
    environment.putIfAbsent("DEBUG_COLORS", "true");
    environment.putIfAbsent("DEBUG_FD", "1");
    environment.putIfAbsent("FORCE_COLOR", "true");
    environment.putIfAbsent("MOCHA_COLORS", "1");
    environment.putIfAbsent("ELECTRON_NO_ATTACH_CONSOLE", "true");
  }

  public static void addDebugParameters(@NotNull GeneralCommandLine commandLine, int debugPort) {
    // Only a positive port adds flags; zero or a negative port leaves the command line unchanged.
    if (debugPort > 0) {
      commandLine.addParameter("--debug-brk=" + debugPort);
      commandLine.addParameter("--expose_debug_as=v8debug");
    }
  }

  public static void addNodeOptions(@NotNull GeneralCommandLine commandLine,
                                    @NotNull List<String> nodeOptions,
                                    int debugPort,
                                    @NotNull NodeJsInterpreter nodeInterpreter,
                                    boolean preferInspectorProtocol) {
    // Always asks to break at the start of the user script.
    addNodeOptionsForDebugging(
      commandLine,
      nodeOptions,
      debugPort,
      true,
      nodeInterpreter,
      preferInspectorProtocol
    );
  }

  public static void addNodeOptionsForDebugging(
    @NotNull GeneralCommandLine commandLine,
    @NotNull List<String> nodeOptions,
    int debugPort,
    boolean breakAtStartOfUserScript,
    @NotNull NodeJsInterpreter nodeInterpreter,
    boolean preferInspectorProtocol) {
    nodeOptions = transformNodeOptionsForDebugging(nodeOptions, debugPort, breakAtStartOfUserScript, nodeInterpreter, preferInspectorProtocol);
    // The check runs on the transformed list, so with debugPort -1 an inspect option the user
    // typed still marks the command line. The flag is only ever set to true, never cleared.
    boolean useInspectorProtocol = nodeOptions.stream().anyMatch(NodeCommandLineUtil::isInspectOption);
    if (useInspectorProtocol) {
      commandLine.putUserData(USE_WIP_CONNECTION, true);
    }
    commandLine.addParameters(nodeOptions);
  }

  public static boolean shouldUseInspectorProtocol(@NotNull GeneralCommandLine commandLine) {
    // Comparing with Boolean.TRUE also covers the null returned when the key was never set.
    return Boolean.TRUE.equals(commandLine.getUserData(USE_WIP_CONNECTION));
  }

  /**
   * Bare flags are matched exactly; the "=" forms are prefix-matched because they carry a port.
   */
  private static final String INSPECT = "--inspect";
  private static final String INSPECT_BRK = "--inspect-brk";
  private static final String INSPECT_EQ = "--inspect=";
  private static final String INSPECT_BRK_EQ = "--inspect-brk=";
  private static final String DEBUG = "--debug";
  private static final String DEBUG_BRK = "--debug-brk";
  private static final String DEBUG_EQ = "--debug=";
  private static final String DEBUG_BRK_EQ = "--debug-brk=";

  @SuppressWarnings("Duplicates")
  @NotNull
  private static List<String> transformNodeOptionsForDebugging(
    @NotNull List<String> nodeOptions,
    int debugPort,
    boolean breakAtStartOfUserScript,
    @NotNull NodeJsInterpreter nodeInterpreter,
    boolean preferInspectorProtocol) {
    // Only -1 disables debugging, and the same list comes back with any nulls still in it; any
    // other value, including 0, gets debug flags.
    if (debugPort == -1) {
      return nodeOptions;
    }

    // Drop any debug options given by the user; the protocol they point to is remembered
    boolean hasInspectOption = false;
    boolean hasV8DebugOption = false;
    List<String> newNodeOptions = new ArrayList<>();
    for (String nodeOption : nodeOptions) {
      boolean inspectOption = isInspectOption(nodeOption);
      hasInspectOption |= inspectOption;
      boolean v8DebugOption = isV8DebugOption(nodeOption);
      hasV8DebugOption |= v8DebugOption;
      // Nulls and all recognised debug flags are dropped; the port and protocol are set again
      // below.
      if (nodeOption != null && !inspectOption && !v8DebugOption) {
        newNodeOptions.add(nodeOption);
      }
    }

    // version stays null when the user's own flags decide the protocol. In that case the 7.6.0
    // check below is skipped and --inspect-brk= is used.
    SemVer version = null;
    boolean useInspectorProtocol;
    if (hasInspectOption) {
      // If the user manually set an inspect option then the Web Inspector Debugging Protocol will be used.
      useInspectorProtocol = true;
    }
    else if (hasV8DebugOption) {
      useInspectorProtocol = false;
    }
    else {
      Promise<SemVer> versionPromise = nodeInterpreter.provideCachedVersionOrFetch();
      // Waits at most 1.5 seconds; a null result falls back to the caller's preference.
      version = versionPromise.blockingGet(1500, TimeUnit.MILLISECONDS);
      if (version == null) {
        useInspectorProtocol = preferInspectorProtocol;
      }
      else {
        // For Node.js v8 and later, use the Web Inspector Debugging Protocol.
        // Node.js v7 uses the Web Inspector Debugging Protocol only if preferred.
        useInspectorProtocol = version.getMajor() >= 8 || (version.getMajor() >= 7 && preferInspectorProtocol);
      }
    }

    if (useInspectorProtocol) {
      if (breakAtStartOfUserScript) {
        // Example with port 9229: for 7.2.0 this adds "--inspect=9229" and "--debug-brk"; for
        // 8.1.0 the else branch adds "--inspect-brk=9229".
        if (version != null && !version.isGreaterOrEqualThan(7, 6, 0)) {
          // Versions below 7.6.0 break at start via --debug-brk instead of --inspect-brk.
          newNodeOptions.add(INSPECT_EQ + debugPort);
          newNodeOptions.add(DEBUG_BRK);
        }
        else {
          newNodeOptions.add(INSPECT_BRK_EQ + debugPort);
        }
      }
      else {
        newNodeOptions.add(INSPECT_EQ + debugPort);
      }
    }
    else {
      // Example with port 9229 and no break: "--debug=9229" followed by
      // "--expose_debug_as=v8debug".
      newNodeOptions.add((breakAtStartOfUserScript ? DEBUG_BRK_EQ : DEBUG_EQ) + debugPort);
      newNodeOptions.add("--expose_debug_as=v8debug");
    }
    return newNodeOptions;
  }

  /**
   * "--inspect-port=9230" matches none of these checks, so it is kept as an ordinary option.
   */
  private static boolean isInspectOption(@Nullable String nodeOption) {
    if (nodeOption == null) {
      return false;
    }
    // Not including --inspector=false
    return nodeOption.equals(INSPECT) || nodeOption.equals(INSPECT_BRK) ||
           nodeOption.startsWith(INSPECT_EQ) || nodeOption.startsWith(INSPECT_BRK_EQ);
  }

  private static boolean isV8DebugOption(@Nullable String nodeOption) {
    if (nodeOption == null) {
      return false;
    }
    // Same matching scheme as isInspectOption, for the V8 debug flags.
    return nodeOption.equals(DEBUG) || nodeOption.equals(DEBUG_BRK) ||
           nodeOption.startsWith(DEBUG_EQ) || nodeOption.startsWith(DEBUG_BRK_EQ);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean withMediator)
    throws ExecutionException {
    // Depends on the user data written by addNodeOptionsForDebugging, so call it only after the
    // options are added.
    if (shouldUseInspectorProtocol(commandLine)) {
      return new SkippingProcessHandler(commandLine, withMediator);
    }
    return new KillableColoredProcessHandler(commandLine, withMediator);
  }

  @NotNull
  public static ProcessHandler createSkippingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new SkippingProcessHandler(commandLine, false);
  }

  public static boolean shouldUseWipConnection(@Nullable ProcessHandler processHandler) {
    // The leading space lets " --inspect" also match "--inspect-brk" and "--inspect=<port>" inside
    // the command line string.
    return processHandler instanceof SkippingProcessHandler ||
           processHandler instanceof BaseOSProcessHandler &&
           ((BaseOSProcessHandler)processHandler).getCommandLine().contains(" --inspect");
  }

  public static String formatErrorMessage(@NotNull GeneralCommandLine commandLine,
                                          @NotNull ProcessOutput processOutput) {
    // Layout: the command line, then standard error and standard output (each only if non-empty),
    // then the exit code line. Sections are separated by blank lines.
    StringBuilder buf = new StringBuilder(commandLine.getCommandLineString());
    if (processOutput.getStderr().length() > 0) {
      buf.append("\n\n")
        .append("Standard error:\n")
        .append(processOutput.getStderr());
    }
    if (processOutput.getStdout().length() > 0) {
      buf.append("\n\n")
        .append("Standard output:\n")
        .append(processOutput.getStdout());
    }
    buf.append("\n\n")
      .append(IdeBundle.message("finished.with.exit.code.text.message", processOutput.getExitCode()));
    return buf.toString();
  }

  @NotNull
  public static String getInstallPackageCommand(@NotNull NodeJsLocalInterpreter interpreter) {
    // Yarn-like package managers install with "add"; otherwise npm's "install" is used.
    return interpreter.isYarnAlikePackage() ? "add" : "install";
  }

  /**
   * A single key, shared by every command line this class marks.
   */
  private static final Key<Boolean> USE_WIP_CONNECTION = Key.create("USE_WIP_CONNECTION");

  /**
   * Hides the inspector's three-part startup banner: the experimental-feature warning, the Chrome
   * tip line, and the devtools URL line after it. All other output is forwarded unchanged.
   */
  private static class SkippingProcessHandler extends KillableColoredProcessHandler {
    /**
     * The flags step forward in order and never go back, so the banner is filtered at most once
     * per process.
     */
    private boolean myWarnSkipped = false;
    private boolean myExpectChromeTipLine1 = false;
    private boolean myExpectChromeTipLine2 = false;

    public SkippingProcessHandler(@NotNull GeneralCommandLine commandLine,
                                  boolean withMediator) throws ExecutionException {
      super(commandLine, withMediator);
    }

    @Override
    public void coloredTextAvailable(@NotNull String text, @NotNull Key outputType) {
      // Until the warning appears, every chunk is checked; the first stderr chunk starting with it
      // is dropped.
      if (!myWarnSkipped) {
        if (outputType == ProcessOutputTypes.STDERR
            && text.startsWith("Warning: This is an experimental feature")) {
          myWarnSkipped = true;
          myExpectChromeTipLine1 = true;
          return;
        }
      }
      else if (myExpectChromeTipLine1) {
        // Chunks that don't match pass through, and the handler keeps waiting for the tip line.
        if (outputType == ProcessOutputTypes.STDERR
            && text.startsWith("To start debugging, open the following URL in Chrome:")) {
          myExpectChromeTipLine1 = false;
          myExpectChromeTipLine2 = true;
          return;
        }
      }
      else if (myExpectChromeTipLine2) {
        // The state is cleared on the first chunk after the tip, of any output type. That chunk is
        // dropped only if it holds the devtools URL.
        myExpectChromeTipLine2 = false;
        if (text.contains("chrome-devtools://")) {
          return;
        }
      }
      // Everything not dropped above reaches the normal colored-output handling.
      super.coloredTextAvailable(text, outputType);
    }
  }

}
