/*
 * Starts a Node.js process that runs bridge.js from the TypeScript compiler folder and waits for
 * it to print a session-prefixed ready line on stdout. It then connects to that process over a
 * local socket with Netty. Each request is written as its data followed by a line "<sessionId> end
 * <command>". Each JSON object that comes back is decoded to a string, wrapped as an answer and
 * handed to the consumer registered for its command, or else to a consumer that only logs it. The
 * process gets the session id, port, host and service path as arguments, plus either a skip flag
 * (config mode) or options built from the project's compiler settings.
 * createCompilerProcessAndConnection must succeed before writeWithCallback sends anything, because
 * writes are dropped while no channel is set; dispose closes the channel again.
 */
package com.intellij.lang.typescript.compiler.protocol;

import com.google.common.base.Charsets;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.ProjectFileDirMacro;
import com.intellij.ide.macro.ProjectNameMacro;
import com.intellij.ide.macro.ProjectPathMacro;
import com.intellij.ide.macro.UnixSeparatorsMacro;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswerConsumer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerProtocol;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.net.NetUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.ChannelExceptionHandler;
import org.jetbrains.io.ChannelRegistrar;
import org.jetbrains.io.NettyKt;
import org.jetbrains.io.SimpleChannelInboundHandlerAdapter;

public class TypeScriptCompilerProtocol implements JSLanguageCompilerProtocol {

  /**
   * Uses the external compiler implementation's category, so debug output from both classes
   * appears under one logger name.
   */
  public final static Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

  /**
   * Both answers arrive on stdout prefixed by toSystemCommand, for example "123 ready" or "123
   * error ..." when the session id is 123.
   */
  private static final String ANSWER_READY = "ready";
  private static final String ANSWER_ERROR = "error";

  public static final String SOURCE_MAP = "--sourceMap";

  /**
   * Largest JSON object the decoder will frame: 50 * 1024 * 1024 = 52,428,800 bytes; longer
   * objects fail decoding instead of reaching the dispatcher.
   */
  public static final int OBJECT_LENGTH = 50 * 1024 * 1024;

  /**
   * Macros substituted into the output directory setting, where each is written as $Name$.
   */
  private static final Set<Macro> PROJECT_LEVEL_MACRO = ContainerUtil.newHashSet(
    (Macro) new UnixSeparatorsMacro(),
    new ProjectFileDirMacro(),
    new ProjectNameMacro(),
    new ProjectPathMacro()
  );

  private final Project myProject;

  private final boolean myWithConfig;

  /**
   * Receives every answer whose command has no pending callback; it only logs non-null answers at
   * debug level.
   */
  private JSLanguageCompilerAnswerConsumer myDefaultConsumer = new JSLanguageCompilerAnswerConsumer() {
    @Override
    public void consume(JSLanguageCompilerAnswer message) {
      if (message != null) {
        LOGGER.debug(message.toString());
      }
    }
  };

  /**
   * Set only after a successful connect and cleared by dispose; while null, write silently does
   * nothing.
   */
  private Channel myChannel;

  /**
   * At most one pending callback per command: registering the same command again replaces the
   * earlier one, and the first answer for a command removes it, so later answers for it go to the
   * default consumer.
   */
  private final ConcurrentMap<String, JSLanguageCompilerAnswerConsumer> myCallbacks = ContainerUtil.newConcurrentMap();

  /**
   * Startup time in milliseconds, passed to the process as -id and used as the prefix of control
   * lines, so lines from this session can be told apart from other output.
   */
  private final long mySessionId = System.currentTimeMillis();

  /**
   * Holds the text after the "<id> error" prefix seen while waiting for readiness; stays null if
   * no such line arrived.
   */
  @Nullable
  private String myInitializeError;

  /**
   * withConfig selects config mode, which passes -skip=true instead of the options taken from the
   * settings.
   */
  public TypeScriptCompilerProtocol(Project project, boolean withConfig) {
    myProject = project;
    myWithConfig = withConfig;
  }

  @Override
  public ProcessHandler createCompilerProcessAndConnection() throws Exception {
    // The same port and host are passed to the process as arguments and later used to connect to
    // it.
    final int socketPort = NetUtils.findAvailableSocketPort();
    final String localHostString = NetUtils.getLocalHostString();
    final GeneralCommandLine line = createCommandLine(socketPort, localHostString);
    // Null here means no Node interpreter was configured or found in PATH; no process is started
    // then.
    if (line == null) {
      LOGGER.debug("Cannot create command line for typescript compiler");
      return null;
    }
    final OSProcessHandler processHandler = new OSProcessHandler(line);
    //wait for the ready message from the compiler process
    if (!waitingReadyNotification(processHandler)) {
      // Reached on timeout, on process exit before the ready line, or on interrupt;
      // getInitializeError may then hold the reason.
      processHandler.destroyProcess();
      return null;
    }

    Bootstrap bootstrap = NettyKt.oioClientBootstrap();
    LOGGER.debug("Initialize Channel connection");
    // Released in the finally block once the pipeline is built, even if building it throws, so the
    // wait after connect does not hang on a failed initialization.
    final CountDownLatch latch = new CountDownLatch(1);
    bootstrap.handler(new ChannelInitializer() {
      @Override
      protected void initChannel(Channel ch) throws Exception {
        try {
          ChannelPipeline pipeline = ch.pipeline();
          // Inbound order matters: bytes are first framed into whole JSON objects, then decoded as
          // UTF-8 text, then dispatched by command.
          pipeline.addLast(
            new ChannelRegistrar(),
            new JsonObjectDecoder(TypeScriptCompilerProtocol.OBJECT_LENGTH),
            new StringDecoder(CharsetUtil.UTF_8),
            new SimpleChannelInboundHandlerAdapter<String>(){
              @Override
              protected void messageReceived(ChannelHandlerContext context, String message) throws Exception {
                long t = System.currentTimeMillis();
                JSLanguageCompilerAnswer compilerMessage = new JSLanguageCompilerAnswer(message);
                String command;
                try {
                  // A message whose command cannot be read is logged with its full text and the
                  // exception rethrown into the pipeline, where ChannelExceptionHandler is
                  // installed.
                  command = compilerMessage.getCommand();
                }
                catch (RuntimeException e) {
                  JSLanguageExternalCompilerImpl.LOGGER.debug("Message: " + compilerMessage.toString(), e);
                  throw e;
                }
                // Removing rather than getting makes each callback fire once for the first
                // matching answer.
                JSLanguageCompilerAnswerConsumer consumer = myCallbacks.remove(command);
                if (consumer != null) {
                  consumer.consume(compilerMessage);
                  JSLanguageExternalCompilerImpl.LOGGER.debug("Consume end at " + (System.currentTimeMillis() - t));
                  return;
                }
                myDefaultConsumer.consume(compilerMessage);
              }
            },
            ChannelExceptionHandler.getInstance()
          );
          // Outbound encoder that turns the Strings passed to write into UTF-8 bytes.
          pipeline.addLast(new StringEncoder(Charsets.UTF_8));
          JSLanguageExternalCompilerImpl.LOGGER.debug("INIT HANDLER");
        }
        finally {
          latch.countDown();
        }
      }
    });
    InetSocketAddress address = new InetSocketAddress(localHostString, socketPort);
    JSLanguageExternalCompilerImpl.LOGGER.debug(address.toString());
    // On connect failure the already started process is killed and an exception thrown, unlike the
    // earlier failures that return null.
    myChannel = NettyKt.connect(bootstrap, address);
    if (myChannel == null) {
      processHandler.destroyProcess();
      throw new RuntimeException("Cannot establish connection to compiler server");
    }
    LOGGER.debug("Start waiting channel connection");
    // The result of the 30-second wait is ignored, so the handler is returned even if
    // initialization has not finished.
    latch.await(30, TimeUnit.SECONDS);
    LOGGER.debug("End waiting channel connection");
    return processHandler;
  }

  /**
   * Returns true only if a stdout text exactly equal to "<id> ready" after trimming arrives within
   * 30 seconds; an error line just records myInitializeError, while process termination ends the
   * wait with false.
   */
  private boolean waitingReadyNotification(final OSProcessHandler processHandler) {
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    final Ref<Boolean> result = new Ref<Boolean>(false);
    final ProcessAdapter listener = new ProcessAdapter() {

      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        if (outputType == ProcessOutputTypes.STDOUT && !StringUtil.isEmpty(event.getText())) {
          LOGGER.debug("TS COMPILER OUT(1): " + event.getText());
          String text = event.getText().trim();
          if (toSystemCommand(ANSWER_READY).equals(text)) {
            result.set(true);
            countDownLatch.countDown();
          }
          String prefix = toSystemCommand(ANSWER_ERROR);
          if (text.startsWith(prefix)) {
            LOGGER.debug("Error parsing options " + text);
            // With prefix "123 error", the text "123 error bad option" stores " bad option",
            // keeping the leading space.
            myInitializeError = text.substring(prefix.length());
          }
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        countDownLatch.countDown();
      }
    };
    processHandler.addProcessListener(listener);
    // The listener is attached before startNotify so no early output is missed.
    processHandler.startNotify();
    try {
      LOGGER.debug("Start waiting for ready start");
      countDownLatch.await(30, TimeUnit.SECONDS);
      LOGGER.debug("End waiting for process starting. Result " + result.get());
    }
    catch (InterruptedException e) {
      LOGGER.debug("Process interrupted while waiting ready state");
      // Restores the interrupt flag; the result stays whatever was set before the interrupt.
      Thread.currentThread().interrupt();
    }
    // Removed so later stdout is not parsed as control lines.
    processHandler.removeProcessListener(listener);
    return result.get();
  }

  @Nullable
  private GeneralCommandLine createCommandLine(int socketPort, String localHostString) throws Exception {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
    String interpreter = settings.getNodeInterpreter();
    if (interpreter == null) {
      final File file = NodeDetectionUtil.findInterpreterInPath();
      if (file == null) return null;
      interpreter = file.getAbsolutePath();
    }

    // A null setting falls back to PATH, but an empty non-null setting is treated as a
    // configuration error.
    if (StringUtil.isEmpty(interpreter)) {
      throw new RuntimeException("Node interpreter path is empty. Please check the TypeScript Compiler settings");
    }

    GeneralCommandLine commandLine = new GeneralCommandLine(interpreter);
    // bridge.js must exist; it is the first argument, so Node runs it as the script.
    File file = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "bridge.js");
    if (!file.exists()) {
      throw new RuntimeException("Cannot find resource bridge.js: " + file.getAbsolutePath());
    }
    commandLine.withWorkDirectory(myProject.getBasePath());
    commandLine.addParameter(file.getAbsolutePath());
    // Argument order: script path, -id, -servicePath, -port, -host, then either the skip flag or
    // the manual options.
    commandLine.addParameters(getSessionIdParam(),
                              getServicePathParam(),
                              getPortParam(socketPort),
                              getHostParam(localHostString));
    if (myWithConfig) {
      setSkipForTSConfig(commandLine);
    }
    else {
      setManualOptions(settings, commandLine);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Commandline " + commandLine.toString());
    }
    return commandLine;
  }

  private VirtualFile getRootDir() {
    return myProject.getBaseDir();
  }

  private static void setSkipForTSConfig(@NotNull GeneralCommandLine line) {
    line.addParameter("-skip=true");
  }

  private void setManualOptions(@NotNull TypeScriptCompilerSettings settings,
                                @NotNull GeneralCommandLine commandLine) throws Macro.ExecutionCancelledException {
    // A main file counts only when enabled and given a non-empty path.
    boolean hasMainFile = settings.isUseMainFile() && !StringUtil.isEmpty(settings.getMainFilePath());
    if (hasMainFile) {
      String mainFilePath = FileUtil.toSystemDependentName(settings.getMainFilePath());
      commandLine.addParameter("-mainFilePath=" + mainFilePath);
    }

    String outFile = null;

    // Macros are expanded in a system-independent copy of the path, so separators are '/' for the
    // split below.
    if (settings.isHasOutDirectory() && !StringUtil.isEmpty(settings.getOutDirectory())) {
      String outWithExpandedProjectMacro = FileUtil.toSystemIndependentName(settings.getOutDirectory());
      DataContext context = SimpleDataContext.getProjectContext(myProject);
      for (Macro macro : PROJECT_LEVEL_MACRO) {
        String macroName = "$" + macro.getName() + "$";
        if (outWithExpandedProjectMacro.contains(macroName)) {
          String expand = macro.expand(context);
          // A macro that expands to null is removed, so "$ProjectName$/out" becomes "/out".
          if (expand == null) {
            expand = "";
          }
          outWithExpandedProjectMacro = StringUtil.replace(outWithExpandedProjectMacro, macroName, expand);
        }
      }
      // -projectPath is added only when an output directory is configured.
      commandLine.addParameter(getProjectPath());

      // With a main file, a last segment holding a dot is taken as a single output file:
      // "build/app.js" gives file "app.js" and directory "build"; "app.js" gives the file and no
      // directory; "build.v2/out" stays a directory because the dot precedes the last '/'; ".js"
      // stays a directory because the dot is at index 0.
      if (hasMainFile) {
        int indexOfDot = outWithExpandedProjectMacro.lastIndexOf('.');
        if (indexOfDot > 0) {
          int indexOfSeparator = outWithExpandedProjectMacro.lastIndexOf('/');
          if (indexOfDot > indexOfSeparator) {
            if (indexOfSeparator >= 0) {
              outFile = VfsUtil.extractFileName(outWithExpandedProjectMacro);
              outWithExpandedProjectMacro = VfsUtil.getParentDir(outWithExpandedProjectMacro);
            }
            else {
              outFile = outWithExpandedProjectMacro;
              outWithExpandedProjectMacro = null;
            }
          }
        }
      }

      // No -outPathTemplate is passed when no directory part remains.
      if (!StringUtil.isEmpty(outWithExpandedProjectMacro)) {
        commandLine.addParameter(getOutPath(FileUtil.toSystemDependentName(outWithExpandedProjectMacro)));
      }
    }

    if (settings.isGenerateSourceMap()) {
      commandLine.addParameter(SOURCE_MAP);
    }

    boolean existsCommandLineOutParam = false;
    if (null != settings.getTypeScriptCompilerParams()) {
      // Extra user parameters are split with command-line quoting rules and appended after the
      // built options.
      final String[] parse = ParametersList.parse(settings.getTypeScriptCompilerParams());
      for (String s : parse) {
        // Only the exact token "-out" counts; when present, the -out computed from the output path
        // is not added, so the user's value wins.
        if ("-out".equals(s)) {
          existsCommandLineOutParam = true;
          break;
        }
      }
      commandLine.addParameters(parse);
    }

    // -out and the file name are added last.
    if (!StringUtil.isEmpty(outFile) && !existsCommandLineOutParam) {
      commandLine.addParameter("-out");
      commandLine.addParameter(FileUtilRt.toSystemDependentName(outFile));
    }
  }

  private String getSessionIdParam() {
    return "-id=" + mySessionId;
  }


  private String getProjectPath() {
    // The assert is checked only when assertions are enabled.
    String path = getRootDir().getCanonicalPath();
    assert path != null;
    return "-projectPath=" + FileUtil.toSystemDependentName(path);
  }

  private static String getOutPath(String path) {
    return "-outPathTemplate=" + path;
  }

  private String getServicePathParam() {
    // Uses the configured TypeScript service directory, or its default, to build the OS-dependent
    // services file path.
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
    return "-servicePath=" + TypeScriptCompilerSettings.getOSDependTypeScriptServicesFilePathByDirectory(
      settings.getTypeScriptServiceDirectoryOrDefault());
  }

  /**
   * Joins session id and command with a space, for example "123 ready" or "123 end compile".
   */
  private String toSystemCommand(String command) {
    return mySessionId + " " + command;
  }

  private static String getPortParam(int socketPort) {
    return "-port=" + socketPort;
  }

  private static String getHostParam(String host) {
    return "-host=" + host;
  }

  private void write(String data) {
    // Each call writes and flushes at once, so every message is sent without batching.
    if (myChannel != null) {
      myChannel.write(data);
      myChannel.flush();
    }
  }

  @Override
  public void writeWithCallback(@NotNull String command, @NotNull String data, @NotNull JSLanguageCompilerAnswerConsumer callable) {
    // The callback is registered before writing so a fast answer still finds it; with command
    // "compile" and id 123 the socket receives data, a newline, "123 end compile" and a newline.
    myCallbacks.put(command, callable);
    write(data + '\n' + toSystemCommand("end " + command) + '\n');
  }

  @Nullable
  @Override
  public String getInitializeError() {
    // Null unless an error line arrived during startup.
    return myInitializeError;
  }

  public void dispose() {
    try {
      // Closes the channel and shuts down its event loop, then clears the field so a second call
      // does nothing; exceptions are ignored, and the compiler process itself is not destroyed
      // here.
      if (myChannel != null) {
        NettyKt.closeAndShutdownEventLoop(myChannel);
        myChannel = null;
      }
    }
    catch (Exception ignore) {}
  }
}
