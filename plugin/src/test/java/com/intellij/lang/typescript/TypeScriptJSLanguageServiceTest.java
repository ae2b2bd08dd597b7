/*
 * Tests the JavaScript language-service queue and protocol against a service process faked in
 * memory, along with the helpers for positions, editors and waiting. TestProtocol replaces the
 * real process handler with ServiceProcess, which collects each line the protocol writes and
 * pushes answers onto its own output as if the service printed them. startQueue writes an empty
 * entry-point script into the temporary folder, builds the queue with SendAll as its cache data,
 * and polls until the queue leaves STARTING. Each test disposes its queue afterwards.
 * Initial-state answers reach initAnswers through the consumer given to the protocol, and
 * ServiceProcess.received keeps the lines sent, in order.
 */
package com.intellij.lang.typescript;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheData;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.ide.JSLanguageServiceEditorListenerBase;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.coroutines.EmptyCoroutineContext;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The language-service stack under the TypeScript service: the Node protocol's handshake, a command written as a
 * JSON request line, and the reply routed back by its sequence number to the queue's processor (the test plays the
 * service process: it reads what the protocol writes to the process and answers on the process's output); service
 * positions mapped to document ranges; editors opened and closed reaching their service; waiting for an answer.
 */
class TypeScriptJSLanguageServiceTest {
  /**
   * Stub project passed to the protocol and the queue; getService answers null for every class, so
   * the code under test runs with no project services.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return null;
    }
  };

  /**
   * A fresh folder for each test, used as the protocol's entry-point folder, where startQueue
   * writes js-language-service.js.
   */
  @TempDir
  Path dir;

  /**
   * Filled with each initialization answer by the consumer handed to the protocol's constructor;
   * the first test reads element 0 for the reported version.
   */
  private final List<JsonObject> initAnswers = new ArrayList<>();

  /** Arguments of the command sent. */
  static final class FileLocation implements JSLanguageServiceObject {
    /**
     * Serialized by field name into the request's arguments, where the first test finds both file
     * and line.
     */
    public String file;
    public int line;

    FileLocation(String file, int line) {
      this.file = file;
      this.line = line;
    }
  }

  /**
   * A request named quickinfo that expects a response and can be cancelled; the first test finds
   * its command name and its type "request" in the JSON line the queue writes.
   */
  static final class QuickInfoCommand implements JSLanguageServiceCommand {
    @Override
    public @NotNull String getCommand() {
      return "quickinfo";
    }

    @Override
    public @NotNull String getType() {
      return TYPE_REQUEST;
    }

    @Override
    public @Nullable String getPresentableText(@NotNull Project project) {
      return null;
    }

    @Override
    public boolean isResponseExpected() {
      return true;
    }

    @Override
    public boolean isCancellable() {
      return true;
    }

    @Override
    public long getTimeout() {
      return 1000;
    }
  }

  /** The service process as the protocol sees it: each line written to it gets the answer the test gives. */
  final class ServiceProcess extends OSProcessHandler {
    /**
     * Every complete line the protocol wrote, in arrival order: element 0 is the initial state and
     * element 1 is the first command.
     */
    final List<String> received = new ArrayList<>();
    private final String mySessionId;
    private final String myInitAnswer;
    private final ByteArrayOutputStream myLine = new ByteArrayOutputStream();

    /**
     * Takes the session id from the command line's second parameter, which must start with "-id=";
     * for "-id=abc" the id is "abc", which is then echoed in the ready line.
     */
    ServiceProcess(GeneralCommandLine line, String initAnswer) throws ExecutionException {
      super(line);
      String idParam = line.getParametersList().getList().get(1);
      mySessionId = idParam.substring("-id=".length());
      myInitAnswer = initAnswer;
    }

    @Override
    public void startNotify() {
      // Stands in for starting the process: it prints "<id> ready" on standard output at once, the
      // handshake line that lets the queue reach STARTED.
      notifyTextAvailable(mySessionId + " ready\n", ProcessOutputTypes.STDOUT);
    }

    @Override
    public @Nullable OutputStream getProcessInput() {
      // Each call returns a new stream, but all of them share myLine, so the bytes of a line split
      // across calls still join up.
      return new OutputStream() {
        @Override
        public void write(int b) {
          // Bytes pile up until a newline, and only the whole line is decoded, so multi-byte UTF-8
          // characters stay intact.
          if (b != '\n') {
            myLine.write(b);
            return;
          }
          String text = myLine.toString(StandardCharsets.UTF_8);
          myLine.reset();
          received.add(text);
          // Each line must be a JSON object. A line without "seq" is taken as the initial state
          // and answered with the configured initialization reply; any other line is a command.
          JsonObject json = JsonParser.parseString(text).getAsJsonObject();
          if (!json.has("seq")) {
            notifyTextAvailable(myInitAnswer + "\n", ProcessOutputTypes.STDOUT);
          }
          else {
            int seq = json.get("seq").getAsInt();
            // A command must carry arguments.file, which is echoed back in the reply; SendAll's
            // FileLocation supplies it.
            String file = json.getAsJsonObject("arguments").get("file").getAsString();
            // A reply numbered 99 goes out first, then the true reply that echoes the request's
            // seq and file. For the first command (seq 0) the processor must get the second reply,
            // which shows that replies are matched by number.
            notifyTextAvailable("{\"seq\":99,\"type\":\"response\",\"body\":{\"displayString\":\"other\"}}\n", ProcessOutputTypes.STDOUT);
            notifyTextAvailable("{\"seq\":" + seq + ",\"type\":\"response\",\"body\":{\"displayString\":\"const x: number\",\"file\":\"" +
                                file + "\"}}\n", ProcessOutputTypes.STDOUT);
          }
        }
      };
    }
  }

  /**
   * The protocol under test, with its process-dependent hooks replaced: interpreter, entry-point
   * folder, process handler and initial state.
   */
  final class TestProtocol extends JSLanguageServiceNodeStdProtocolBase {
    private final String myInitAnswer;
    ServiceProcess process;

    TestProtocol(String initAnswer) {
      // The cast makes the method reference an IntelliJ Consumer of JsonObject, which adds every
      // initialization answer to initAnswers.
      super(project, (com.intellij.util.Consumer<JsonObject>)initAnswers::add);
      myInitAnswer = initAnswer;
    }

    @Override
    protected @Nullable String getNodeInterpreter() {
      // The running JVM's executable path, or "java" when the platform does not report it, so the
      // interpreter is never null.
      return ProcessHandle.current().info().command().orElse("java");
    }

    @Override
    protected File getEntryPointFolder() {
      return dir.toFile();
    }

    @Override
    protected @NotNull OSProcessHandler createProcessHandler(GeneralCommandLine line) throws ExecutionException {
      // Kept in a field so that tests can read the lines the protocol sent.
      process = new ServiceProcess(line, myInitAnswer);
      return process;
    }

    @Override
    protected JSLanguageServiceInitialState createState() {
      // pluginName is the only field set; the first test finds it in the first line sent.
      JSLanguageServiceInitialState state = new JSLanguageServiceInitialState();
      state.pluginName = "typescript";
      return state;
    }

    @Override
    public void dispose() {
    }
  }

  /** Every command is sent with the arguments given; nothing is cached. */
  static final class SendAll implements JSLanguageServiceCacheData {
    /**
     * Returned for every command as its arguments; the queue also hands it to the answer processor
     * as serviceObject, which the first test casts back to FileLocation.
     */
    private final JSLanguageServiceObject myArguments;

    SendAll(JSLanguageServiceObject arguments) {
      myArguments = arguments;
    }

    /**
     * Always a miss, so each command goes to the service.
     */
    @Override
    public <T> @Nullable T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand<T> input) {
      return null;
    }

    @Override
    public @Nullable JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
      return myArguments;
    }

    @Override
    public <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand<T> input, @Nullable JSLanguageServiceAnswer answer, @Nullable T result) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void dispose() {
    }
  }

  private JSLanguageServiceQueueImpl startQueue(TestProtocol protocol) throws IOException, InterruptedException {
    Files.writeString(dir.resolve("js-language-service.js"), "");
    JSLanguageServiceQueueImpl queue = new JSLanguageServiceQueueImpl(project, protocol, null, JSLanguageServiceQueue.DEFAULT_REPORTER,
                                                                      new SendAll(new FileLocation("/src/a.ts", 3)));
    // Polls while the queue is STARTING, at most 500 times 10 ms, about 5 s. The queue is returned
    // in whatever state it reached, so callers assert the state themselves.
    for (int i = 0; i < 500 && queue.getState() == JSLanguageServiceExecutor.State.STARTING; i++) {
      Thread.sleep(10);
    }
    return queue;
  }

  @Test
  void aCommandIsSentAsAJsonLineAndItsReplyIsFoundBySequenceNumber() throws Exception {
    TestProtocol protocol = new TestProtocol("{\"success\":true,\"version\":\"5.4\"}");
    JSLanguageServiceQueueImpl queue = startQueue(protocol);
    try {
      assertEquals(JSLanguageServiceExecutor.State.STARTED, queue.getState());
      // the process was started from the interpreter with the entry point and the session id, and the initial state answered
      assertEquals("5.4", initAnswers.get(0).get("version").getAsString());
      // Element 0 of received is the initial state, sent before any command.
      JsonObject state = JsonParser.parseString(protocol.process.received.get(0)).getAsJsonObject();
      assertEquals("typescript", state.get("pluginName").getAsString());

      // The processor joins the reply body's displayString with the file of the service object
      // SendAll supplied, giving "const x: number @ /src/a.ts" for the fake's reply.
      Future<String> result = queue.execute(new QuickInfoCommand(), (serviceObject, answer) ->
        answer.getElement().getAsJsonObject("body").get("displayString").getAsString() + " @ " + ((FileLocation)serviceObject).file);
      assertNotNull(result);
      // the reply with another sequence number is dropped; the one with the request's number reaches the processor
      assertEquals("const x: number @ /src/a.ts", result.get(5, TimeUnit.SECONDS));

      JsonObject request = JsonParser.parseString(protocol.process.received.get(1)).getAsJsonObject();
      assertEquals("quickinfo", request.get("command").getAsString());
      assertEquals("request", request.get("type").getAsString());
      // The first command on a fresh queue is numbered 0.
      assertEquals(0, request.get("seq").getAsInt());
      assertEquals("/src/a.ts", request.getAsJsonObject("arguments").get("file").getAsString());
      assertEquals(3, request.getAsJsonObject("arguments").get("line").getAsInt());
      // the shared Gson is the protocol's, so callers read its answers alike
      assertSame(JSLanguageServiceQueue.GSON, protocol.getGson());
    }
    finally {
      // The queue is disposed even when an assertion fails.
      queue.dispose();
    }
  }

  @Test
  void aFailedInitializationStopsTheServiceWithTheServicesError() throws Exception {
    TestProtocol protocol = new TestProtocol("{\"success\":false,\"error\":\"Cannot find module typescript\"}");
    JSLanguageServiceQueueImpl queue = startQueue(protocol);
    try {
      // The error text of the initialization reply becomes both the protocol's initialize error
      // and the queue's start error message.
      assertEquals("Cannot find module typescript", protocol.getInitializeError());
      assertNotEquals(JSLanguageServiceExecutor.State.STARTED, queue.getState());
      assertEquals("Cannot find module typescript", queue.getStartErrorMessage());
      // a stopped queue sends nothing
      Future<String> result = queue.execute(new QuickInfoCommand(), (serviceObject, answer) -> "answered");
      // Either no future at all or a future that yields null is accepted.
      assertTrue(result == null || result.get(5, TimeUnit.SECONDS) == null);
      assertEquals(1, protocol.process.received.size());
    }
    finally {
      queue.dispose();
    }
  }

  @Test
  void serviceLineAndColumnMapToDocumentOffsetsWithinTheLine() {
    DocumentImpl document = new DocumentImpl("let a = 1;\nconst b = a;\n", true);
    JSLanguageServiceUtil.PsiElementInfo info = JSLanguageServiceUtil.getElementInfo(null, document, 1, 6, 1, 7);
    assertNotNull(info);
    assertEquals(TextRange.create(17, 18), info.getRange());
    // No PSI file is given, so only the range is known and the element is null.
    assertNull(info.getElement());
    // a column past the line's end, or a line past the document, gives nothing
    assertNull(JSLanguageServiceUtil.getElementInfo(null, document, 0, 11, 0, 30));
    assertNull(JSLanguageServiceUtil.getElementInfo(null, document, 5, 0, 5, 1));
  }

  /** Opens and closes editors on the IDE's side: the file's language service is told of each. */
  static final class EditorListener extends JSLanguageServiceEditorListenerBase {
    EditorListener(CoroutineScope cs) {
      super(cs);
    }

    /**
     * opened and closed expose the base class's fileOpened and fileClosed so the test can call
     * them directly.
     */
    void opened(VirtualFile file, Project project) {
      fileOpened(file, project);
    }

    void closed(VirtualFile file, Project project) {
      fileClosed(file, project);
    }
  }

  /**
   * A minimal virtual file whose name is the text after the last '/': "/src/main.tssvc2.ts" gives
   * "main.tssvc2.ts", and a path with no '/' is its own name.
   */
  private static VirtualFile file(String path) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
      }

      @Override
      public @NotNull String getPath() {
        return path;
      }
    };
  }

  @Test
  void openedAndClosedEditorsOfServedFilesReachTheirServiceInOrder() throws Exception {
    // Written by the service's callbacks and read by the test thread after the latch, hence a
    // thread-safe list.
    List<String> events = new CopyOnWriteArrayList<>();
    // Counts down once for the open and once for the close of the served file; the readme must
    // never count.
    CountDownLatch done = new CountDownLatch(2);
    // A stub service that accepts and can highlight every file, and records only the opening and
    // closing of editors.
    JSLanguageService service = new JSLanguageService() {
      @Override
      public @Nullable Future<List<JSAnnotationError>> highlight(@NotNull PsiFile file) {
        return null;
      }

      @Override
      public boolean canHighlight(@NotNull PsiFile file) {
        return true;
      }

      @Override
      public boolean isAcceptable(@NotNull VirtualFile file) {
        return true;
      }

      @Override
      public boolean isServiceCreated() {
        return true;
      }

      @Override
      public void openEditor(@NotNull VirtualFile file) {
        events.add("open " + file.getName());
        done.countDown();
      }

      @Override
      public void closeLastEditor(@NotNull VirtualFile file) {
        events.add("close " + file.getName());
        done.countDown();
      }
    };
    // A provider registered for this test. It returns the stub for any file, so isCandidate alone
    // decides which files reach it: only names ending in ".tssvc2.ts".
    PluginDescriptorRegistry.getInstance().registerExtensionInstance("JavaScript.languageServiceProvider", new JSLanguageServiceProvider() {
      @Override
      public @NotNull List<? extends JSLanguageService> getAllServices() {
        return List.of();
      }

      @Override
      public @Nullable JSLanguageService getService(@NotNull VirtualFile file) {
        return service;
      }

      @Override
      public boolean isCandidate(@NotNull VirtualFile file) {
        return file.getName().endsWith(".tssvc2.ts");
      }
    });
    // Handed to the listener; cancelling it in finally ends whatever the listener launched there.
    CoroutineScope scope = CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE);
    try {
      EditorListener listener = new EditorListener(scope);
      Project project = ProjectManager.getInstance().getDefaultProject();
      listener.opened(file("/src/readme.md"), project);
      listener.opened(file("/src/main.tssvc2.ts"), project);
      listener.closed(file("/src/main.tssvc2.ts"), project);
      // Waits up to 5 s for both callbacks before the order is checked.
      assertTrue(done.await(5, TimeUnit.SECONDS));
      // the file no provider serves tells no service anything
      assertEquals(List.of("open main.tssvc2.ts", "close main.tssvc2.ts"), events);
    }
    finally {
      CoroutineScopeKt.cancel(scope, null);
    }
  }

  @Test
  void waitingForAnAnswerOnTheUiThreadIsRefusedUnlessForcedForAMoment() throws Exception {
    // off the UI thread the answer is waited for
    assertEquals("done", JSLanguageServiceUtil.awaitFuture(CompletableFuture.completedFuture("done"), 20));
    // invokeAndWait runs the checks on the UI thread and rethrows any failure there wrapped in
    // InvocationTargetException, which fails this test.
    javax.swing.SwingUtilities.invokeAndWait(TypeScriptJSLanguageServiceTest::waitOnTheUiThread);
  }

  private static void waitOnTheUiThread() {
    // on the UI thread a long wait could deadlock: it is refused and the request kept
    CompletableFuture<String> pending = new CompletableFuture<>();
    assertNull(JSLanguageServiceUtil.awaitFuture(pending, 20));
    // Even a completed future yields null on the UI thread through this overload.
    assertNull(JSLanguageServiceUtil.awaitFuture(CompletableFuture.completedFuture("done"), 20));
    // The longer overload, called with 20 and 5, also refuses and leaves the pending future
    // uncancelled.
    assertNull(JSLanguageServiceUtil.awaitFuture(pending, 20, 5, null, true, null, true));
    assertFalse(pending.isCancelled());

    // a forced wait within the 5 ms quota takes an answer that is there, and cancels one that did not come
    assertEquals("done", JSLanguageServiceUtil.awaitFuture(CompletableFuture.completedFuture("done"), 5, 5, null, true, null, true));
    // With the fifth argument false, the unanswered future is left alone; the same call with true,
    // next, cancels it.
    assertNull(JSLanguageServiceUtil.awaitFuture(pending, 5, 5, null, false, null, true));
    assertFalse(pending.isCancelled());
    assertNull(JSLanguageServiceUtil.awaitFuture(pending, 5, 5, null, true, null, true));
    assertTrue(pending.isCancelled());

    // a service that reports a failure ends the wait before it starts
    CompletableFuture<String> failing = new CompletableFuture<>();
    // The sixth argument reports a failure at once, so the future is cancelled without any wait.
    assertNull(JSLanguageServiceUtil.awaitFuture(failing, 5, 5, null, true, () -> true, true));
    assertTrue(failing.isCancelled());
  }
}
