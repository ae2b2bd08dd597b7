/*
 * Builds, launches and inspects Node.js command lines, choosing between the Inspector and V8 Debug
 * protocols for debugging and creating matching process handlers and consoles. The protocol choice
 * is stored as a user-data flag on the command line by addNodeOptionsForDebugging, then copied
 * onto the handler by createProcessHandler, so options must be added before the handler is
 * created. A second flag marks pseudoterminal command lines from createCommandLine; the terminal
 * handler built for them carries the same flag, which createConsole reads to pick a terminal
 * console. Further helpers set colour variables, prepend the Node directory to PATH on Linux,
 * parse a debug port and format failure output.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.ide.IdeBundle;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslCommandLineConfigurator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.ProcessOutputCatcher;

import java.io.File;
import java.io.IOException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;

public final class NodeCommandLineUtil {

  /**
   * The bare flags and the "=" prefixes below are exactly what isInspectOption and isV8DebugOption
   * match; a flag such as "--inspect-port=9229" matches neither, because it does not start with
   * "--inspect=".
   */
  public static final String INSPECT = "--inspect";
  public static final String INSPECT_BRK = "--inspect-brk";
  public static final String INSPECT_EQ = "--inspect=";
  public static final String INSPECT_BRK_EQ = "--inspect-brk=";
  public static final String DEBUG = "--debug";
  public static final String DEBUG_BRK = "--debug-brk";
  public static final String DEBUG_EQ = "--debug=";
  public static final String DEBUG_BRK_EQ = "--debug-brk=";
  public static final String EXPOSE_DEBUG_AS_V8DEBUG = "--expose_debug_as=v8debug";

  // whether use --inspect or --debug-brk for debugging
  @NotNull
  private static final Key<Boolean> USE_WIP_CONNECTION = Key.create("USE_WIP_CONNECTION");
  /**
   * Set to true on pseudoterminal command lines by createCommandLine and on handlers by
   * createTerminalProcessHandler; read by isTerminalCommandLine and shouldUseTerminalConsole.
   */
  @NotNull
  private static final Key<Boolean> USE_TERMINAL_CONSOLE = Key.create("USE_TERMINAL_CONSOLE");
  @SuppressWarnings("SpellCheckingInspection")
  @NotNull
  private static final Pattern DEBUG_PORT_PATTERN = Pattern.compile(
    "(?:" + StringUtil.join(ContainerUtil.newArrayList(INSPECT_EQ,
                                                       INSPECT_BRK_EQ,
                                                       DEBUG_EQ,
                                                       DEBUG_BRK_EQ), "|") + ")(?:\\S+:)?(\\d+)");
  private static final String PATH = "PATH";

  private NodeCommandLineUtil() {
  }

  /**
   * Run command
   */
  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine, long timeOut) throws ExecutionException {
    // Runs without a progress indicator.
    return execute(commandLine, null, timeOut);
  }

  /**
   * Run command.
   */
  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      @Nullable ProgressIndicator indicator,
                                      long timeOut) throws ExecutionException {
    // Output is decoded as UTF-8 whatever the platform default is.
    commandLine.setCharset(StandardCharsets.UTF_8);
    KillableColoredProcessHandler processHandler = createKillableColoredProcessHandler(commandLine, false);
    // Destroys the whole process tree, asking softly first, so child processes spawned by Node do
    // not outlive a cancel or timeout.
    processHandler.setShouldDestroyProcessRecursively(true);
    processHandler.setShouldKillProcessSoftly(true);
    // The catcher drives the handler with the given indicator and timeout and produces the
    // returned ProcessOutput.
    ProcessOutputCatcher outputCatcher = new ProcessOutputCatcher(processHandler);
    return outputCatcher.run(indicator, timeOut);
  }

  @NotNull
  public static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                                  boolean withSoftKillOnWindows)
    throws ExecutionException {
    // The identity filter passes every output chunk through unchanged.
    return createKillableColoredProcessHandler(commandLine, withSoftKillOnWindows, UnaryOperator.identity());
  }

  @NotNull
  private static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                                  boolean withSoftKillOnWindows,
                                                                                  @NotNull UnaryOperator<String> messagesFilter)
    throws ExecutionException {
    boolean wsl = WslCommandLineConfigurator.isWslConfigured(commandLine);
    // The filter may rewrite a chunk or return null; a null result drops that chunk instead of
    // printing it.
    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, false) {
      @Override
      public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
        text = messagesFilter.apply(text);
        if (text != null) {
          super.coloredTextAvailable(text, attributes);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // WSL-launched processes use blocking reads; local ones use the reader options for mostly
        // silent processes.
        return wsl ? BaseOutputReader.Options.BLOCKING : BaseOutputReader.Options.forMostlySilentProcess();
      }
    };
    processHandler.setShouldKillProcessSoftlyWithWinP(withSoftKillOnWindows);
    if (wsl) {
      // Registered only for WSL, matching the reader-option choice above.
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  @NotNull
  public static CapturingProcessHandler createCapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // Same WSL rule for reader options and the input-close listener as in
    // createKillableColoredProcessHandler, without the output filter.
    boolean wsl = WslCommandLineConfigurator.isWslConfigured(commandLine);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        return wsl ? BaseOutputReader.Options.BLOCKING : BaseOutputReader.Options.forMostlySilentProcess();
      }
    };
    if (wsl) {
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  public static void configureUsefulEnvironment(@NotNull GeneralCommandLine commandLine) {
    // Pseudoterminal command lines are left untouched here.
    if (!(commandLine instanceof PtyCommandLine)) {
      // force colored output unless the variables are already set
      Map<String, String> env = commandLine.getEnvironment();
      // putIfAbsent keeps any value the caller already put in the environment, so an explicit
      // "FORCE_COLOR=0" survives.
      env.putIfAbsent("DEBUG_COLORS", "true");
      env.putIfAbsent("COLORTERM", "true");
      env.putIfAbsent("FORCE_COLOR", "true");
      env.putIfAbsent("npm_config_color", "always");
      env.putIfAbsent("MOCHA_COLORS", "1");
    }
  }

  /**
   * @deprecated use
   * {@link #addNodeOptionsForDebugging(GeneralCommandLine, List, int, boolean, NodeJsInterpreter, boolean)} instead
   */
  @Deprecated
  public static void addDebugParameters(@NotNull GeneralCommandLine commandLine, int port) {
    // A port of zero or below adds nothing.
    if (port > 0) {
      commandLine.addParameter("--debug-brk=" + port);
      commandLine.addParameter(EXPOSE_DEBUG_AS_V8DEBUG);
    }
  }

  @Deprecated
  public static void addNodeOptions(@NotNull GeneralCommandLine commandLine,
                                    @NotNull List<String> nodeOptions,
                                    int debugPort,
                                    @NotNull NodeJsInterpreter interpreter,
                                    boolean useWipIfPossible) throws ExecutionException {
    // Always asks to break at the start of the script.
    addNodeOptionsForDebugging(commandLine, nodeOptions, debugPort, true, interpreter, useWipIfPossible);
  }

  /**
   * Adds node options to the command line. Adds debugging options if necessary.
   * 
   * @param commandLine           target command line
   * @param nodeOptions           node options
   * @param debugPort             port to perform debugging on, must be -1 if no debugging is requested.
   * @param breakAtScriptStart    whether debugger should pause execution at the start of the user's script 
   * @param interpreter           node interpreter to retrieve version from
   * @param preferInspectProtocol whether to prefer WIP protocol to the Debug protocol when multiple protocols supported.
   *                              It is taken into account if {@code interpreter} major version is 7 or the version is unknown.
   */
  public static void addNodeOptionsForDebugging(@NotNull GeneralCommandLine commandLine, 
                                                @NotNull List<String> nodeOptions,
                                                int debugPort,
                                                boolean breakAtScriptStart,
                                                @NotNull NodeJsInterpreter interpreter,
                                                boolean preferInspectProtocol) throws ExecutionException {
    // The flag is derived from the final option list, so an inspect option supplied by the user
    // also marks the command line for the Inspector protocol.
    List<String> options = transformNodeOptionsForDebugging(nodeOptions, debugPort, breakAtScriptStart, interpreter, preferInspectProtocol);

    useInspectorProtocol(commandLine, indexOfInspectOption(options) != -1);
    commandLine.addParameters(options);
  }

  public static int indexOfInspectOption(@NotNull List<String> options) {
    // Returns -1 when no entry is an inspect option.
    return ContainerUtil.indexOf(options, NodeCommandLineUtil::isInspectOption);
  }

  public static boolean shouldUseInspectorProtocol(@NotNull GeneralCommandLine commandLine) {
    // An unset flag reads as false.
    return Boolean.TRUE.equals(commandLine.getUserData(USE_WIP_CONNECTION));
  }

  public static void useInspectorProtocol(@NotNull GeneralCommandLine commandLine, boolean value) {
    commandLine.putUserData(USE_WIP_CONNECTION, value);
  }

  @NotNull
  private static List<String> transformNodeOptionsForDebugging(@NotNull List<String> nodeOptions, int debugPort, boolean breakAtScriptStart,
                                                               @NotNull NodeJsInterpreter interpreter, boolean preferInspectProtocol)
    throws ExecutionException {
    // Only exactly -1 means no debugging; in that case the caller's list is returned as is, nulls
    // and debug flags included.
    boolean isDebuggingRequested = debugPort != -1;

    if (!isDebuggingRequested) {
      return nodeOptions;
    }

    boolean inspect = false;
    boolean debug = false;

    List<String> newNodeOptions = new ArrayList<>();

    // Removes every inspect and debug option, and any null entry, remembering which kind was seen;
    // the user's own port is dropped and debugPort is used instead, so ["--inspect-brk=9000",
    // "--max-old-space-size=4096"] keeps only the second entry.
    for (String nodeOption : nodeOptions) {
      boolean in = isInspectOption(nodeOption);
      inspect |= in;
      boolean d = isV8DebugOption(nodeOption);
      debug |= d;

      if (nodeOption != null && !in && !d) {
        newNodeOptions.add(nodeOption);
      }
    }

    boolean useInspectorProtocol;
    SemVer version = null;

    // When both kinds were given, the inspect option wins; in these two branches version stays
    // null, so the pre-7.6 combination below is never used for them.
    if (inspect) {
      useInspectorProtocol = true;
    }
    else if (debug) {
      useInspectorProtocol = false;
    }
    else {
      // both Inspector and Debug supported, let's look at Node version and user preference

      if (shouldUseInspectorProtocolRegardlessOfVersion(interpreter)) {
        // we should use WIP for debug regardless of Node version
        version = interpreter instanceof NodeJsRemoteInterpreter ? new SemVer("7.0.0", 7, 0, 0) : new SemVer("8.0.0", 8, 0, 0);
      }
      else {
        // Blocks the calling thread for up to 1.5 seconds; a failed fetch rethrows its cause and a
        // timeout fails the launch, both as ExecutionException.
        Promise<SemVer> versionPromise = interpreter.provideCachedVersionOrFetch();
        try {
          // wait at most 1.5 seconds for the version
          version = versionPromise.blockingGet(1500, TimeUnit.MILLISECONDS);
        }
        catch (java.util.concurrent.ExecutionException e) {
          throw new ExecutionException(e.getCause());
        }
        catch (TimeoutException e) {
          throw new ExecutionException(e);
        }
      }

      if (version == null) {
        // An unknown version leaves the choice to the caller's preference.
        useInspectorProtocol = preferInspectProtocol;
      }
      else {
        // Since && binds tighter than ||, 6.x gives false, 7.x gives the preference and 8.0 or
        // later gives true.
        useInspectorProtocol = version.getMajor() >= 8 || version.getMajor() >= 7 && preferInspectProtocol;
      }
    }

    if (useInspectorProtocol) {
      if (breakAtScriptStart) {
        // Example: 7.4.0 with port 9229 yields "--inspect=9229" and "--debug-brk", while 7.6.0 or
        // an unknown version yields "--inspect-brk=9229".
        if (version != null && !version.isGreaterOrEqualThan(7, 6, 0)) {
          // before 7.6.0, combine --inspect with --debug-brk
          newNodeOptions.add("--inspect=" + debugPort);
          newNodeOptions.add("--debug-brk");
        }
        else {
          newNodeOptions.add("--inspect-brk=" + debugPort);
        }
      }
      else {
        newNodeOptions.add("--inspect=" + debugPort);
      }
    }
    else {
      // Debug protocol example: port 5858 with a break at start yields "--debug-brk=5858" followed
      // by the expose flag.
      newNodeOptions.add((breakAtScriptStart ? NodeCommandLineUtil.DEBUG_BRK_EQ : NodeCommandLineUtil.DEBUG_EQ) + debugPort);
      newNodeOptions.add(NodeCommandLineUtil.EXPOSE_DEBUG_AS_V8DEBUG);
    }

    return newNodeOptions;
  }

  @NotNull
  public static Vm initRemoteVmConnectionSync(@NotNull RemoteVmConnection<?> connection, int port) throws ExecutionException {
    // Always connects over IPv4 loopback, not whatever "localhost" resolves to.
    InetAddress address = getNodeLoopbackAddress();
    InetSocketAddress socAddress = new InetSocketAddress(address, port);
    try {
      // Waits up to 30 seconds; a null VM becomes a NullPointerException that, like a timeout or
      // connection failure, is caught and rethrown with the socket address in the message.
      return Objects
        .requireNonNull(connection.open(socAddress).blockingGet(30, TimeUnit.SECONDS));
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot connect to VM " + socAddress, e);
    }
  }

  /**
   * Return "IPv4 127.0.0.1" address
   */
  @NotNull
  public static InetAddress getNodeLoopbackAddress() throws ExecutionException {
    try {
      // With literal bytes no name lookup happens; getByAddress only throws for an address of
      // illegal length.
      return InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
    }
    catch (UnknownHostException e) {
      throw new ExecutionException("Cannot get 127.0.0.1 IPv4", e);
    }
  }

  /**
   * @param interpreter target Node interpreter
   * @return should Inspector protocol be used when performing debugging or not. Returning {@code false} doesn't mean that the only option
   * is the Debug protocol but may also mean that either of Inspect and Debug protocols can be used depending on Node version.
   */
  private static boolean shouldUseInspectorProtocolRegardlessOfVersion(@NotNull NodeJsInterpreter interpreter) {
    // Covers remote interpreters and local Electron executables.
    return interpreter instanceof NodeJsRemoteInterpreter ||
           interpreter instanceof NodeJsLocalInterpreter && ((NodeJsLocalInterpreter)interpreter).isElectron();
  }

  private static boolean isInspectOption(@Nullable String nodeOption) {
    if (nodeOption == null) {
      return false;
    }
    return nodeOption.equals(INSPECT) || nodeOption.equals(INSPECT_BRK) ||
           nodeOption.startsWith(INSPECT_EQ) || nodeOption.startsWith(INSPECT_BRK_EQ);
  }

  private static boolean isV8DebugOption(@Nullable String nodeOption) {
    if (nodeOption == null) {
      return false;
    }
    return nodeOption.equals(DEBUG) || nodeOption.equals(DEBUG_BRK) ||
           nodeOption.startsWith(DEBUG_EQ) || nodeOption.startsWith(DEBUG_BRK_EQ);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean withSoftKillOnWindows) throws ExecutionException {
    return createProcessHandler(commandLine, withSoftKillOnWindows, null);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean withSoftKillOnWindows,
                                                      @Nullable CommandLineDebugConfigurator configurator) throws ExecutionException {
    // Without a debug configurator output is passed through unfiltered.
    UnaryOperator<String> messagesFilter = configurator != null ? configurator.createMessagesFilter() : UnaryOperator.identity();

    // Only command lines that are both PtyCommandLine and flagged for the terminal get the
    // terminal handler; all others get the coloured killable one.
    OSProcessHandler processHandler = isTerminalCommandLine(commandLine) ? createTerminalProcessHandler(commandLine, messagesFilter)
                                                                         : createKillableColoredProcessHandler(commandLine, withSoftKillOnWindows, messagesFilter);
    // Copies the protocol choice to the handler so shouldUseWipConnection can read it later from
    // the handler alone.
    transferUseInspectorProtocol(commandLine, processHandler);
    return processHandler;
  }

  public static void transferUseInspectorProtocol(@NotNull GeneralCommandLine commandLine,
                                                  @NotNull ProcessHandler createdProcessHandler) {
    // Stores an explicit false when the command line was never marked.
    createdProcessHandler.putUserData(USE_WIP_CONNECTION, shouldUseInspectorProtocol(commandLine));
  }

  @NotNull
  private static OSProcessHandler createTerminalProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                               @NotNull UnaryOperator<String> messagesFilter)
    throws ExecutionException {
    // Applies the same null-drops-chunk filter rule as the coloured handler, but to raw text.
    KillableProcessHandler processHandler = new KillableProcessHandler(commandLine) {
      @Override
      public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
        String filteredText = messagesFilter.apply(text);
        if (filteredText != null) {
          super.notifyTextAvailable(filteredText, outputType);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // blocking reads, output is passed on as is without splitting to lines
        return new BaseOutputReader.Options() {
          @Override
          public boolean withSeparators() {
            return true;
          }

          @Override
          public boolean splitToLines() {
            return false;
          }

          @Override
          public BaseDataReader.SleepingPolicy policy() {
            return BaseDataReader.SleepingPolicy.BLOCKING;
          }
        };
      }
    };
    // Soft kill through WinP is always enabled here, whatever withSoftKillOnWindows was passed to
    // createProcessHandler.
    processHandler.setShouldKillProcessSoftlyWithWinP(true);
    // Marks the handler so createConsole chooses a terminal console for it.
    processHandler.putUserData(USE_TERMINAL_CONSOLE, true);
    return processHandler;
  }

  public static boolean shouldUseTerminalConsole(@NotNull ProcessHandler processHandler) {
    // Both the flag and the terminal console's own acceptance check must hold; otherwise an
    // ordinary console is used.
    return Objects.equals(USE_TERMINAL_CONSOLE.get(processHandler), Boolean.TRUE) && TerminalExecutionConsole.isAcceptable(processHandler);
  }

  /**
   * Creates a terminal console for handlers marked to use one, otherwise an ordinary console view.
   */
  @NotNull
  public static ConsoleView createConsole(@NotNull ProcessHandler processHandler, @NotNull Project project, boolean isViewer) {
    if (shouldUseTerminalConsole(processHandler)) {
      return new TerminalExecutionConsole(project, processHandler);
    }
    // Uses the whole project as search scope, and isViewer is passed through.
    ConsoleViewImpl consoleView = new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), isViewer, true);
    return consoleView;
  }

  /**
   * @return whether ProcessHandler corresponding to launching a Node.js process is marked to use a WIP connection
   */
  public static boolean shouldUseWipConnection(@Nullable ProcessHandler processHandler) {
    // A null handler or an unset flag reads as false.
    return processHandler != null && Boolean.TRUE.equals(processHandler.getUserData(USE_WIP_CONNECTION));
  }

  public static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    // Starts with the command string; the stderr and stdout sections appear only when non-empty,
    // so a silent failure reads as the command, a blank line and the exit-code message.
    StringBuilder buf = new StringBuilder(commandLine.getCommandLineString());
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
    // Null lets the registry decide.
    return createCommandLine(null);
  }

  /**
   * Creates a pseudoterminal command line for the terminal console or an ordinary command line.
   *
   * @param usePtyWithTerminalConsole if {@code null}, then the decision depends on the registry value
   */
  @NotNull
  public static GeneralCommandLine createCommandLine(@Nullable Boolean usePtyWithTerminalConsole) {
    // TRUE forces a pseudoterminal, FALSE forces a plain command line even if the registry key is
    // on, and null follows the key.
    if (usePtyWithTerminalConsole == Boolean.TRUE ||
        usePtyWithTerminalConsole == null && Registry.is("nodejs.console.use.terminal")) {
      PtyCommandLine commandLine = new PtyCommandLine();
      if (!SystemInfo.isWindows) {
        // TERM is set only off Windows, and it overwrites an existing value in this fresh
        // environment.
        commandLine.getEnvironment().put("TERM", "xterm-256color");
      }
      commandLine.withConsoleMode(false);
      // The pseudoterminal starts 120 columns wide instead of a default width.
      commandLine.withInitialColumns(120);
      // Without this flag isTerminalCommandLine would reject this PtyCommandLine.
      commandLine.putUserData(USE_TERMINAL_CONSOLE, true);
      return commandLine;
    }
    else {
      return new GeneralCommandLine();
    }
  }

  public static boolean isTerminalCommandLine(@NotNull GeneralCommandLine commandLine) {
    // A PtyCommandLine created elsewhere without the flag is not treated as a terminal command
    // line.
    return commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE;
  }

  public static void configureCommandLine(@NotNull GeneralCommandLine commandLine,
                                          @Nullable CommandLineDebugConfigurator debugConfigurator,
                                          @NotNull ThrowableConsumer<? super Boolean, ? extends ExecutionException> commandLineConfigurator)
    throws ExecutionException {
    // Order is before-hook, base configuration, after-hook; the base configurator is told whether
    // debugging is active, and if it throws, the after-hook is skipped.
    if (debugConfigurator != null) {
      debugConfigurator.beforeBaseConfiguring(commandLine);
    }
    commandLineConfigurator.consume(debugConfigurator != null);
    if (debugConfigurator != null) {
      debugConfigurator.afterBaseConfiguring(commandLine);
    }
  }

  /**
   * Parses NODE_OPTIONS and returns the found debugging port or -1 if no debug port is found.
   *
   * @param nodeOptions    value of NODE_OPTIONS
   * @return the debugging port or -1
   */
  public static int findDebugPort(@Nullable String nodeOptions) {
    // Null or empty input gives -1 without matching.
    if (StringUtil.isEmpty(nodeOptions)) {
      return -1;
    }
    Matcher matcher = DEBUG_PORT_PATTERN.matcher(nodeOptions);
    if (matcher.find()) {
      try {
        return Integer.parseInt(matcher.group(1));
      }
      catch (NumberFormatException e) {
        // Reached when the digits overflow an int, such as "--inspect=99999999999"; the method
        // then returns -1.
        Logger.getInstance(NodeCommandLineUtil.class).warn("Invalid debug port specified: " + nodeOptions);
      }
    }
    return -1;
  }

  public static void prependNodeDirToPATH(@NotNull GeneralCommandLine commandLine, @NotNull NodeJsInterpreter interpreter) {
    if (!SystemInfo.isLinux) {
      return;
    }
    // only on Linux; a PATH already set on the command line stays as it is
    if (commandLine.getEnvironment().containsKey(PATH)) {
      return;
    }
    if (!(interpreter instanceof NodeJsLocalInterpreter)) {
      return;
    }
    String nodePath = ((NodeJsLocalInterpreter)interpreter).getInterpreterSystemIndependentPath();
    if (shouldPrependNodeDirToPATH(nodePath)) {
      // Prepends to the IDE process's inherited PATH; if that is unset nothing changes. Example:
      // node at "/opt/node/bin/node" and PATH "/usr/bin" give "/opt/node/bin:/usr/bin", with any
      // leading separator trimmed from the old value.
      String path = EnvironmentUtil.getValue(PATH);
      if (path != null) {
        String nodeDir = PathUtil.getParentPath(nodePath);
        String separator = SystemInfo.isWindows ? ";" : ":";
        commandLine.getEnvironment().put(PATH, nodeDir + separator + StringUtil.trimStart(path, separator));
      }
    }
  }

  /**
   * Returns true when the interpreter's file name is empty or not found on PATH, false when the
   * PATH hit is the same file by absolute path, and otherwise compares canonical paths, so a
   * symlink to the same binary counts as equal.
   */
  private static boolean shouldPrependNodeDirToPATH(@NotNull String nodePath) {
    String name = PathUtil.getFileName(nodePath);
    File nodeOnPath = name.isEmpty() ? null : PathEnvironmentVariableUtil.findInPath(name);
    if (nodeOnPath == null) {
      return true;
    }
    if (FileUtil.toSystemIndependentName(nodeOnPath.getAbsolutePath())
      .equals(FileUtil.toSystemIndependentName(nodePath))) {
      return false;
    }
    try {
      File onPathCanonical = nodeOnPath.getCanonicalFile();
      File pathCanonical = new File(nodePath).getCanonicalFile();
      return !onPathCanonical.getAbsolutePath().equals(pathCanonical.getAbsolutePath());
    }
    catch (IOException ignored) {
    }
    // Reached when canonicalising fails with an IOException; then PATH is not changed.
    return false;
  }
}
