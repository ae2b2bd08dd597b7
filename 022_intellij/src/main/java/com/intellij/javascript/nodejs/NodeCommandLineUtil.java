/*
 * Builds, launches and connects to Node.js processes for the IDE. Command lines come from
 * createCommandLine, which picks a PTY or a plain line, or from createNpmCommandLine. The handler
 * is then chosen from what the command line carries: a terminal-flagged PTY gets a raw blocking
 * reader, and a WSL-configured line gets a blocking reader with an input-close listener. Debug
 * options are rewritten by transformNodeOptionsForDebugging, which picks the inspector or the
 * legacy debug protocol from explicit flags, the interpreter kind or its version. Two user-data
 * keys carry state along the way: USE_WIP_CONNECTION and USE_TERMINAL_CONSOLE. Options must
 * therefore be added before createProcessHandler copies the flags, and createConsole reads the
 * terminal flag afterwards.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.ide.IdeBundle;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslCommandLineConfigurator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.ProcessOutputCatcher;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;

public class NodeCommandLineUtil {

  /**
   * Flags recognised by isInspectOption and isV8DebugOption; each _EQ form is the bare flag plus
   * '=' and takes a port, so INSPECT_EQ + 9229 gives "--inspect=9229".
   */
  public static final String INSPECT = "--inspect";
  public static final String INSPECT_BRK = "--inspect-brk";
  public static final String INSPECT_EQ = INSPECT + '=';
  public static final String INSPECT_BRK_EQ = INSPECT_BRK + '=';
  public static final String DEBUG = "--debug";
  public static final String DEBUG_BRK = "--debug-brk";
  public static final String DEBUG_EQ = DEBUG + '=';
  public static final String DEBUG_BRK_EQ = DEBUG_BRK + '=';
  /**
   * Appended after every legacy --debug or --debug-brk flag this class adds.
   */
  public static final String EXPOSE_DEBUG_AS_V8DEBUG = "--expose_debug_as=v8debug";

  /**
   * True when the debugger should connect over the inspector protocol; stored on command lines and
   * on process handlers, and read with Boolean.TRUE.equals, so an absent value counts as false.
   */
  private static final Key<Boolean> USE_WIP_CONNECTION = Key.create("USE_WIP_CONNECTION");
  /**
   * Marks a PTY command line, and the handler made from it, so that output goes to a terminal
   * console instead of a plain console view.
   */
  private static final Key<Boolean> USE_TERMINAL_CONSOLE = Key.create("USE_TERMINAL_CONSOLE");

  private NodeCommandLineUtil() {
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine, long timeout) throws ExecutionException {
    return execute(commandLine, null, timeout);
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      @Nullable ProgressIndicator progressIndicator,
                                      long timeout) throws ExecutionException {
    // Overrides any charset the caller set, so captured output is always decoded as UTF-8.
    commandLine.setCharset(StandardCharsets.UTF_8);
    // Soft killing through WinP is never requested here; instead the handler kills the whole
    // process tree, trying a soft kill first.
    KillableColoredProcessHandler processHandler = createKillableColoredProcessHandler(commandLine, false);
    processHandler.setShouldDestroyProcessRecursively(true);
    processHandler.setShouldKillProcessSoftly(true);
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    // Blocks until the process ends or the timeout passes, reporting to the indicator when one is
    // given.
    return catcher.run(progressIndicator, timeout);
  }

  @NotNull
  public static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                                  boolean shouldKillProcessSoftlyWithWinP)
    throws ExecutionException {
    // WinP is usable on Windows 10 or newer, or when the registry flag (off by default) allows
    // older versions.
    boolean canUseWinP = SystemInfo.isWin10OrNewer ||
                         Registry.is("nodejs.use.winp.on.older.windows.versions", false);
    boolean isWslRemote = WslCommandLineConfigurator.isWslConfigured(commandLine);
    // The constructor flag and the WinP flag set below are mutually exclusive: a soft kill
    // requested on Windows 8 with the registry flag off goes through the constructor path, while
    // the same request on Windows 10 goes through WinP.
    KillableColoredProcessHandler processHandler =
      new KillableColoredProcessHandler(commandLine, shouldKillProcessSoftlyWithWinP && !canUseWinP) {
        @Override
        @NotNull
        protected BaseOutputReader.Options readerOptions() {
          // A WSL-configured command line reads its output in blocking mode; any other line keeps
          // the default reader options.
          return isWslRemote ? BaseOutputReader.Options.BLOCKING : super.readerOptions();
        }
      };
    processHandler.setShouldKillProcessSoftlyWithWinP(shouldKillProcessSoftlyWithWinP && canUseWinP);
    if (isWslRemote) {
      // Only WSL runs get the input-close listener.
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  @NotNull
  public static CapturingProcessHandler createCapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // Same WSL handling as createKillableColoredProcessHandler, but the handler captures all
    // output and has no kill options.
    boolean isWslRemote = WslCommandLineConfigurator.isWslConfigured(commandLine);
    CapturingProcessHandler capturingProcessHandler = new CapturingProcessHandler(commandLine) {
      @Override
      @NotNull
      protected BaseOutputReader.Options readerOptions() {
        return isWslRemote ? BaseOutputReader.Options.BLOCKING : super.readerOptions();
      }
    };
    if (isWslRemote) {
      WSLUtil.addInputCloseListener(capturingProcessHandler);
    }
    return capturingProcessHandler;
  }

  public static void configureUsefulEnvironment(@NotNull GeneralCommandLine commandLine) {
    Map<String, String> env = commandLine.getEnvironment();
    // putIfAbsent keeps any value the caller already set, so these entries only fill gaps.
    env.putIfAbsent("DEBUG_COLORS", "true");
    env.putIfAbsent("COLORTERM", "true");
    env.putIfAbsent("FORCE_COLOR", "true");
    env.putIfAbsent("npm_config_color", "always");
    env.putIfAbsent("MOCHA_COLORS", "1");
    env.putIfAbsent("ELECTRON_NO_ATTACH_CONSOLE", "true");
  }

  /** Lets the "debug" package keep its colors although the output goes to a pipe. */
  public static void configureDebugPackageSupport(@NotNull GeneralCommandLine commandLine) {
    // Uses put, unlike configureUsefulEnvironment, so an existing DEBUG_COLORS value is
    // overwritten.
    commandLine.getEnvironment().put("DEBUG_COLORS", "true");
  }

  @Deprecated
  public static void addDebugParameters(@NotNull GeneralCommandLine commandLine, int debugPort) {
    // A port of zero or below adds nothing; transformNodeOptionsForDebugging treats only -1 as "no
    // debugging".
    if (debugPort > 0) {
      commandLine.addParameter(DEBUG_BRK_EQ + debugPort);
      commandLine.addParameter(EXPOSE_DEBUG_AS_V8DEBUG);
    }
  }

  /**
   * @deprecated use {@link #addNodeOptionsForDebugging(GeneralCommandLine, List, int, boolean, NodeJsInterpreter, boolean)} instead.
   */
  @Deprecated
  public static void addNodeOptions(@NotNull GeneralCommandLine commandLine,
                                    @NotNull List<String> userNodeOptions,
                                    int debugPort,
                                    @NotNull NodeJsInterpreter interpreter,
                                    boolean neInspect) throws ExecutionException {
    // The older entry point always breaks on the first line.
    addNodeOptionsForDebugging(commandLine, userNodeOptions, debugPort, true, interpreter, neInspect);
  }

  public static void addNodeOptionsForDebugging(@NotNull GeneralCommandLine commandLine,
                                                @NotNull List<String> userNodeOptions,
                                                int debugPort,
                                                boolean breakOnFirstLine,
                                                @NotNull NodeJsInterpreter interpreter,
                                                boolean preferInspect)
    throws ExecutionException {
    List<String> transformedOptions = transformNodeOptionsForDebugging(
      userNodeOptions,
      debugPort,
      breakOnFirstLine,
      interpreter,
      preferInspect);
    // The flag comes from the final options, not the user's, and must be set before
    // createProcessHandler copies it onto the handler. For example, transformed options
    // [--inspect-brk=9229] give index 0, so the flag becomes true.
    useInspectorProtocol(commandLine, indexOfInspectOption(transformedOptions) != -1);
    commandLine.addParameters(transformedOptions);
  }

  public static int indexOfInspectOption(@NotNull List<String> options) {
    // Returns -1 when no option matches; null entries never match.
    return ContainerUtil.indexOf(options, NodeCommandLineUtil::isInspectOption);
  }

  /**
   * @return the value set by {@link #useInspectorProtocol(GeneralCommandLine, boolean)}
   */
  public static boolean shouldUseInspectorProtocol(@NotNull GeneralCommandLine commandLine) {
    return Boolean.TRUE.equals(commandLine.getUserData(USE_WIP_CONNECTION));
  }

  public static void useInspectorProtocol(@NotNull GeneralCommandLine commandLine, boolean use) {
    commandLine.putUserData(USE_WIP_CONNECTION, use);
  }

  @NotNull
  public static List<String> transformNodeOptionsForDebugging(@NotNull List<String> userNodeOptions,
                                                               int debugPort,
                                                               boolean breakOnFirstLine,
                                                               @NotNull NodeJsInterpreter interpreter,
                                                               boolean preferInspect)
    throws ExecutionException {
    // With -1 the caller's list is returned unchanged, null entries included; every other port,
    // even 0, goes on to be rewritten.
    if (debugPort == -1) return userNodeOptions;
    boolean hasInspect = false;
    boolean hasV8Debug = false;
    List<String> nodeOptions = new ArrayList<>();
    // Drops null entries and every user inspect or debug flag, remembering only which kinds were
    // present; their ports are discarded and debugPort is used instead.
    for (String option : userNodeOptions) {
      boolean inspect = isInspectOption(option);
      hasInspect |= inspect;
      boolean v8Debug = isV8DebugOption(option);
      hasV8Debug |= v8Debug;

      if (option == null || inspect || v8Debug) {
        continue;
      }
      nodeOptions.add(option);
    }
    SemVer apiVersion = null;
    boolean useInspectProtocol;
    // An explicit inspect flag wins even when a debug flag is also present.
    if (hasInspect) {
      useInspectProtocol = true;
    }
    else if (hasV8Debug) {
      useInspectProtocol = false;
    }
    else {
      // Remote and Electron interpreters skip the version lookup: remote ones are treated as
      // 7.0.0, Electron ones as 8.0.0.
      if (shouldUseInspectorProtocolRegardlessOfVersion(interpreter)) {
        apiVersion = interpreter instanceof NodeJsRemoteInterpreter
                     ? new SemVer("7.0.0", 7, 0, 0)
                     : new SemVer("8.0.0", 8, 0, 0);
      }
      else {
        Promise<SemVer> request = interpreter.provideCachedVersionOrFetch();
        try {
          // Waits at most 1.5 seconds; both a timeout and a failed fetch surface as an
          // ExecutionException, and a null result falls back to preferInspect below.
          apiVersion = request.blockingGet(1500, TimeUnit.MILLISECONDS);
        }
        catch (java.util.concurrent.ExecutionException e) {
          throw new ExecutionException(e.getCause());
        }
        catch (TimeoutException e) {
          throw new ExecutionException(e);
        }
      }
      // Major 8 or higher always uses the inspector and major 7 uses it only if preferred;
      // anything lower uses the legacy protocol. For example, a remote interpreter (7.0.0) with
      // preferInspect false ends up on --debug.
      useInspectProtocol = apiVersion == null
                       ? preferInspect
                       : apiVersion.getMajor() >= 8 || (apiVersion.getMajor() >= 7 && preferInspect);
    }

    if (useInspectProtocol) {
      if (breakOnFirstLine) {
        // A null version, as when the user passed an inspect flag, counts as new enough for
        // --inspect-brk. A remote 7.0.0 that must break is below 7.6.0, so it gets the pair below.
        if (apiVersion == null || apiVersion.isGreaterOrEqualThan(7, 6, 0) ) {
          nodeOptions.add(INSPECT_BRK_EQ + debugPort);
        }
        else {
          // versions below 7.6.0: combine --inspect with --debug-brk instead of --inspect-brk
          nodeOptions.add(INSPECT_EQ + debugPort);
          nodeOptions.add(DEBUG_BRK);
        }
      }
      else {
        nodeOptions.add(INSPECT_EQ + debugPort);
      }
    }
    else {
      // For example, port 5858 with a break gives "--debug-brk=5858" followed by
      // "--expose_debug_as=v8debug".
      nodeOptions.add((breakOnFirstLine ? DEBUG_BRK_EQ : DEBUG_EQ) + debugPort);
      nodeOptions.add(EXPOSE_DEBUG_AS_V8DEBUG);
    }
    // The debugger flags always come after the user's remaining options.
    return nodeOptions;
  }

  public static @NotNull Vm initRemoteVmConnectionSync(@NotNull RemoteVmConnection<?> connection, int debugPort)
    throws ExecutionException {
    // Connects to the IPv4 loopback directly rather than resolving a host name.
    InetAddress address = getNodeLoopbackAddress();
    InetSocketAddress socketAddress = new InetSocketAddress(address, debugPort);
    Vm vm;
    try {
      Promise<? extends Vm> promise = connection.open(socketAddress);
      // Waits up to 30 seconds. A null VM throws from requireNonNull, and that, a timeout or any
      // other failure is rethrown with the socket address in the message.
      vm = Objects.requireNonNull(promise.blockingGet(30, TimeUnit.SECONDS));
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot connect to VM " + socketAddress, e);
    }
    return vm;
  }

  public static @NotNull InetAddress getNodeLoopbackAddress() throws ExecutionException {
    InetAddress address;
    try {
      // getByAddress does no lookup and only throws for an illegal array length, so a four-byte
      // array always succeeds.
      address = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
    }
    catch (UnknownHostException e) {
      throw new ExecutionException("Cannot get 127.0.0.1 IPv4", e);
    }
    return address;
  }

  private static boolean shouldUseInspectorProtocolRegardlessOfVersion(@NotNull NodeJsInterpreter interpreter) {
    // && binds tighter than ||: the result is true for any remote interpreter, or for a local one
    // that is Electron.
    return interpreter instanceof NodeJsRemoteInterpreter ||
           interpreter instanceof NodeJsLocalInterpreter && ((NodeJsLocalInterpreter)interpreter).isElectron();
  }

  private static boolean isInspectOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // Matches either the bare flag or the flag followed by '='. "--inspect-port=9230" therefore
    // does not match, because it starts neither with "--inspect=" nor with "--inspect-brk=".
    return option.equals(INSPECT) || option.equals(INSPECT_BRK) || option.startsWith(INSPECT_EQ) || option.startsWith(INSPECT_BRK_EQ);
  }

  private static boolean isV8DebugOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // Same shape as isInspectOption, so "--debug-port=5858" is not treated as a debug flag.
    return option.equals(DEBUG) || option.equals(DEBUG_BRK) || option.startsWith(DEBUG_EQ) || option.startsWith(DEBUG_BRK_EQ);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean shouldKillProcessSoftlyWithWinP)
    throws ExecutionException {
    OSProcessHandler processHandler;
    // The terminal handler needs both a PtyCommandLine and the terminal flag set by
    // createCommandLine. The identity check works because the flag is stored as a boxed true,
    // which is Boolean.TRUE.
    if (commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE) {
      processHandler = createTerminalProcessHandler(commandLine);
    }
    else {
      processHandler = createKillableColoredProcessHandler(commandLine, shouldKillProcessSoftlyWithWinP);
    }
    // Copies the inspector flag so later code can read it from the handler alone, through
    // shouldUseWipConnection.
    transferUseInspectorProtocol(commandLine, processHandler);
    return processHandler;
  }

  public static void transferUseInspectorProtocol(@NotNull GeneralCommandLine commandLine,
                                                  @NotNull ProcessHandler createdProcessHandler) {
    createdProcessHandler.putUserData(USE_WIP_CONNECTION, shouldUseInspectorProtocol(commandLine));
  }

  @NotNull
  private static OSProcessHandler createTerminalProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    OSProcessHandler processHandler = new OSProcessHandler(commandLine) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // Reads in blocking mode without splitting into lines and keeps separators, so output
        // reaches the terminal console as raw chunks.
        return new BaseOutputReader.Options() {
          @Override
          public BaseDataReader.SleepingPolicy policy() {
            return BaseDataReader.SleepingPolicy.BLOCKING;
          }

          @Override
          public boolean splitToLines() {
            return false;
          }

          @Override
          public boolean withSeparators() {
            return true;
          }
        };
      }
    };
    // Lets shouldUseTerminalConsole and createConsole recognise this handler.
    processHandler.putUserData(USE_TERMINAL_CONSOLE, true);
    return processHandler;
  }

  public static boolean shouldUseTerminalConsole(@NotNull ProcessHandler processHandler) {
    // Even a flagged handler falls back to a plain console when TerminalExecutionConsole rejects
    // it.
    return USE_TERMINAL_CONSOLE.get(processHandler) == Boolean.TRUE && TerminalExecutionConsole.isAcceptable(processHandler);
  }

  @NotNull
  public static ConsoleView createConsole(@NotNull ProcessHandler processHandler,
                                          @NotNull Project project,
                                          boolean isViewer) {
    if (shouldUseTerminalConsole(processHandler)) {
      return new TerminalExecutionConsole(project, processHandler);
    }
    // The plain console is searchable across the whole project scope.
    return new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), isViewer, true);
  }

  /** A handler for a command line run with an inspect option: its debugger connects over the inspector (WIP) protocol. */
  @NotNull
  public static ProcessHandler createSkippingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    OSProcessHandler processHandler = createKillableColoredProcessHandler(commandLine, false);
    // Set unconditionally, unlike createProcessHandler, which copies whatever the command line
    // holds.
    processHandler.putUserData(USE_WIP_CONNECTION, true);
    return processHandler;
  }

  public static boolean shouldUseWipConnection(@Nullable ProcessHandler processHandler) {
    // A null handler yields false.
    return processHandler != null && Boolean.TRUE.equals(processHandler.getUserData(USE_WIP_CONNECTION));
  }

  /** npm run by the interpreter, {@code node <npm file> arguments...}, in the working directory. */
  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@NotNull java.io.File workingDirectory,
                                                        @NotNull java.io.File interpreter,
                                                        @NotNull java.io.File npmFile,
                                                        @NotNull List<String> arguments) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // The child inherits the console-style parent environment.
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.withCharset(java.nio.charset.StandardCharsets.UTF_8);
    commandLine.withWorkDirectory(workingDirectory);
    commandLine.setExePath(interpreter.getPath());
    commandLine.addParameter(npmFile.getPath());
    commandLine.addParameters(arguments);
    return commandLine;
  }

  public static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    StringBuilder buf = new StringBuilder(commandLine.getCommandLineString());
    // The error and output sections appear only when non-empty, each after a blank line, while the
    // exit-code line is always last. For example, empty stdout gives the command line, "Standard
    // error:" with its text, and then the exit code.
    if (output.getStderr().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard error:\n").append(output.getStderr());
    }
    if (output.getStdout().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard output:\n").append(output.getStdout());
    }
    buf.append("\n\n");
    buf.append(IdeBundle.message("finished.with.exit.code.text.message", output.getExitCode()));
    return buf.toString();
  }

  @NotNull
  public static GeneralCommandLine createCommandLine() {
    return createCommandLine(null);
  }

  @NotNull
  public static GeneralCommandLine createCommandLine(@Nullable Boolean forceUseTerminalConsole) {
    // Boolean.TRUE forces a PTY and Boolean.FALSE forces a plain line; null defers to the registry
    // flag.
    if (forceUseTerminalConsole == Boolean.TRUE || (forceUseTerminalConsole == null && Registry.is("nodejs.console.use.terminal"))) {
      PtyCommandLine commandLine = new PtyCommandLine();
      if (!SystemInfo.isWindows) {
        // TERM is left unset on Windows.
        commandLine.getEnvironment().put("TERM", "xterm-256color");
      }
      commandLine.withConsoleMode(false);
      // The terminal starts 120 columns wide.
      commandLine.withInitialColumns(120);
      // Read later by createProcessHandler and isTerminalCommandLine; a plain GeneralCommandLine
      // never carries it.
      commandLine.putUserData(USE_TERMINAL_CONSOLE, true);
      return commandLine;
    }
    return new GeneralCommandLine();
  }

  public static boolean isTerminalCommandLine(@NotNull GeneralCommandLine commandLine) {
    return commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE;
  }

  /**
   * On Linux, puts the directory of a local interpreter first on the run's PATH unless that node is already the one
   * found there; a PATH the run sets itself stays as it is.
   */
  public static void prependNodeDirToPATH(@NotNull com.intellij.javascript.nodejs.execution.NodeTargetRun targetRun) {
    String path = com.intellij.util.EnvironmentUtil.getValue("PATH");
    // Returns early unless the OS is Linux, the IDE's PATH is known and the interpreter is local,
    // and also when either the builder or the run's env data already defines PATH.
    if (!SystemInfo.isLinux || path == null || !(targetRun.getInterpreter() instanceof NodeJsLocalInterpreter interpreter)
        || targetRun.getCommandLineBuilder().getEnvironmentVariable("PATH") != null || targetRun.getEnvData().getEnvs().containsKey("PATH")) {
      return;
    }
    java.io.File node = new java.io.File(interpreter.getInterpreterSystemDependentPath());
    java.io.File nodeOnPath = com.intellij.execution.configurations.PathEnvironmentVariableUtil.findInPath(node.getName());
    // Prepends the directory when node is not on PATH or a different file is found first. For
    // example, an interpreter at /opt/node/bin/node with /usr/bin/node first on PATH gives
    // "/opt/node/bin:" plus the old PATH.
    if (nodeOnPath == null || !nodeOnPath.getAbsoluteFile().equals(node.getAbsoluteFile())) {
      targetRun.getCommandLineBuilder().addEnvironmentVariable("PATH", node.getParent() + java.io.File.pathSeparator + path);
    }
  }
}
