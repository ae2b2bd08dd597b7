/*
 * Each test builds its own inputs: jdom elements, LCOV files in a temporary directory, light
 * virtual files and stub sessions. The state they share is the IDE's default project, which
 * several tests use for data contexts and the JavaScript library manager. One test registers
 * NodeCommandProvider on the Run Anything extension point and does not unregister it. The
 * recording stubs keep their calls in plain lists, which the tests compare after each action,
 * while flags on RecordingSession are flipped between update checks to walk through the enabled
 * states.
 */
package com.intellij.javascript;

import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.javascript.jest.JestUtil;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.jetbrains.nodeJs.NodeJSDebugProcessKt;
import kotlin.Unit;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;
import com.intellij.ide.actions.runAnything.RunAnythingAction;
import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider;
import com.intellij.javascript.debugger.DebugAnythingTerminalBridge;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.javascript.testing.CoverageProjectDataLoader;
import com.intellij.javascript.trace.execution.actions.LoadTraceAction;
import com.intellij.javascript.trace.execution.actions.SaveTraceAction;
import com.intellij.javascript.trace.execution.common.TraceLoadedHandler;
import com.intellij.javascript.trace.execution.common.TraceSavedHandler;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.watcher.JSOutputFilesHandler;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.config.OutputFilesHandler;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JavaScript test tools: a Jest run configuration's settings stored as XML, an LCOV report read into coverage data, and
 * the trace toolbar's save and load actions on a tracing session, and a terminal command handed to Run Anything to be
 * debugged, a file watcher's JavaScript outputs kept as a library, and the debug port of a Node.js child process read
 * from its output.
 */
class ToolsJestCoverageTraceWatcherAndDebugTest {
  @Test
  void jestSettingsSurviveTheirXmlAndOnlyTheScopeDecidesWhatIsStored() {
    // A suite scope with two nested test names, outer before inner, plus config path, working
    // directory and options.
    JestRunSettings suite = JestRunSettings.builder()
      .setConfigFilePath("/p/jest.config.js").setWorkingDir("/p").setJestOptions("--ci")
      .setScopeKind(JestScopeKind.SUITE).setTestFilePath("/p/a.test.js").setTestNames(List.of("outer", "inner"))
      .build();
    Element element = new Element("configuration");
    JestUtil.writeXml(element, suite);
    // readXml rebuilds the settings from the element that writeXml filled in.
    JestRunSettings read = JestUtil.readXml(element);
    assertEquals(JestScopeKind.SUITE, read.getScopeKind());
    assertEquals(List.of("outer", "inner"), read.getTestNames());
    // Paths are compared through File, so the expected separator matches the current operating
    // system.
    assertEquals(new File("/p/a.test.js").getPath(), read.getTestFileSystemDependentPath());
    assertEquals(new File("/p/jest.config.js").getPath(), read.getConfigFileSystemDependentPath());
    assertEquals("--ci", read.getJestOptions());

    // for a whole test file the names are not stored; an unknown or missing scope is read as "all tests"
    Element fileOnly = new Element("configuration");
    // toBuilder copies the settings and only the scope changes, yet no test-names child is
    // written.
    JestUtil.writeXml(fileOnly, suite.toBuilder().setScopeKind(JestScopeKind.TEST_FILE).build());
    assertNull(fileOnly.getChild("test-names"));
    assertEquals(JestScopeKind.TEST_FILE, JestUtil.readXml(fileOnly).getScopeKind());
    // Reading back a file scope gives an empty list of names, not null.
    assertTrue(JestUtil.readXml(fileOnly).getTestNames().isEmpty());
    Element unknown = new Element("configuration");
    unknown.addContent(new Element("scope-kind").setAttribute("value", "EVERYTHING"));
    assertEquals(JestScopeKind.ALL, JestUtil.readXml(unknown).getScopeKind());
    assertEquals(JestScopeKind.ALL, JestUtil.readXml(new Element("configuration")).getScopeKind());
  }

  @Test
  void testNamesAreEscapedForJestsRegexExceptTheIgnoredCharacters() {
    // Regex metacharacters get a backslash, so "a.b(c)" becomes a\.b\(c\).
    assertEquals("a\\.b\\(c\\)", JestUtil.escapeJavaScriptRegex("a.b(c)", ""));
    // A backslash in the name is itself doubled, so a\b.c becomes a\\b\.c.
    assertEquals("a\\\\b\\.c", JestUtil.escapeJavaScriptRegex("a\\b.c", ""));
    // Characters listed in the second argument are left as they are: with "()" ignored, only the
    // question mark in "x(y)?" is escaped.
    assertEquals("x(y)\\?", JestUtil.escapeJavaScriptRegex("x(y)?", "()"));
    // isJestConfigFile accepts the bare "jest.config" but rejects "jest.config.js".
    assertTrue(JestUtil.isJestConfigFile("jest.config"));
    assertFalse(JestUtil.isJestConfigFile("jest.config.js"));
  }

  @Test
  void lcovReportGivesEachFileItsLinesByNumber(@TempDir Path dir) throws IOException {
    Path lcov = dir.resolve("lcov.info");
    Files.writeString(lcov, "TN:\nSF:src/a.js\nFN:1,f\nDA:1,1\nDA:4,0\nDA:2,5\nLF:3\nLH:2\nend_of_record\n"
                            + "SF:src/a.js\nDA:2,1\nend_of_record\n");
    ProjectData data = CoverageProjectDataLoader.readProjectData(lcov.toFile(), dir.toFile(), null);
    // Class data is keyed by the source's absolute path, resolved against the base directory and
    // written with forward slashes.
    Object[] lines = data.getClassData(dir.resolve("src/a.js").toFile().getAbsolutePath().replace('\\', '/')).getLines();
    assertEquals(5, lines.length);
    assertNull(lines[0]);
    assertNull(lines[3]);
    assertEquals(1, ((LineData)lines[1]).getHits());
    assertEquals(6, ((LineData)lines[2]).getHits());
    // A line listed with 0 hits still gets a LineData, unlike a line that is not listed at all.
    assertEquals(0, ((LineData)lines[4]).getHits());
    assertEquals(4, ((LineData)lines[4]).getLineNumber());
  }

  @Test
  void aFileUnderALinkedBasePathIsAlsoFoundUnderThatPath(@TempDir Path dir) throws IOException {
    Path real = Files.createDirectories(dir.resolve("data/p"));
    // The base path passed to the loader is the link, while the report names the file by its real
    // path.
    Path link = Files.createSymbolicLink(dir.resolve("home-p"), real);
    Path lcov = dir.resolve("lcov.info");
    String realFile = real.toRealPath().resolve("src/a.js").toString();
    Files.writeString(lcov, "SF:" + realFile + "\nDA:1,2\nend_of_record\n");
    ProjectData data = CoverageProjectDataLoader.readProjectData(lcov.toFile(), link.toFile(), null);
    Object[] underReal = data.getClassData(realFile).getLines();
    Object[] underLink = data.getClassData(link.resolve("src/a.js").toFile().getAbsolutePath()).getLines();
    // assertSame shows that both the real path and the link path lead to one and the same lines
    // array.
    assertSame(underReal, underLink);
    assertEquals(2, ((LineData)underLink[1]).getHits());

    // a sibling directory that only shares the prefix is not taken for the base path
    Path sibling = Files.createDirectories(dir.resolve("data/p2"));
    String siblingFile = sibling.toRealPath().resolve("b.js").toString();
    Files.writeString(lcov, "SF:" + siblingFile + "\nDA:1,1\nend_of_record\n");
    ProjectData other = CoverageProjectDataLoader.readProjectData(lcov.toFile(), link.toFile(), null);
    assertNotNull(other.getClassData(siblingFile));
    assertNull(other.getClassData(link.resolve("2/b.js").toFile().getAbsolutePath()));
  }

  /** A tracing session that records what the actions ask of it; saving answers at once. */
  private static final class RecordingSession implements TraceSession {
    /**
     * The test flips running and loaded between checks to drive the actions' update results.
     */
    boolean running = true;
    boolean loaded;
    final List<String> calls = new ArrayList<>();

    @Override public ProcessHandler getProcessHandler() { return null; }
    /**
     * saveTrace calls back at once with a fixed path, so the save action's wait ends without
     * delay.
     */
    @Override public void saveTrace(TraceSavedHandler onTraceSaved) { calls.add("save"); onTraceSaved.traceSaved("/tmp/app.trace"); }
    /**
     * Each load records the path it was given, so the calls list shows whether a trace was ever
     * loaded.
     */
    @Override public void loadTrace(String trace, TraceLoadedHandler onTraceLoaded) { calls.add("load " + trace); }
    @Override public boolean isLoaded() { return loaded; }
    @Override public void onTraceLoaded(TraceLoadedHandler onTraceLoaded) { }
    @Override public void onSessionStopped(Runnable onSessionStopped) { }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isNodeJsSession() { return true; }
  }

  private static boolean enabledAfterUpdate(com.intellij.openapi.actionSystem.AnAction action) {
    // The event carries an empty data map, so update can only rely on the session the action was
    // built with.
    AnActionEvent event = new AnActionEvent(new HashMap<>());
    action.update(event);
    return event.getPresentation().isEnabled();
  }

  @Test
  void traceIsSavedOnlyFromARunningSessionThatWasNotLoadedAndLoadedOnlyIntoARunningOne() {
    RecordingSession session = new RecordingSession();
    // A running session that is not loaded enables both actions.
    assertTrue(enabledAfterUpdate(new SaveTraceAction(session)));
    assertTrue(enabledAfterUpdate(new LoadTraceAction(session, () -> { })));
    // saving waits until the session says where it saved the trace
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new SaveTraceAction(session).actionPerformed(new AnActionEvent(new HashMap<>())));
    assertEquals(List.of("save"), session.calls);

    // A loaded session disables save but still allows load; a stopped one disables both.
    session.loaded = true;
    assertFalse(enabledAfterUpdate(new SaveTraceAction(session)));
    assertTrue(enabledAfterUpdate(new LoadTraceAction(session, () -> { })));
    session.loaded = false;
    session.running = false;
    assertFalse(enabledAfterUpdate(new SaveTraceAction(session)));
    assertFalse(enabledAfterUpdate(new LoadTraceAction(session, () -> { })));

    // a file chooser closed without a choice loads nothing
    boolean[] loadedCallback = {false};
    new LoadTraceAction(session, () -> loadedCallback[0] = true).actionPerformed(new AnActionEvent(new HashMap<>()));
    // The calls list still holds only the earlier save, so loadTrace was never reached.
    assertEquals(List.of("save"), session.calls);
    assertFalse(loadedCallback[0]);
  }

  /** A Run Anything provider of "node ..." commands that records what it is asked to run. */
  public static final class NodeCommandProvider implements RunAnythingProvider<String> {
    final List<String> executed = new ArrayList<>();
    DataContext lastContext;

    @Override
    public String findMatchingValue(DataContext dataContext, String pattern) {
      // The provider claims any pattern that starts with "node " and returns it unchanged as the
      // value to run; any other pattern gets null.
      return pattern.startsWith("node ") ? pattern : null;
    }

    @Override
    public void execute(DataContext dataContext, String value) {
      // The data context is kept so the test can check which executor, project and file the bridge
      // supplied.
      lastContext = dataContext;
      executed.add(value);
    }
  }

  @Test
  void aTerminalCommandThatRunAnythingKnowsIsStartedUnderTheDebugger() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The bridge subclass overrides nothing and is typed by the provider class it will look for.
    DebugAnythingTerminalBridge<String> bridge = new DebugAnythingTerminalBridge<String>(NodeCommandProvider.class) { };
    // no such provider registered yet: the terminal keeps the command
    assertFalse(bridge.matches(project, "/work", true, "node app.js"));
    assertFalse(bridge.execute(project, "/work", true, "node app.js"));

    NodeCommandProvider provider = new NodeCommandProvider();
    // The provider is registered without being unregistered here, so it stays registered once this
    // test ends.
    RunAnythingProvider.EP_NAME.getPoint().registerExtension(provider);
    assertTrue(bridge.matches(project, "/work", true, "node app.js"));
    assertFalse(bridge.matches(project, "/work", true, "ls -la"));
    // A command that no provider matches is refused, and nothing reaches the provider.
    assertFalse(bridge.execute(project, "/work", false, "ls -la"));
    assertTrue(provider.executed.isEmpty());

    assertTrue(bridge.execute(project, "/work", false, "node app.js"));
    assertEquals(List.of("node app.js"), provider.executed);
    // The bridge passes the debug executor to the provider under Run Anything's executor key.
    assertSame(DefaultDebugExecutor.getDebugExecutorInstance(), provider.lastContext.getData(RunAnythingAction.EXECUTOR_KEY));
    assertSame(project, provider.lastContext.getData(CommonDataKeys.PROJECT));
    // a remote session's directory is not looked up as a local file
    assertNull(provider.lastContext.getData(CommonDataKeys.VIRTUAL_FILE));
  }

  @Test
  void aWatchersJavaScriptOutputsAreKeptInTheGeneratedFilesLibrary() {
    OutputFilesHandler handler = null;
    // The loop does not stop at a match, so if several JSOutputFilesHandler instances are
    // registered, the last one is kept.
    for (OutputFilesHandler registered : OutputFilesHandler.EP_NAME.getExtensions()) {
      if (registered instanceof JSOutputFilesHandler) handler = registered;
    }
    assertNotNull(handler);
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSLibraryManager libraries = JSLibraryManager.getInstance(project);
    VirtualFile source = new LightVirtualFile("app.ts");
    // Only app.js is created with the JavaScript file type given explicitly.
    VirtualFile appJs = new LightVirtualFile("app.js", JavaScriptFileType.INSTANCE, "");
    VirtualFile map = new LightVirtualFile("app.js.map");
    TaskOptions options = new TaskOptions();

    // without a project, or with no JavaScript among the outputs, no library is made
    handler.handleRefresh(SimpleDataContext.getSimpleContext(Map.of(), null), source, options, List.of(appJs));
    handler.handleRefresh(SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), project), null), source, options, List.of(map));
    // The library is looked up by the exact name "Generated files".
    assertNull(libraries.getLibraryByName("Generated files"));

    DataContext context = SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), project), null);
    handler.handleRefresh(context, source, options, List.of(appJs, map));
    // The map file is filtered out, and only the JavaScript output joins the library.
    assertEquals(Set.of(appJs), libraries.getLibraryByName("Generated files").getSourceFiles());
    VirtualFile libJs = new LightVirtualFile("lib.js", JavaScriptFileType.INSTANCE, "");
    handler.handleRefresh(context, source, options, List.of(libJs, appJs));
    // A later refresh adds lib.js to the existing library and keeps app.js only once, so sources
    // collect across refreshes as a set.
    assertEquals(Set.of(appJs, libJs), libraries.getLibraryByName("Generated files").getSourceFiles());
  }

  @Test
  void aChildProcessAnnouncingAnotherDebugPortIsConnectedOnTheMainHost() {
    // A bare handler whose input stream is null; only its text notifications are used.
    ProcessHandler process = new ProcessHandler() {
      @Override
      public OutputStream getProcessInput() {
        return null;
      }
    };
    RemoteVmConnection<Vm> main = new RemoteVmConnection<>() {
      @Override
      public Promise<Vm> open(InetSocketAddress address) {
        // open throws if it is ever called; only getAddress, the main host and port, is meant to
        // be read.
        throw new UnsupportedOperationException();
      }

      @Override
      public InetSocketAddress getAddress() {
        return new InetSocketAddress("127.0.0.1", 9229);
      }
    };
    List<InetSocketAddress> children = new ArrayList<>();
    // onChildAvailable watches the process output and passes the callback an address for each
    // debug port it picks up; the callback is a Kotlin function, so it returns Unit.INSTANCE.
    NodeJSDebugProcessKt.onChildAvailable(process, main, address -> {
      children.add(address);
      return Unit.INSTANCE;
    });
    // Both announcement forms are recognized on stderr: a ws URL on port 9230 and the plain "port
    // 5859." text.
    process.notifyTextAvailable("Debugger listening on ws://127.0.0.1:9230/6b3c-41aa\n", ProcessOutputTypes.STDERR);
    process.notifyTextAvailable("Debugger listening on port 5859.\n", ProcessOutputTypes.STDERR);
    // the main process's own port, output on stdout and a line without a port start nothing
    process.notifyTextAvailable("Debugger listening on ws://127.0.0.1:9229/abc\n", ProcessOutputTypes.STDERR);
    process.notifyTextAvailable("Debugger listening on port 7000\n", ProcessOutputTypes.STDOUT);
    process.notifyTextAvailable("Debugger listening on port soon\n", ProcessOutputTypes.STDERR);
    // Only 9230 and 5859 come through, in output order; 9229 equals the main connection's own port
    // and is ignored.
    assertEquals(List.of(9230, 5859), children.stream().map(InetSocketAddress::getPort).toList());
    // The child address uses the main connection's host, 127.0.0.1.
    assertEquals("127.0.0.1", children.get(0).getAddress().getHostAddress());
  }
}
