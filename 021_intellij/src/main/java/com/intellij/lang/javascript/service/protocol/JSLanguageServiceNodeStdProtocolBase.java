/*
 * Starts a Node.js language service as a child process and talks to it through stdin and stdout,
 * one JSON message per line. connect builds the command line and starts the process, then waits
 * for a "<sessionId> ready" line. It then sends the initial state and waits for a JSON answer
 * whose "success" is true. Only after both handshakes does it attach the listener that sends each
 * later JSON line to the callback stored under its "seq". sendCommand stores callbacks in
 * myCallbacks under ids from mySeq, processAnswer removes them on reply, and either handshake can
 * record a failure in myInitializeError.
 */
package com.intellij.lang.javascript.service.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.ide.macro.Macro;
import com.intellij.idea.RareLogger;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.util.Consumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLanguageServiceNodeStdProtocolBase implements JSLanguageServiceProtocol {
  /**
   * Used only when an answer line cannot be parsed in processText.
   */
  private static final Logger RARE_LOGGER = RareLogger.wrap(JSLanguageServiceQueue.LOGGER, false);
  /**
   * Appended after the session id by toSystemCommand and matched exactly against startup output in
   * checkReadyCommand.
   */
  protected static final String ANSWER_READY = "ready";
  /**
   * Appended after the session id, then used as a prefix in checkReadyCommand; the rest of the
   * line becomes the initialization error.
   */
  protected static final String ANSWER_ERROR = "error";
  @NotNull protected final Project myProject;
  /**
   * Volatile because process-output listeners write it while other threads may read it through
   * getInitializeError.
   */
  @Nullable private volatile String myInitializeError;
  /**
   * The start time in milliseconds; it is passed to the process as "-id=" and prefixes the ready
   * and error lines, so only lines carrying this session's id end the startup wait.
   */
  protected final long mySessionId;

  /**
   * Receives the JSON object of a successful initialization answer; the constructor fills it by an
   * unchecked cast.
   */
  @NotNull private final Consumer<JsonObject> myInitialStateConsumer;

  /**
   * Starts at 0, so command ids run 0, 1, 2 and so on.
   */
  private final AtomicInteger mySeq = new AtomicInteger();
  /**
   * Null until connect passes the first handshake; write does nothing while it is null, so it must
   * be set before sendInitialState runs.
   */
  @Nullable private OutputStream myProcessInput;

  /**
   * Keyed by command id; an entry leaves on its answer or on cancelCommand, and commands sent
   * without a consumer never get one.
   */
  protected final ConcurrentMap<Integer, JSLanguageServiceAnswerConsumer> myCallbacks = ContainerUtil.newConcurrentMap();

  public JSLanguageServiceNodeStdProtocolBase(@NotNull Project project, @NotNull Consumer<?> readyConsumer) {
    mySessionId = System.currentTimeMillis();
    myProject = project;
    myInitialStateConsumer = (Consumer<JsonObject>)readyConsumer;
  }

  @Override
  @Nullable
  public final String getInitializeError() {
    return myInitializeError;
  }

  /**
   * Return true if process start event is occurred
   */
  protected boolean waitingReadyNotification(@NotNull final OSProcessHandler processHandler,
                                             @NotNull final ThrowableRunnable<Exception> action,
                                             @NotNull ReadyChecker checker) throws Exception {
    // The latch is released by the checker or by process termination; result becomes true only if
    // the checker sets it, so termination or the 30-second timeout both give false.
    CountDownLatch latch = new CountDownLatch(1);
    Ref<Boolean> result = new Ref<>(false); // false -> timeout

    ProcessAdapter listener = new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        checker.check(event, outputType, result, latch);
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        latch.countDown();
      }
    };
    // Added before the action runs so that no line printed right after start is missed.
    processHandler.addProcessListener(listener);

    action.run();
    try {
      JSLanguageServiceQueue.LOGGER.debug("Start waiting for ready start");
      // The boolean from await is ignored; a timeout only leaves result at false.
      latch.await(30, TimeUnit.SECONDS);
      JSLanguageServiceQueue.LOGGER.debug("End waiting for process starting. Result " + result.get());
    }
    catch (InterruptedException e) {
      // The interrupt is logged and the thread's interrupt flag is restored.
      JSLanguageServiceQueue.LOGGER.debug("Process interrupted while waiting ready state");
      Thread.currentThread().interrupt();
    }

    // Removed so that the checker does not see output after the wait has ended.
    processHandler.removeProcessListener(listener);

    //noinspection ConstantConditions
    return result.get();
  }

  @Nullable
  protected final GeneralCommandLine createCommandLine() throws Macro.ExecutionCancelledException {
    String interpreter = getNodeInterpreter();
    // An empty or blank interpreter records the error for getInitializeError and throws instead of
    // returning null.
    if (StringUtil.isEmptyOrSpaces(interpreter)) {
      myInitializeError = JSBundle.message("javascript.service.node.error");
      throw new RuntimeException(myInitializeError);
    }

    GeneralCommandLine commandLine = new GeneralCommandLine(interpreter);
    addNodeProcessAdditionalArguments(commandLine);

    // A missing entry script throws without setting myInitializeError.
    File file = new File(getEntryPointFolder(), getEntryPointFile());
    if (!file.exists()) {
      throw new RuntimeException("Cannot find resource start point: " + file.getAbsolutePath());
    }
    // Arguments end up as interpreter, any extra arguments, the script's absolute path, then
    // "-id=<sessionId>", for example "-id=42".
    commandLine.withWorkDirectory(myProject.getBasePath());
    commandLine.addParameter(file.getAbsolutePath());
    commandLine.addParameter(getSessionIdParam());

    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) JSLanguageServiceQueue.LOGGER.debug("Commandline " + commandLine.toString());
    return commandLine;
  }

  @Nullable
  protected abstract String getNodeInterpreter();

  protected void addNodeProcessAdditionalArguments(@NotNull GeneralCommandLine commandLine) {
  }

  @NotNull
  protected String getEntryPointFile() {
    return "js-language-service.js";
  }

  protected final String getSessionIdParam() {
    return "-id=" + mySessionId;
  }

  /**
   * @return directory where started starting point
   */
  protected File getEntryPointFolder() {
    return JSLanguageServiceUtil.getPluginStarterDirectory();
  }


  @Override
  public void cancelCommand(Object cancellationToken) {
    // A null token is ignored; otherwise dropping the callback makes a late answer take the "No
    // callback" branch in processAnswer.
    if (cancellationToken == null) {
      return;
    }
    myCallbacks.remove(cancellationToken);
  }


  @NotNull
  protected final String toSystemCommand(String command) {
    // For example, session 42 and "ready" give "42 ready".
    return mySessionId + " " + command;
  }

  @Nullable
  protected final OSProcessHandler createProcessHandlerAndWaitInitialization(GeneralCommandLine line) throws Exception {
    if (line == null) {
      JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Cannot create command line for the language service");
      return null;
    }

    OSProcessHandler processHandler = createProcessHandler(line);
    try {
      // Passing startNotify as the action means the listener is attached before output reading
      // begins.
      boolean readyStart = waitingReadyNotification(processHandler, processHandler::startNotify, this::checkReadyCommand);
      if (!readyStart) {
        // The process is destroyed on a failed wait or on an exception, so no started process is
        // left running after null or a throw.
        processHandler.destroyProcess();
        return null;
      }
    }
    catch (Exception e) {
      processHandler.destroyProcess();
      throw e;
    }
    return processHandler;
  }

  @NotNull
  protected OSProcessHandler createProcessHandler(GeneralCommandLine line) throws ExecutionException {
    final OSProcessHandler processHandler = new OSProcessHandler(line) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // Keeps the policy and line splitting of BLOCKING but sends no incomplete lines and keeps
        // separators, so each event holds a whole line with its line break; listeners trim text
        // before checking braces.
        BaseOutputReader.Options options = BaseOutputReader.Options.BLOCKING;
        return new BaseOutputReader.Options() {
          @Override
          public BaseDataReader.SleepingPolicy policy() {
            return options.policy();
          }

          @Override
          public boolean splitToLines() {
            return options.splitToLines();
          }

          @Override
          public boolean sendIncompleteLines() {
            return false;
          }

          @Override
          public boolean withSeparators() {
            return true;
          }
        };
      }
    };
    return processHandler;
  }

  @Override
  @Nullable
  public ProcessHandler connect() throws Exception {
    GeneralCommandLine line = createCommandLine();
    if (line == null) {
      return null;
    }
    OSProcessHandler processHandler = createProcessHandlerAndWaitInitialization(line);
    if (processHandler == null) {
      return null;
    }

    JSLanguageServiceQueue.LOGGER.debug("Language service was started. Start initialization of the plugin");

    // Set before the second handshake because sendInitialState writes through write, which does
    // nothing while this is null.
    myProcessInput = processHandler.getProcessInput();
    try {
      boolean readyStart = waitingReadyNotification(processHandler, this::sendInitialState,
                                                    (event, outputType, result, latch) -> {
                                                      if (outputType == ProcessOutputTypes.STDOUT &&
                                                          !StringUtil.isEmpty(event.getText())) {
                                                        // handle initialization scope
                                                        String text = StringUtil.trim(event.getText());

                                                        // A line that is not wrapped in braces is logged as
                                                        // a warning and leaves the latch alone, so the wait
                                                        // goes on.
                                                        boolean isJson = text.startsWith("{") && text.endsWith("}");
                                                        if (isJson) {
                                                          JsonElement answer = new JsonParser().parse(text);
                                                          JsonObject answerAsJsonObject = answer.getAsJsonObject();
                                                          try {
                                                            // If "success" is absent, or is false with no
                                                            // "error", the call below throws; the catch records
                                                            // a parse error but does not release the latch, so
                                                            // the wait goes on until another line, termination
                                                            // or the timeout.
                                                            JsonPrimitive success = answerAsJsonObject.getAsJsonPrimitive("success");
                                                            JsonPrimitive error = answerAsJsonObject.getAsJsonPrimitive("error");
                                                            if (success.getAsBoolean()) {
                                                              //noinspection ConstantConditions
                                                              result.set(true);
                                                              // The latch is released before the consumer runs, so
                                                              // connect may go on while the consumer still runs on
                                                              // the output thread.
                                                              latch.countDown();
                                                              myInitialStateConsumer.consume(answerAsJsonObject);
                                                            }
                                                            else {
                                                              String errorText = StringUtil.notNullize(error.getAsString());
                                                              JsonPrimitive stack = answerAsJsonObject.getAsJsonPrimitive("stack");
                                                              JSLanguageServiceQueue.LOGGER.debug("Error initialization " + errorText + "\n" +
                                                                           (stack == null ? "" : stack.getAsString()));
                                                              // result stays false here, so connect destroys the
                                                              // process and returns null while getInitializeError
                                                              // reports this text.
                                                              myInitializeError = errorText;
                                                              latch.countDown();
                                                            }
                                                          }
                                                          catch (Exception e) {
                                                            JSLanguageServiceQueue.LOGGER.debug(
                                                              getClass().getName() + " Error initialization " + e.getMessage());
                                                            myInitializeError = "Cannot parse service initialization answer " + text + "\n";
                                                          }
                                                        } else {
                                                          JSLanguageServiceQueue.LOGGER.warn(getClass().getName() + " Expected json answer: " + event.getText());
                                                        }
                                                      }
                                                      else if (outputType == ProcessOutputTypes.STDERR) {
                                                        JSLanguageServiceQueue.LOGGER.debug(getClass().getName() +
                                                                                            " Starting language service output error: " +
                                                                                            event.getText());
                                                      }
                                                    });
      if (!readyStart) {
        processHandler.destroyProcess();
        return null;
      }
    }
    catch (Exception e) {
      processHandler.destroyProcess();
      throw e;
    }

    // Attached only after both handshakes, so routing of answers starts once initialization has
    // succeeded.
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        if (outputType == ProcessOutputTypes.STDOUT) {
          String text = event.getText();
          if (!StringUtil.isEmpty(text)) {
            text = StringUtil.trim(text);
            processText(text);
          }
        }
      }
    });

    return processHandler;
  }


  /**
   * Lines not wrapped in braces are dropped silently; a line that fails to parse is logged in
   * truncated form and dropped.
   */
  private void processText(String text) {
    //noinspection CallToSuspiciousStringMethod
    boolean isJson = text.startsWith("{") && text.endsWith("}");
    if (isJson) {
      JSLanguageServiceAnswer answer = null;
      try {
        answer = new JSLanguageServiceAnswer(text);
      }
      catch (Exception e) {
        RARE_LOGGER.error("Cannot parse answer for protocol: " + getClass().getName() + ", text:\n " + truncateText(text), e);
      }
      if (answer == null) return;
      processAnswer(answer, text);
    }
  }

  /** Routes a parsed answer to the callback registered under its "seq". */
  protected void processAnswer(@NotNull JSLanguageServiceAnswer answer, @NotNull String text) {
    // An answer without seq is logged and skipped; remove means each callback is consumed at most
    // once.
    Integer seq = answer.getSeq();
    if (seq != null) {
      JSLanguageServiceAnswerConsumer consumer = myCallbacks.remove(seq);
      if (consumer != null) {
        JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Pass request " + seq + " to consumer");
        consumer.consume(answer);
      }
      else {
        JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " No callback for seq: " + text);
      }
    }
    else {
      JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " No sequence number, skip request: " + text);
    }
  }

  private void sendInitialState() throws Exception {
    JSLanguageServiceInitialState initialState = createState();
    // Serialized with the shared Gson and, like every request, ended with a newline.
    String state = JSLanguageServiceQueue.GSON.toJson(initialState);
    JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Send state to service: " + state);
    write(state + "\n");
  }

  protected abstract JSLanguageServiceInitialState createState();

  /**
   * The Gson with which callers read this protocol's answers; a protocol whose paths need converting for
   * its interpreter gives its own.
   */
  @NotNull
  public Gson getGson() {
    return JSLanguageServiceQueue.GSON;
  }

  @Override
  public Object sendCommand(@NotNull JSLanguageServiceCommand command,
                                   @NotNull JSLanguageServiceObject data,
                                   @Nullable JSLanguageServiceAnswerConsumer resultConsumer) throws Exception {
    // The callback is stored before the write so that even a fast answer finds it; the returned id
    // is the token cancelCommand takes.
    int commandId = getUniqueCommandId();
    if (resultConsumer != null) {
      myCallbacks.put(commandId, resultConsumer);
    }

    final String request = getWritableString(command, data, commandId);
    write(request);
    return commandId;
  }

  @NotNull
  protected String getWritableString(@NotNull JSLanguageServiceCommand command,
                                     @NotNull JSLanguageServiceObject data,
                                     int commandId) {
    // Each request carries the command, its data, the session id and the command id used to match
    // the answer.
    JSLanguageServiceRequest toSend = new JSLanguageServiceRequest(command, data, mySessionId, commandId);
    final String jsonData = JSLanguageServiceQueue.GSON.toJson(toSend);
    final String request = jsonData + "\n";
    if (JSLanguageServiceQueue.LOGGER.isTraceEnabled()) {
      String toPrint = truncateText(request);
      JSLanguageServiceQueue.LOGGER.trace(getClass().getName() + " Request: " + toPrint);
    }
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Request command: " + command.getCommand());
    }
    return request;
  }

  @NotNull
  private String truncateText(String request) {
    String toPrint = request;
    // A request over 1000 characters is cut to its first 200 plus a marker; for example 1500
    // characters print as 200, while exactly 1000 print in full.
    if (request.length() > 1000) {
      toPrint = request.substring(0, 200) + "\n ................................(truncated)";
    }
    return toPrint;
  }

  protected int getUniqueCommandId() {
    // Overridable; the default takes ids from the shared counter, so ids are unique within one
    // protocol instance.
    return mySeq.getAndIncrement();
  }

  protected final void checkReadyCommand(ProcessEvent event, Key outputType, Ref<Boolean> result, CountDownLatch latch) {
    // Output is trimmed and then checked against both system answers; with session 42, "42 ready"
    // succeeds, while "42 error boom" records " boom" with its leading space and releases the
    // latch with result still false.
    if (outputType == ProcessOutputTypes.STDOUT && !StringUtil.isEmpty(event.getText())) {
      JSLanguageServiceQueue.LOGGER.debug("Starting language service output: " + event.getText());
      // handle initialization scope
      String text = event.getText().trim();

      String readyAnswer = toSystemCommand(ANSWER_READY);
      // Only an exact match counts, so extra text after "ready" does not end the wait.
      if (readyAnswer.equals(text)) {
        //noinspection ConstantConditions
        result.set(true);
        latch.countDown();
      }
      String prefix = toSystemCommand(ANSWER_ERROR);
      // Checked after the ready test; a ready line never starts with the error prefix, so at most
      // one branch applies.
      if (text.startsWith(prefix)) {
        JSLanguageServiceQueue.LOGGER.debug("Error initialization " + text.substring(prefix.length()));
        myInitializeError = text.substring(prefix.length());
        latch.countDown();
      }
    }
    else if (outputType == ProcessOutputTypes.STDERR) {
      JSLanguageServiceQueue.LOGGER.debug("Starting language service output error: " + event.getText());
    }
  }

  /**
   * Before connect sets the process input, data is dropped without error.
   */
  protected void write(@NotNull String data) throws IOException {
    if (myProcessInput != null) {
      // Encoded as UTF-8 and flushed on each call so that the service receives each complete line
      // at once.
      myProcessInput.write(data.getBytes(CharsetToolkit.UTF8_CHARSET));
      myProcessInput.flush();
    }
  }

  /**
   * Implementations set result to true on success and count down the latch to end the wait in
   * waitingReadyNotification.
   */
  protected interface ReadyChecker {
    void check(@NotNull ProcessEvent event,
               @NotNull Key outputType,
               @NotNull Ref<Boolean> result,
               @NotNull CountDownLatch latch);
  }
}
