/*
 * Checks how the platform's registered JavaScript test extensions and services behave on
 * hand-built PSI trees, files and console text. The trees are chained together by call, linked and
 * file, which share the answersOf map. Through that map, siblings can be attached to calls that
 * are already built, and a test can change what a call answers after making it. JUnit Jupiter
 * gives each test method a fresh instance, so every test starts with an empty map. Tests that
 * change system properties or the registered local interpreters put the old values back in finally
 * blocks.
 */
package com.intellij.javascript.testFramework;

import com.intellij.execution.Executor;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.filters.FileHyperlinkInfo;
import com.intellij.execution.filters.Filter;
import com.intellij.javascript.testing.JsTestConsoleProperties;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiFile;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.testing.vitest.coverage.VitestInstallMissingDependencyFilter;
import com.intellij.icons.AllIcons;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructure;
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider;
import com.intellij.javascript.testing.JSTestFailedLineManager;
import com.intellij.javascript.nodejs.debug.NodeConsoleInspectorMessagesFilter;
import com.intellij.javascript.nodejs.debug.NodeConsoleInspectorMessagesFilterKtKt;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import com.intellij.javascript.testFramework.interfaces.mochaTdd.MochaTddFileStructureBuilder;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructure;
import com.intellij.javascript.testFramework.qunit.QUnitFileStructureBuilder;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.onDisk;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.projectWithContentRoot;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.write;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The registered test-file indexing handler tells a file's test style (Jasmine, then QUnit, then Mocha TDD) for the
 * index, and the QUnit and Mocha TDD structures find the calls a test name points at. The tree's parser makes no PSI
 * children from JS text here, so the files' calls are test elements in the shape the parser gives.
 */
class ToolsJsTestFrameworkTest {
  /**
   * Holds the live answer map of every call made by call(). It lets linked set getNextSibling on
   * an earlier child and lets tests put getArguments or getTextRange later. Only calls from call()
   * are keys here, so every child that linked chains to a next one must be such a call.
   */
  private final Map<PsiElement, Map<String, Object>> answersOf = new HashMap<>();

  /** A call {@code qualifier.callee('name', ...)} whose callback body holds {@code body}; {@code callback} says whether it has one. */
  private JSCallExpression call(String qualifier, String callee, String name, boolean callback, PsiElement... body) {
    // Answers of the callee reference; with a null qualifier no getQualifier is set, which models
    // a bare call such as test(...).
    Map<String, Object> ref = new HashMap<>();
    ref.put("getReferenceName", callee);
    if (qualifier != null) ref.put("getQualifier", TestElements.of(JSReferenceExpression.class, Map.of("getReferenceName", qualifier)));
    // The first argument is always a quoted string literal that carries the test or suite name.
    JSLiteralExpression literal = TestElements.of(JSLiteralExpression.class, Map.of("isQuotedLiteral", true, "getStringValue", name));
    Map<String, Object> function = new HashMap<>();
    // The callback's answer map is still empty here; linked fills in its first child from body a
    // few steps below.
    JSExpression functionElement = TestElements.of(JSExpression.class, function);
    Map<String, Object> answers = new HashMap<>();
    answers.put("getMethodExpression", TestElements.of(JSReferenceExpression.class, ref));
    // With a callback the call has two arguments, the name and the function; without one, as in
    // module('math'), it has only the name.
    answers.put("getArguments", callback ? new JSExpression[]{literal, functionElement} : new JSExpression[]{literal});
    // Only a call with a callback gets a first child, so a walk that descends from the call
    // reaches the body through the function element; a call without a callback is a leaf.
    if (callback) answers.put("getFirstChild", functionElement);
    // An empty body leaves the callback with no first child, which models an empty function.
    linked(function, body);
    JSCallExpression call = TestElements.of(JSCallExpression.class, answers);
    // Registered so that later sibling links and answer overrides reach this call.
    answersOf.put(call, answers);
    return call;
  }

  /**
   * Makes the first child the parent's getFirstChild and chains each child to the next through
   * getNextSibling, leaving the last without one. For (flat, one, nested), flat is first, flat's
   * next is one and one's next is nested. With no children the parent gets no first child.
   */
  private void linked(Map<String, Object> parent, PsiElement... children) {
    if (children.length > 0) parent.put("getFirstChild", children[0]);
    // children[i - 1] must be a key of answersOf, or get returns null and put throws.
    for (int i = 1; i < children.length; i++) answersOf.get(children[i - 1]).put("getNextSibling", children[i]);
  }

  /**
   * The statements become the file's top-level children in order; the view provider is how the
   * file reaches its VirtualFile.
   */
  private JSFile file(VirtualFile virtualFile, PsiElement... statements) {
    Map<String, Object> answers = new HashMap<>();
    linked(answers, statements);
    answers.put("getViewProvider", TestElements.of(FileViewProvider.class, Map.of("getVirtualFile", virtualFile)));
    return TestElements.of(JSFile.class, answers);
  }

  /**
   * Builds a minimal local VirtualFile whose path joins the parents' names with "/". For
   * local("lib.test.js", 10, local("node_modules", 0, project)) the path is
   * /project/node_modules/lib.test.js.
   */
  private static VirtualFile local(String name, long length, VirtualFile parent) {
    return new VirtualFile() {
      @Override public @NotNull String getName() { return name; }
      @Override public @NotNull String getPath() { return (parent == null ? "" : parent.getPath()) + "/" + name; }
      @Override public VirtualFile getParent() { return parent; }
      @Override public boolean isInLocalFileSystem() { return true; }
      @Override public long getLength() { return length; }
    };
  }

  /**
   * Runs the first registered handler of type JsTestFileIndexingHandler on a fresh
   * JSFileCachedData and reads back the type it recorded; null means no type was set. orElseThrow
   * fails the test if no such handler is registered.
   */
  private static JSTestFileType indexedType(JSFile file) {
    FrameworkIndexingHandler handler = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(JsTestFileIndexingHandler.class::isInstance).findFirst().orElseThrow();
    JSFileCachedData data = new JSFileCachedData();
    handler.processFile(file, data);
    return data.getTestFileType();
  }

  @Test
  void theRegisteredHandlerTellsTheTestStyleOfLocalNonLibraryFilesOfAtMostOneMegabyte() {
    VirtualFile project = local("project", 0, null);
    // 1024 * 1024 is 1,048,576 bytes, exactly at the limit, so this file still counts; the big
    // file below is one byte longer.
    VirtualFile qunitFile = local("math.test.js", 1024 * 1024, project);
    // QUnit.module('math'); QUnit.test('adds', function () {});
    JSFile qunit = file(qunitFile, call("QUnit", "module", "math", false), call("QUnit", "test", "adds", true));
    // The QUnit qualifier on both calls makes this a QUnit file.
    assertEquals(JSTestFileType.QUNIT, indexedType(qunit));
    // a plain test() call is a Jasmine-style spec too, and Jasmine goes first
    assertEquals(JSTestFileType.JASMINE, indexedType(file(qunitFile, call(null, "module", "math", false), call(null, "test", "adds", true))));
    // suite('empty', function () {}) is Mocha TDD alone
    assertEquals(JSTestFileType.TDD, indexedType(file(qunitFile, call(null, "suite", "empty", true))));
    // A qualifier other than QUnit gives no test style at all.
    assertNull(indexedType(file(qunitFile, call("foo", "test", "adds", true))));

    // skipped: a file over 1 MB, a file under node_modules, a file off the local disk, an in-memory copy with no original
    assertNull(indexedType(file(local("big.test.js", 1024 * 1024 + 1, project), call("QUnit", "test", "adds", true))));
    // The node_modules folder sits in the file's parent chain, which marks it as a library file.
    VirtualFile library = local("lib.test.js", 10, local("node_modules", 0, project));
    assertNull(indexedType(file(library, call("QUnit", "test", "adds", true))));
    assertNull(indexedType(file(new LightVirtualFile("math.test.js"), call("QUnit", "test", "adds", true))));
    // an in-memory copy is judged by its original
    LightVirtualFile copy = new LightVirtualFile("math.test.js");
    // Once an original is set, the copy is judged as that local file of exactly one megabyte.
    copy.setOriginalFile(qunitFile);
    assertEquals(JSTestFileType.QUNIT, indexedType(file(copy, call("QUnit", "test", "adds", true))));
  }

  @Test
  void qunitTestsBelongToTheirCallbackModuleElseToTheLastFlatModule() {
    // module('flat'); test('one'); module('nested', function () { test('two'); }); test('three');
    JSCallExpression one = call(null, "test", "one", true);
    // Calls are made children first, because call() links its body when it is created.
    JSCallExpression two = call(null, "test", "two", true);
    JSCallExpression nested = call(null, "module", "nested", true, two);
    JSCallExpression three = call(null, "test", "three", true);
    // flat is made last but placed first when the file is built below.
    JSCallExpression flat = call(null, "module", "flat", false);
    // module('hooked', {}); test('four'); a hooks object is no callback
    JSCallExpression hooked = call(null, "module", "hooked", false);
    // hooked was made without a callback, so it has no first child; its second argument is
    // replaced with an object literal, which is a hooks object rather than a function.
    answersOf.get(hooked).put("getArguments", new JSExpression[]{hooked.getArguments()[0], TestElements.of(JSObjectLiteralExpression.class, Map.of())});
    JSCallExpression four = call(null, "test", "four", true);
    // Top-level order is flat, one, nested, three, hooked, four. Here three follows the callback
    // module nested, yet it is expected to belong to flat.
    QUnitFileStructure structure = QUnitFileStructureBuilder.getInstance()
      .buildTestFileStructure(file(local("a.js", 1, null), flat, one, nested, three, hooked, four));
    assertFalse(structure.isEmpty());
    assertSame(one, structure.findPsiElement("flat", "one"));
    assertSame(three, structure.findPsiElement("flat", "three"));
    assertSame(two, structure.findPsiElement("nested", "two"));
    // A null test name finds the module call itself.
    assertSame(nested, structure.findPsiElement("nested", null));
    // three is not inside nested's callback, so the nested module has no test of that name.
    assertNull(structure.findPsiElement("nested", "three"));
    assertSame(four, structure.findPsiElement("hooked", "four"));
    // An unknown module name finds nothing.
    assertNull(structure.findPsiElement("other", null));
  }

  @Test
  void mochaTddNamesPickNestedSuitesAndATestInTheLastOne() {
    // suite('outer', function () { test('a'); suite('inner', function () { test('b'); }); });
    JSCallExpression b = call(null, "test", "b", true);
    // inner's callback holds b, and outer's callback holds a and then inner.
    JSCallExpression inner = call(null, "suite", "inner", true, b);
    JSCallExpression a = call(null, "test", "a", true);
    JSCallExpression outer = call(null, "suite", "outer", true, a, inner);
    MochaTddFileStructure structure = MochaTddFileStructureBuilder.getInstance().buildTestFileStructure(file(local("a.js", 1, null), outer));
    // The suite list must name each suite from the outermost inward; the test is searched only in
    // the last one.
    assertSame(b, structure.findPsiElement(List.of("outer", "inner"), "b"));
    assertSame(inner, structure.findPsiElement(List.of("outer", "inner"), null));
    assertSame(a, structure.findPsiElement(List.of("outer"), "a"));
    // a test name names a test, not a suite, and the suites must nest in that order
    assertNull(structure.findPsiElement(List.of("outer"), "inner"));
    // inner is not a top-level suite, so a path that starts at it fails.
    assertNull(structure.findPsiElement(List.of("inner"), "b"));
    // A file with no statements gives an empty structure.
    assertTrue(MochaTddFileStructureBuilder.getInstance().buildTestFileStructure(file(local("a.js", 1, null))).isEmpty());
  }

  /** The name leaf of a call's callee, as the editor asks the run marker contributors for it. */
  private PsiElement calleeLeaf(JSCallExpression call, JSFile file) {
    // The marker is asked about a leaf whose parent is the callee reference, as the editor offers
    // it.
    PsiElement callee = call.getMethodExpression();
    return TestElements.of(PsiElement.class, Map.of("getParent", callee, "isValid", true, "getContainingFile", file));
  }

  @Test
  void theRunMarkerStandsOnJasmineCallsOfTestFilesWhereATestRunnerApplies(@TempDir Path root) throws Exception {
    // The contributor is picked out of the extension list by its class name; orElseThrow fails the
    // test if it is not registered.
    RunLineMarkerContributor marker = ExtensionPointName.<RunLineMarkerContributor>create("com.intellij.runLineMarkerContributor")
      .getExtensionList().stream().filter(c -> c.getClass().getName().equals("com.intellij.javascript.testing.JSTestRunLineMarkersProvider"))
      .findFirst().orElseThrow();
    // Only app/package.json lists jest; root has no package.json, which gives the directory with
    // no test runner.
    write(root.resolve("app/package.json"), "{\"devDependencies\": {\"jest\": \"29.0.0\"}}");
    Project project = projectWithContentRoot(root);
    // Both directories share the project, which has root as its content root.
    PsiDirectory withJest = TestElements.of(PsiDirectory.class, Map.of("getVirtualFile", onDisk(root.resolve("app")), "getProject", project));
    PsiDirectory without = TestElements.of(PsiDirectory.class, Map.of("getVirtualFile", onDisk(root), "getProject", project));

    // describe('math', function () { it('adds', function () {}); });
    JSCallExpression adds = call(null, "it", "adds", true);
    // adds spans 20..40, inside math's 0..50.
    answersOf.get(adds).put("getTextRange", new TextRange(20, 40));
    JSCallExpression math = call(null, "describe", "math", true, adds);
    answersOf.get(math).put("getTextRange", new TextRange(0, 50));
    // A HashMap copy is used because Map.of is immutable and the test later changes
    // getContainingDirectory and removes getTestFileType.
    Map<String, Object> fileAnswers = new HashMap<>(Map.of("getTestFileType", JSTestFileType.JASMINE, "getContainingDirectory", withJest));
    linked(fileAnswers, math);
    JSFile file = TestElements.of(JSFile.class, fileAnswers);
    // Set after the file exists, because the file must answer with itself.
    fileAnswers.put("getContainingFile", file);

    // A spec call gets the plain Run icon.
    RunLineMarkerContributor.Info spec = marker.getInfo(calleeLeaf(adds, file));
    assertSame(AllIcons.RunConfigurations.TestState.Run, spec.icon);
    // a suite's marker runs all its tests
    assertSame(AllIcons.RunConfigurations.TestState.Run_run, marker.getInfo(calleeLeaf(math, file)).icon);
    // an element that is no test call's callee gets none
    assertNull(marker.getInfo(TestElements.of(PsiElement.class, Map.of("isValid", true, "getContainingFile", file))));

    // no marker where no test runner applies, nor in a file that holds no tests
    fileAnswers.put("getContainingDirectory", without);
    // Moving the file to the root directory, where no package.json lists jest, removes the marker.
    assertNull(marker.getInfo(calleeLeaf(adds, file)));
    fileAnswers.put("getContainingDirectory", withJest);
    // With no test file type the file counts as holding no tests.
    fileAnswers.remove("getTestFileType");
    assertNull(marker.getInfo(calleeLeaf(adds, file)));
  }

  @Test
  void theLocationUrlOfATestReadsBackAsItsNamesEvenWithDotsInThem() {
    PsiElement element = TestElements.of(PsiElement.class, Map.of());
    // Suite names hold a dot and a backslash, characters the URL must escape so they read back
    // intact.
    String url = JSTestFailedLineManager.locationUrl(new JsTestElementPath(List.of("a.b", "c\\d"), "e", element), false);
    AbstractTestProxy proxy = new AbstractTestProxy() {
      @Override public String getLocationUrl() { return url; }
    };
    // The path reads back as the suite names followed by the test name.
    assertEquals(List.of("a.b", "c\\d", "e"), JSTestLocationProvider.getTestLocationPath(proxy));
    // a suite's URL is no test URL
    String suiteUrl = JSTestFailedLineManager.locationUrl(new JsTestElementPath(List.of("a"), null, element), false);
    // Without a test name the URL uses the suite scheme.
    assertTrue(suiteUrl.startsWith("suite://"));
    assertNull(JSTestLocationProvider.getTestLocationPath(new AbstractTestProxy() {
      @Override public String getLocationUrl() { return suiteUrl; }
    }));
  }

  /** Node.js of a version to download. */
  private static NodeJsDownloadableInterpreter downloadable(String version) {
    // Reports a fixed version and validates without errors.
    return new NodeJsDownloadableInterpreter() {
      @Override public @NotNull String getReferenceName() { return "node-" + version; }
      @Override public @NotNull String getPresentableName() { return "Node.js " + version; }
      @Override public @NotNull Ref<SemVer> getCachedVersion() { return Ref.create(SemVer.parseFromText(version)); }
      // Calls back at once with the cached version, so version lookups need no waiting.
      @Override public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) { consumer.consume(getCachedVersion().get()); }
      @Override public String validate(com.intellij.openapi.project.Project project) { return null; }
      // Any call of getType throws, so the paths under test must never ask a downloadable
      // interpreter for its type.
      @Override public @NotNull NodeJsInterpreterType<? extends NodeJsInterpreter> getType() { throw new UnsupportedOperationException(); }
    };
  }

  @Test
  void nodeIsRegisteredFromItsInstallFolderAndOnlyADownloadableOneWaitsForTheInstall(@TempDir Path config) throws Exception {
    // The install folder names below use linux-x64, so the test is skipped on any other OS or
    // architecture.
    org.junit.jupiter.api.Assumptions.assumeTrue(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("amd64|x86_64"));
    NodeJsDownloadService service = NodeJsDownloadService.getInstance();
    // an interpreter already on this machine is handed back at once, unchanged
    NodeJsLocalInterpreter local = new NodeJsLocalInterpreter("/usr/bin/node");
    // Collects every interpreter the service hands on, in order.
    List<NodeJsInterpreter> handed = new ArrayList<>();
    service.ensureInstalled(null, local, handed::add);
    assertEquals(List.of(local), handed);

    // The config path and registered interpreters are saved here and restored in the finally
    // block.
    String oldConfig = System.getProperty("idea.config.path");
    NodeJsLocalInterpreterType type = NodeJsLocalInterpreterType.getInstance();
    List<NodeJsLocalInterpreter> oldInterpreters = type.getInterpreters();
    // Points the config path at the temporary directory, so install folders are looked up under
    // it.
    System.setProperty("idea.config.path", config.toString());
    try {
      // For 18.1.0 on Linux x86-64 the expected folder is <config>/node/node-v18.1.0-linux-x64.
      String installed = config + "/node/node-v18.1.0-linux-x64";
      // Creating the folder makes 18.1.0 count as already installed.
      Files.createDirectories(Path.of(installed));
      // npm's directory is lib/node_modules/npm/ inside the install folder, ending with a slash.
      assertEquals(installed + "/lib/node_modules/npm/", NodeJsDownloadService.getNpmInstallDirectory(downloadable("18.1.0")));
      // a 64-bit ARM machine gets the arm64 build
      String arch = System.getProperty("os.arch");
      System.setProperty("os.arch", "aarch64");
      try {
        // The arm64 folder is never created, yet its npm path is still expected, so the path is
        // derived from the version, OS and architecture.
        assertEquals(config + "/node/node-v18.1.0-linux-arm64/lib/node_modules/npm/", NodeJsDownloadService.getNpmInstallDirectory(downloadable("18.1.0")));
      }
      finally {
        // Restored even if the assertion fails, so the later steps see the real architecture.
        System.setProperty("os.arch", arch);
      }
      // an existing install folder is not downloaded again: its node is registered once and handed on
      handed.clear();
      NodeJsDownloadService.install(downloadable("18.1.0"), handed::add);
      NodeJsDownloadService.install(downloadable("18.1.0"), handed::add);
      // The interpreter expected for the existing folder is its bin/node.
      NodeJsLocalInterpreter node = new NodeJsLocalInterpreter(installed + "/bin/node");
      // Both installs hand on an interpreter equal to the one at bin/node.
      assertEquals(List.of(node, node), handed);
      // Two installs of the same folder leave exactly one registered interpreter for it.
      assertEquals(1, type.getInterpreters().stream().filter(node::equals).count());
      // a failed download registers nothing and hands nothing on
      int registered = type.getInterpreters().size();
      // No folder exists for 20.0.0, so this install has to download.
      NodeJsDownloadService.install(downloadable("20.0.0"), handed::add);
      // handed still holds only the two interpreters from the installs above.
      assertEquals(2, handed.size());
      assertEquals(registered, type.getInterpreters().size());
    }
    finally {
      // Puts back the interpreter list saved before the test, dropping anything it registered.
      type.setInterpreters(oldInterpreters);
      if (oldConfig == null) System.clearProperty("idea.config.path");
      else System.setProperty("idea.config.path", oldConfig);
    }
  }

  @Test
  void aMissingVitestDependencyLineGetsAnInstallLinkThatTheConsoleFilterFinds() {
    // The prefix is 39 characters long, ending with the opening quote of the dependency name.
    String missing = " MISSING DEP  Can not find dependency '";
    // One modifier is used throughout, because it keeps the partial line and the found names
    // between calls.
    VitestInstallMissingDependencyFilter.TextModifier modifier = new VitestInstallMissingDependencyFilter.TextModifier();
    // a line printed in two chunks is read whole; the link is added to the chunk that ends it
    assertEquals(missing, modifier.processText(missing, ProcessOutputType.STDOUT));
    // The link text goes before the newline, and @vitest/coverage-v8 is recorded as missing.
    assertEquals("@vitest/coverage-v8' (Install and re-run)\n", modifier.processText("@vitest/coverage-v8'\n", ProcessOutputType.STDOUT));
    // a coloured kind of error output shares the error output's line
    ProcessOutputType colouredErr = new ProcessOutputType("stderr-red", ProcessOutputType.STDERR);
    assertEquals(missing + "lodash' (Install and re-run)\n", modifier.processText(missing + "lodash'\n", colouredErr));
    // no link for a name npm does not allow, for text after the name, or for output that is no process output
    assertEquals(missing + "Bad Name'\n", modifier.processText(missing + "Bad Name'\n", ProcessOutputType.STDOUT));
    assertEquals(missing + "chai' twice\n", modifier.processText(missing + "chai' twice\n", ProcessOutputType.STDOUT));
    // A key that is no ProcessOutputType gets no link.
    assertEquals(missing + "chai'\n", modifier.processText(missing + "chai'\n", com.intellij.openapi.util.Key.create("other")));
    // Only the two names that got links are recorded; Bad Name and both chai lines so far are not.
    assertEquals(Set.of("@vitest/coverage-v8", "lodash"), modifier.getFoundMissingDependencies());
    assertSame(ProcessOutputType.STDOUT, ProcessOutputTypes.STDOUT);
    // the chunk that ends the line may begin with the closing quote
    assertEquals(missing + "chai", modifier.processText(missing + "chai", ProcessOutputType.STDOUT));
    assertEquals("' (Install and re-run)\n", modifier.processText("'\n", ProcessOutputType.STDOUT));

    VitestInstallMissingDependencyFilter filter = new VitestInstallMissingDependencyFilter(local("package.json", 10, null), new ExecutionEnvironment(null));
    String line = missing + "lodash' (Install and re-run)\n";
    // 500 is taken as the console offset where the line ends.
    Filter.Result link = filter.applyFilter(line, 500);
    // The line is 68 characters and the link text starts at index 48, so start is 500 - 68 + 48 =
    // 480 and the end is 498.
    int start = 500 - line.length() + line.indexOf("Install and re-run");
    assertEquals(start, link.highlightStartOffset);
    assertEquals(start + "Install and re-run".length(), link.highlightEndOffset);
    // a line the modifier has not rewritten gets no link
    assertNull(filter.applyFilter(missing + "lodash'\n", 500));
  }

  @Test
  void theDebuggerConsoleDropsThePortSearchMarkerAndTheInspectorLinesThatFollowIt() {
    // The marker is the filter's own skip prefix.
    String marker = NodeConsoleInspectorMessagesFilterKtKt.SKIP_PREFIX;
    String listening = "Debugger listening on ws://127.0.0.1:9229/abc\n";
    String help = "For help, see: https://nodejs.org/en/docs/inspector\n";
    NodeConsoleInspectorMessagesFilter filter = new NodeConsoleInspectorMessagesFilter();
    // the marker goes, and one listening line and one help line after it, even in a later chunk
    assertEquals("app started\n", filter.apply(marker + listening + "app started\n"));
    // The help line that follows comes in a later chunk and is still dropped whole.
    assertEquals("", filter.apply(help));
    // without a marker before them the inspector lines stay
    String plain = listening + help + "For help, ask\n";
    // The same string instance comes back when nothing is removed.
    assertSame(plain, filter.apply(plain));
    // Null input gives null.
    assertNull(filter.apply(null));
  }

  @Test
  void aFailedTestNavigatesToTheFirstStackFrameInsideItsCall() {
    Project project = projectWithContentRoot(Path.of("/work/p"));
    VirtualFile spec = local("math.spec.js", 100, null);
    VirtualFile other = local("helper.js", 100, null);
    PsiFile file = TestElements.of(PsiFile.class, Map.of("getVirtualFile", spec));
    // it('adds', ...) over 100..200 of math.spec.js; the test's location is inside it
    JSCallExpression test = TestElements.of(JSCallExpression.class, Map.of("getTextRange", new TextRange(100, 200), "getContainingFile", file));
    // The location is the call's child, so the call is found as its parent.
    PsiElement location = TestElements.of(PsiElement.class, Map.of("getParent", test));
    RunConfiguration configuration = TestElements.of(RunConfiguration.class, Map.of("getProject", project));
    Executor executor = new Executor() {
      @Override public @NotNull String getId() { return "Run"; }
    };
    JsTestConsoleProperties properties = new JsTestConsoleProperties(configuration, "Jasmine", executor);
    // With no stack trace filter added, no frame links anywhere and there is nothing to navigate
    // to.
    assertNull(properties.getErrorNavigatable(new PsiLocation<>(location), "at math.spec.js:150"));

    // a frame "at <file>:<offset>" links to that offset of helper.js or math.spec.js
    properties.addStackTraceFilter((line, entireLength) -> {
      // For "at helper.js:150", trimming, dropping the leading "at " and splitting on ':' gives
      // helper.js and 150.
      String[] frame = line.trim().substring(3).split(":");
      // Only helper.js maps to the other file; every other name maps to math.spec.js.
      OpenFileDescriptor target = new OpenFileDescriptor(project, frame[0].equals("helper.js") ? other : spec, Integer.parseInt(frame[1]));
      // The link covers the whole line; navigate does nothing, since only the descriptor is read.
      return new Filter.Result(0, line.length(), new FileHyperlinkInfo() {
        @Override public OpenFileDescriptor getDescriptor() { return target; }
        @Override public void navigate(@NotNull Project p) { }
      });
    });
    // frames in another file or outside the call are passed over; colour codes do not hide a frame
    OpenFileDescriptor found = (OpenFileDescriptor)properties.getErrorNavigatable(
      new PsiLocation<>(location), "at helper.js:150\nat math.spec.js:20\n\u001B[31mat math.spec.js:150\u001B[0m\nat math.spec.js:160");
    // helper.js is another file and offset 20 lies before 100, so the coloured frame at 150 is the
    // first one inside 100..200; the frame at 160 is never reached.
    assertSame(spec, found.getFile());
    assertEquals(150, found.getOffset());
    // Offsets -1 and 250 both fall outside 100..200, so no frame qualifies.
    assertNull(properties.getErrorNavigatable(new PsiLocation<>(location), "at math.spec.js:-1\nat math.spec.js:250"));
  }
}
