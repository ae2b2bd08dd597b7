/*
 * Builds Node.js command lines and process handlers, and picks debugger flags for either the
 * inspector protocol or the older V8 debug protocol. The protocol choice is kept as a boolean
 * under USE_WIP_CONNECTION in the command line's user data, set by addNodeOptionsForDebugging or
 * useInspectorProtocol. createProcessHandler then copies it to the handler, where
 * shouldUseWipConnection reads it, so debug options must be added before the handler is created. A
 * second flag, USE_TERMINAL_CONSOLE, is set by createCommandLine for pty command lines and steers
 * createProcessHandler and createConsole toward a terminal handler and console. Under WSL,
 * handlers read output in blocking mode and get an input close listener.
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
import com.intellij.javascript.nodejs.debug.NodeConsoleInspectorMessagesFilter;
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
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;

public class NodeCommandLineUtil {
  public static final String INSPECT = "--inspect";
  public static final String INSPECT_BRK = "--inspect-brk";

  public static final String INSPECT_EQ = INSPECT + "=";
  public static final String INSPECT_BRK_EQ = INSPECT_BRK + "=";

  public static final String DEBUG = "--debug";
  public static final String DEBUG_BRK = "--debug-brk";
  public static final String DEBUG_EQ = DEBUG + "=";
  public static final String DEBUG_BRK_EQ = DEBUG_BRK + "=";

  public static final String EXPOSE_DEBUG_AS_V8DEBUG = "--expose_debug_as=v8debug";

  /**
   * Absent until set, so reads can return null; the callers treat null differently, as noted where
   * each reads it.
   */
  private static final Key<Boolean> USE_WIP_CONNECTION = Key.create("USE_WIP_CONNECTION");
  /**
   * Set on pty command lines by createCommandLine and on handlers by createTerminalProcessHandler;
   * only an explicit TRUE counts.
   */
  private static final Key<Boolean> USE_TERMINAL_CONSOLE = Key.create("USE_TERMINAL_CONSOLE");

  private NodeCommandLineUtil() {}

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine, long timeoutInMillis) throws ExecutionException {
    // Runs without a progress indicator.
    return execute(commandLine, null, timeoutInMillis);
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      @Nullable ProgressIndicator progressIndicator,
                                      long timeoutInMillis) throws ExecutionException {
    // Output is decoded as UTF-8 no matter what charset the command line had before.
    commandLine.setCharset(StandardCharsets.UTF_8);
    KillableColoredProcessHandler processHandler = createKillableColoredProcessHandler(commandLine, false);
    // Terminating the handler destroys the whole process tree, not just the direct child.
    processHandler.setShouldDestroyProcessRecursively(true);
    processHandler.setShouldKillProcessSoftly(true);
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    // ProcessOutputCatcher collects the output, bounded by the timeout and the optional indicator.
    ProcessOutput output = catcher.run(progressIndicator, timeoutInMillis);
    return output;
  }

  @NotNull
  private static UnaryOperator<String> createAuxiliaryDebugMessagesFilter(@NotNull GeneralCommandLine commandLine) {
    // Only an explicit FALSE disables filtering; TRUE and an unset (null) flag both get the
    // inspector messages filter, unlike shouldUseInspectorProtocol, which needs TRUE.
    UnaryOperator<String> filter = Boolean.FALSE.equals(commandLine.getUserData(USE_WIP_CONNECTION))
                                   ? UnaryOperator.identity()
                                   : new NodeConsoleInspectorMessagesFilter();
    return filter;
  }

  @NotNull
  public static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                              boolean shouldKillProcessSoftly) throws ExecutionException {
    final boolean shouldUseWinP = SystemInfo.isWin10OrNewer || Registry.is("nodejs.use.winp.on.older.windows.versions", false);
    final boolean isWsl = WslCommandLineConfigurator.isWslConfigured(commandLine);
    UnaryOperator<String> filter = createAuxiliaryDebugMessagesFilter(commandLine);

    // Only one soft-kill mechanism is active. For example, with shouldKillProcessSoftly true on
    // Windows 10, the constructor gets false and the WinP flag is set to true. Elsewhere, without
    // the registry key, the constructor gets true and the WinP flag false.
    final boolean shouldKillProcessSoftlyMayBeForced = shouldKillProcessSoftly && !shouldUseWinP;
    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, shouldKillProcessSoftlyMayBeForced) {
      @Override
      public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
        // A null result from the filter drops the text chunk entirely, so it never reaches
        // listeners.
        String filtered = filter.apply(text);
        if (filtered != null) {
          super.coloredTextAvailable(filtered, attributes);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // WSL processes are read with blocking readers; all other processes keep the default
        // reader options.
        return isWsl ? BaseOutputReader.Options.BLOCKING : super.readerOptions();
      }
    };
    processHandler.setShouldKillProcessSoftlyWithWinP(shouldKillProcessSoftly && shouldUseWinP);
    if (isWsl) {
      // The close listener is added only for WSL-configured command lines, after the handler is
      // built.
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  @NotNull
  public static CapturingProcessHandler createCapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // Same WSL handling as createKillableColoredProcessHandler, but with no output filtering and
    // no kill options.
    final boolean isWsl = WslCommandLineConfigurator.isWslConfigured(commandLine);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        return isWsl ? BaseOutputReader.Options.BLOCKING : super.readerOptions();
      }
    };
    if (isWsl) {
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  public static void configureUsefulEnvironment(@NotNull GeneralCommandLine commandLine) {
    // Edits the command line's own environment map in place, so call it before the process starts.
    Map<String, String> environment = commandLine.getEnvironment();

    // Ask common Node.js tools for colored output unless the user has set these already
    environment.putIfAbsent("DEBUG_COLORS", "true");
    environment.putIfAbsent("COLORTERM", "true");
    environment.putIfAbsent("FORCE_COLOR", "true");
    environment.putIfAbsent("npm_config_color", "always");
    environment.putIfAbsent("MOCHA_COLORS", "1");
    environment.putIfAbsent("ELECTRON_NO_ATTACH_CONSOLE", "true");
  }

  @Deprecated
  public static void addDebugParameters(@NotNull GeneralCommandLine commandLine,
                                        int debugPort) {
    // A zero or negative port adds nothing. Otherwise it always adds the legacy break-on-start
    // flag, e.g. port 5858 gives "--debug-brk=5858" and "--expose_debug_as=v8debug".
    if (debugPort > 0) {
      commandLine.addParameter(DEBUG_BRK_EQ + debugPort);
      commandLine.addParameter(EXPOSE_DEBUG_AS_V8DEBUG);
    }
  }

  @Deprecated
  public static void addNodeOptions(@NotNull GeneralCommandLine commandLine,
                                    @NotNull List<String> userNodeOptions,
                                    int debugPort,
                                    @NotNull NodeJsInterpreter interpreter,
                                    boolean preferWipProtocol) throws ExecutionException {
    // This older entry point always breaks on the first line.
    boolean breakOnFirstLine = true;
    addNodeOptionsForDebugging(commandLine, userNodeOptions, debugPort, breakOnFirstLine, interpreter, preferWipProtocol);
  }

  public static void addNodeOptionsForDebugging(@NotNull GeneralCommandLine commandLine,
                                                @NotNull List<String> userNodeOptions,
                                                int debugPort,
                                                boolean breakOnFirstLine,
                                                @NotNull NodeJsInterpreter interpreter,
                                                boolean preferWipProtocol) throws ExecutionException {
    List<String> nodeOptions = transformNodeOptionsForDebugging(userNodeOptions, debugPort, breakOnFirstLine, interpreter, preferWipProtocol);
    // The flag follows the final list, not preferWipProtocol. With debugPort -1 the user's options
    // pass through unchanged, so the flag is true only if they already contain an inspect flag.
    // The options are appended after any parameters already on the command line.
    useInspectorProtocol(commandLine, indexOfInspectOption(nodeOptions) != -1);
    commandLine.addParameters(nodeOptions);
  }

  public static int indexOfInspectOption(@NotNull List<String> options) {
    // Returns -1 when no element is an inspect flag; null elements never match.
    return ContainerUtil.indexOf(options, NodeCommandLineUtil::isInspectOption);
  }

  public static boolean shouldUseInspectorProtocol(@NotNull GeneralCommandLine commandLine) {
    // Unset reads as false.
    return Boolean.TRUE.equals(commandLine.getUserData(USE_WIP_CONNECTION));
  }

  public static void useInspectorProtocol(@NotNull GeneralCommandLine commandLine, boolean useInspectorProtocol) {
    commandLine.putUserData(USE_WIP_CONNECTION, useInspectorProtocol);
  }

  /**
   * NODE_OPTIONS environment variable env is left intact
   */
  @NotNull
  private static List<String> transformNodeOptionsForDebugging(@NotNull List<String> nodeOptions,
                                                               int debugPort,
                                                               boolean breakOnFirstLine,
                                                               @NotNull NodeJsInterpreter interpreter,
                                                               boolean preferInspectorProtocol) throws ExecutionException {
    // Only exactly -1 skips the transformation, and the caller's own list instance is returned.
    if (debugPort == -1) { // options are returned unchanged
      return nodeOptions;
    }
    boolean hasInspect = false;
    boolean hasDebug = false;
    List<String> theOptions = new ArrayList<>();
    // Removes every user inspect or debug flag and every null, and remembers which kind was seen.
    // For example, ["--inspect=9229", "--max-old-space-size=4096"] with port 5858 and a first-line
    // break becomes ["--max-old-space-size=4096", "--inspect-brk=5858"].
    for (String nodeOption : nodeOptions) {
      boolean inspect = isInspectOption(nodeOption);
      hasInspect |= inspect;
      boolean debug = isV8DebugOption(nodeOption);
      hasDebug |= debug;
      if (nodeOption != null && !inspect && !debug) {
        theOptions.add(nodeOption);
      }
    }

    SemVer version = null;
    boolean useInspectorProtocol;
    // The user's own flag decides the protocol without any version lookup; if both kinds are
    // present, inspect wins.
    if (hasInspect) {
      useInspectorProtocol = true;
    } else if (hasDebug) {
      useInspectorProtocol = false;
    }
    else {
      if (shouldUseInspectorProtocolRegardlessOfVersion(interpreter)) {
        // Remote interpreters and Electron are given an assumed version with no query: 7.0.0 for
        // remote and 8.0.0 for Electron. Electron therefore always uses the inspector, and remote
        // uses it only when preferred.
        version = interpreter instanceof NodeJsRemoteInterpreter
                  ? new SemVer("7.0.0", 7, 0, 0)
                  : new SemVer("8.0.0", 8, 0, 0);
      }
      else {
        Promise<SemVer> promise = interpreter.provideCachedVersionOrFetch();
        try {
          // Waits at most 1.5 seconds for the version; a failed fetch or a timeout aborts with
          // ExecutionException.
          version = promise.blockingGet(1500, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
          throw new ExecutionException(e.getCause());
        } catch (TimeoutException e) {
          throw new ExecutionException(e);
        }
      }

      if (version == null) {
        useInspectorProtocol = preferInspectorProtocol;
      }
      else {
        // Major 8 or later always uses the inspector, and major 7 uses it only if preferred. For
        // example, 7.10.0 with preferInspectorProtocol false gives the legacy protocol, and 6.x
        // always does.
        useInspectorProtocol = version.getMajor() >= 8 || (version.getMajor() >= 7 && preferInspectorProtocol);
      }
    }

    if (useInspectorProtocol) {
      if (breakOnFirstLine) {
        // A null version here means the user's flag decided or the version was unknown, and
        // --inspect-brk is assumed to be supported. The assumed remote version 7.0.0 falls below
        // 7.6.0, so port 9229 gives "--inspect=9229" plus "--debug-brk".
        if (version == null || version.isGreaterOrEqualThan(7, 6, 0)) {
          theOptions.add(INSPECT_BRK_EQ + debugPort);
        }
        else {
          theOptions.add(INSPECT_EQ + debugPort);
          theOptions.add(DEBUG_BRK);
        }
      }
      else {
        theOptions.add(INSPECT_EQ + debugPort);
      }
    } else {
      // Legacy protocol: port 5858 without a break gives "--debug=5858" and
      // "--expose_debug_as=v8debug".
      theOptions.add((breakOnFirstLine ? DEBUG_BRK_EQ : DEBUG_EQ) + debugPort);
      theOptions.add(EXPOSE_DEBUG_AS_V8DEBUG);
    }
    return theOptions;
  }

  @NotNull
  public static Vm initRemoteVmConnectionSync(@NotNull RemoteVmConnection<?> connection, int debugPort) throws ExecutionException {
    // Connects over IPv4 loopback explicitly rather than resolving "localhost".
    InetAddress nodeLoopbackAddress = getNodeLoopbackAddress();
    InetSocketAddress address = new InetSocketAddress(nodeLoopbackAddress, debugPort);
    Vm vm;
    try {
      Promise<? extends Vm> vmPromise = connection.open(address);
      // Waits up to 30 seconds; a null Vm, a timeout or any other failure is rethrown with the
      // target address in the message.
      vm = Objects.requireNonNull(vmPromise.blockingGet(30, TimeUnit.SECONDS));
    } catch (Exception e) {
      throw new ExecutionException("Cannot connect to VM " + address, e);
    }
    return vm;
  }

  @NotNull
  public static InetAddress getNodeLoopbackAddress() throws ExecutionException {
    InetAddress nodeLoopbackAddress = null;
    try {
      // The address is built from fixed bytes with the given host name attached, so no name lookup
      // happens.
      nodeLoopbackAddress = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
    } catch (UnknownHostException e) {
      throw new ExecutionException("Cannot get 127.0.0.1 IPv4", e);
    }
    return nodeLoopbackAddress;
  }

  private static boolean shouldUseInspectorProtocolRegardlessOfVersion(@NotNull NodeJsInterpreter interpreter) {
    // True for any remote interpreter and for local interpreters that report Electron; other
    // interpreters need a version lookup.
    return interpreter instanceof NodeJsRemoteInterpreter ||
           (interpreter instanceof NodeJsLocalInterpreter && ((NodeJsLocalInterpreter)interpreter).isElectron());
  }

  private static boolean isInspectOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // Both "=" prefixes are needed because "--inspect-brk=9229" does not start with "--inspect=".
    return option.equals(INSPECT)
           || option.equals(INSPECT_BRK)
           || option.startsWith(INSPECT_EQ)
           || option.startsWith(INSPECT_BRK_EQ);
  }

  private static boolean isV8DebugOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // Mirrors isInspectOption for the legacy flags; "--debug-brk=5858" likewise needs its own
    // prefix check.
    return option.equals(DEBUG)
           || option.equals(DEBUG_BRK)
           || option.startsWith(DEBUG_EQ)
           || option.startsWith(DEBUG_BRK_EQ);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean shouldKillProcessSoftly) throws ExecutionException {
    OSProcessHandler processHandler;
    // The terminal handler is used only when the command line is a PtyCommandLine explicitly
    // marked by createCommandLine; all others get the filtered killable handler.
    if (commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE) {
      processHandler = createTerminalProcessHandler(commandLine);
    }
    else {
      processHandler = createKillableColoredProcessHandler(commandLine, shouldKillProcessSoftly);
    }
    // Done for both branches, so shouldUseWipConnection works on any handler made here.
    transferUseInspectorProtocol(commandLine, processHandler);
    return processHandler;
  }

  public static void transferUseInspectorProtocol(@NotNull GeneralCommandLine commandLine,
                                                  @NotNull ProcessHandler createdProcessHandler) {
    // Stores a definite boolean, so a command line with no flag gives a handler holding FALSE.
    createdProcessHandler.putUserData(USE_WIP_CONNECTION, shouldUseInspectorProtocol(commandLine));
  }

  @NotNull
  private static OSProcessHandler createTerminalProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // Filtering happens at notifyTextAvailable, before any listener sees the text.
    UnaryOperator<String> filter = createAuxiliaryDebugMessagesFilter(commandLine);
    OSProcessHandler processHandler = new OSProcessHandler(commandLine) {
      @Override
      public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
        String filtered = filter.apply(text);
        if (filtered != null) {
          super.notifyTextAvailable(filtered, outputType);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // Output is read in blocking mode and passed on in raw chunks with line separators kept,
        // not split into lines.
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
    // Marks the handler so that shouldUseTerminalConsole, and through it createConsole, picks the
    // terminal console.
    processHandler.putUserData(USE_TERMINAL_CONSOLE, true);
    return processHandler;
  }

  public static boolean shouldUseTerminalConsole(@NotNull ProcessHandler processHandler) {
    // Needs both the marker and TerminalExecutionConsole's acceptance; if either fails, a regular
    // console is used.
    return USE_TERMINAL_CONSOLE.get(processHandler) == Boolean.TRUE &&
           TerminalExecutionConsole.isAcceptable(processHandler);
  }

  @NotNull
  public static ConsoleView createConsole(@NotNull ProcessHandler processHandler, @NotNull Project project, boolean readOnly) {
    if (shouldUseTerminalConsole(processHandler)) {
      return new TerminalExecutionConsole(project, processHandler);
    }
    else {
      // The regular console gets a search scope over all of the project's files.
      return new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), readOnly, true);
    }
  }

  public static boolean shouldUseWipConnection(@Nullable ProcessHandler processHandler) {
    // A null handler or a missing flag both mean no inspector connection.
    return processHandler != null && Boolean.TRUE.equals(processHandler.getUserData(USE_WIP_CONNECTION));
  }

  public static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput processOutput) {
    // Produces the command string, then a "Standard error:" section and a "Standard output:"
    // section each only when non-empty, each preceded by a blank line, and finally the localized
    // exit-code line. With empty output only the command and the exit line remain.
    StringBuilder buf = new StringBuilder(commandLine.getCommandLineString());

    if (processOutput.getStderr().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard error:\n").append(processOutput.getStderr());
    }

    if (processOutput.getStdout().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard output:\n").append(processOutput.getStdout());
    }

    buf.append("\n\n").append(IdeBundle.message("finished.with.exit.code.text.message", processOutput.getExitCode()));
    return buf.toString();
  }

  @NotNull
  public static GeneralCommandLine createCommandLine() {
    // Null defers the choice to the "nodejs.console.use.terminal" registry key.
    return createCommandLine(null);
  }

  @NotNull
  public static GeneralCommandLine createCommandLine(@Nullable Boolean usePtyWithTerminalConsole) {
    // TRUE always gives a pty, FALSE never does, and null follows the registry key.
    if (usePtyWithTerminalConsole == Boolean.TRUE || (usePtyWithTerminalConsole == null &&
                                                      Registry.is("nodejs.console.use.terminal"))) {
      PtyCommandLine commandLine = new PtyCommandLine();
      if (!SystemInfo.isWindows) {
        // TERM is set only off Windows and overwrites any existing value, unlike the putIfAbsent
        // defaults in configureUsefulEnvironment.
        commandLine.getEnvironment().put("TERM", "xterm-256color");
      }
      commandLine.withConsoleMode(false);
      // The pty starts 120 columns wide.
      commandLine.withInitialColumns(120);
      commandLine.putUserData(USE_TERMINAL_CONSOLE, true);
      return commandLine;
    }
    else {
      return new GeneralCommandLine();
    }
  }

  public static boolean isTerminalCommandLine(@NotNull GeneralCommandLine commandLine) {
    // Uses the same test as createProcessHandler to choose the terminal handler.
    return commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE;
  }
}
