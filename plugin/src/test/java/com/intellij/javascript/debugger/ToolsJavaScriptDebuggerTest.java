/*
 * Tests the JavaScript debugger's support pieces against a small registered setup. The static
 * block registers a debug-aware for a made-up template file type and a URL mapper that serves one
 * in-memory file at one path on a test host. This happens once at class load, so every test sees
 * both extensions. The tests check which file types take breakpoints, which expression a hover
 * evaluates, how the file finder maps URLs and files through the mapper, and how the coverage view
 * words counts. The proxy helper stands in for platform interfaces by answering calls by method
 * name.
 */
package com.intellij.javascript.debugger;

import com.intellij.coverage.BaseCoverageAnnotator;
import com.intellij.debugger.engine.JavaDebugAware;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.javascript.debugger.coverage.WipCoverageAnnotator;
import com.intellij.javascript.debugger.nashorn.NashornJavaDebugAware;
import com.intellij.javascript.debugger.scripts.VmScriptFile;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import com.jetbrains.javascript.debugger.FileUrlMapper;
import com.jetbrains.javascript.debugger.JavaScriptDebugAware;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JavaScript debugger's pieces: which files take JavaScript breakpoints (by the file types of the registered
 * debug-awares), what is evaluated for a place in a script, how the file finder maps URLs to project files and back
 * (through the registered URL mappers, and not at all for a local page), and the coverage view's wording.
 */
class ToolsJavaScriptDebuggerTest {
  /**
   * A language and file type that exist only for these tests, so breakpoint awareness can be
   * checked for a type no other extension claims.
   */
  private static final Language TEMPLATE_LANGUAGE = new Language("DbgTemplateScript") { };
  private static final LanguageFileType TEMPLATE_TYPE = new LanguageFileType(TEMPLATE_LANGUAGE) {
    @Override
    public @NotNull String getName() {
      return "DbgTemplateScript";
    }
  };
  /**
   * The only file the mapper serves. The mapper compares by reference, so this exact instance must
   * be passed.
   */
  private static final LightVirtualFile MAIN_JS = new LightVirtualFile("main.js");
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /** A language that takes breakpoints in its template files, on the debug-aware base. */
  static final class TemplateDebugAware extends JavaScriptDebugAwareBase {
    /**
     * The template file type is handed to the base class, which getFileType then returns.
     */
    TemplateDebugAware() {
      super(TEMPLATE_TYPE);
    }

    @Override
    public @Nullable FileType getBreakpointFileType() {
      // Breakpoints go by the same file type the debug-aware was built with.
      return getFileType();
    }
  }

  /** A server that serves main.js as http://dbg.test/app/main.js. */
  static final class AppUrlMapper extends FileUrlMapper {
    @Override
    public @NotNull List<Url> getUrls(@NotNull VirtualFile file, @NotNull Project project, @Nullable String authority) {
      // A URL is produced only for this exact file instance, and only when no authority is asked
      // for or the authority is the test host. Any other case gets an empty list, not null.
      return file == MAIN_JS && (authority == null || authority.equals("dbg.test")) ? List.of(url("/app/main.js")) : List.of();
    }

    @Override
    public @Nullable VirtualFile getFile(@NotNull Url url, @NotNull Project project, @Nullable Url requestor) {
      // Reverse mapping: only the test host together with the exact path /app/main.js gives the
      // file; anything else gives null.
      return "dbg.test".equals(url.getAuthority()) && url.getPath().equals("/app/main.js") ? MAIN_JS : null;
    }
  }

  static {
    // Registered on the extension points themselves, so code that looks up extensions by point
    // finds these alongside any others.
    JavaScriptDebugAware.EP_NAME.getPoint().registerExtension(new TemplateDebugAware());
    FileUrlMapper.EP_NAME.getPoint().registerExtension(new AppUrlMapper());
  }

  private static Url url(String path) {
    return Urls.newUrl("http", "dbg.test", path);
  }

  @Test
  void breakpointsGoByTheRegisteredDebugAwaresFileTypes() {
    // The point's interface, as recorded in the plugin descriptor registry, must be
    // JavaScriptDebugAware itself.
    assertEquals(JavaScriptDebugAware.class.getName(),
                 PluginDescriptorRegistry.getInstance().getExtensionPointInterface(JavaScriptDebugAware.EP_NAME.getName()));
    assertTrue(JavaScriptDebugAware.isBreakpointAware(TEMPLATE_TYPE));
    // FileType is written as a lambda for getName, giving a type that no registered debug-aware
    // uses.
    FileType other = () -> "DbgOther";
    assertFalse(JavaScriptDebugAware.isBreakpointAware(other));
    assertFalse(JavaScriptDebugAware.isBreakpointAware(null));

    // the Java debugger keeps its actions in files any JavaScript debug-aware takes
    JavaDebugAware nashorn = ExtensionPointName.<JavaDebugAware>create("com.intellij.debugger.javaDebugAware").findExtensionOrFail(NashornJavaDebugAware.class);
    // The Java debugger keeps its actions for any file whose type some JavaScript debug-aware
    // takes, including the template type registered above.
    assertTrue(nashorn.isActionAware(proxy(PsiFile.class, Map.of("getFileType", TEMPLATE_TYPE))));
    assertFalse(nashorn.isActionAware(proxy(PsiFile.class, Map.of("getFileType", other))));
  }

  @Test
  void hoverEvaluatesTheReferenceOrTheDeclaredNameButNeverACall() throws Exception {
    TemplateDebugAware aware = new TemplateDebugAware();
    DocumentImpl document = new DocumentImpl("let count = 1; obj.field; getData().field");
    // The factory simply echoes the element's range and text, so each result shows exactly which
    // element was chosen for evaluation.
    ExpressionInfoFactory factory = (element, doc) ->
      org.jetbrains.concurrency.Promises.resolvedPromise(new ExpressionInfo(element.getTextRange(), element.getText()));

    // Kept mutable like name below; obj answers only text and range, so it has no qualifier.
    Map<String, Object> qualifier = new HashMap<>(Map.of("getText", "obj", "getTextRange", new TextRange(15, 18)));
    JSReferenceExpression obj = proxy(JSReferenceExpression.class, qualifier);
    JSReferenceExpression field = proxy(JSReferenceExpression.class,
                                        Map.of("getQualifier", obj, "getText", "obj.field", "getTextRange", new TextRange(15, 24)));
    PsiElement fieldName = proxy(PsiElement.class, Map.of("getParent", field));
    // The hovered leaf's parent is the reference obj.field. Its whole range, 15 to 24, is
    // evaluated rather than the leaf alone.
    ExpressionInfo info = aware.getEvaluationInfo(fieldName, document, factory).blockingGet(1, TimeUnit.SECONDS);
    assertEquals("obj.field", info.getExpressionText());
    assertEquals(new TextRange(15, 24), info.getTextRange());

    // the declared name of a variable is evaluated as itself
    Map<String, Object> name = new HashMap<>(Map.of("getText", "count", "getTextRange", new TextRange(4, 9)));
    PsiElement countName = proxy(PsiElement.class, name);
    // Leaf and parent point at each other, so the leaf is created first and its getParent answer
    // is put into the map afterwards.
    name.put("getParent", proxy(JSVariable.class, Map.of("getNameIdentifier", countName)));
    assertEquals("count", aware.getEvaluationInfo(countName, document, factory).blockingGet(1, TimeUnit.SECONDS).getExpressionText());

    // reading getData().field would run getData(): nothing is evaluated
    JSReferenceExpression viaCall = proxy(JSReferenceExpression.class, Map.of("getQualifier", proxy(JSCallExpression.class, Map.of())));
    PsiElement viaCallName = proxy(PsiElement.class, Map.of("getParent", viaCall));
    assertThrows(ExecutionException.class, () -> aware.getEvaluationInfo(viaCallName, document, factory).blockingGet(1, TimeUnit.SECONDS));
    // nor outside any expression
    assertThrows(ExecutionException.class,
                 () -> aware.getEvaluationInfo(proxy(PsiElement.class, Map.of()), document, factory).blockingGet(1, TimeUnit.SECONDS));
  }

  @Test
  void fileFinderMapsServedUrlsThroughTheMappersAndMissesOthers() {
    // The page is served from the test host, so URLs are resolved through the registered mappers.
    DebuggableFileFinderImpl finder = new DebuggableFileFinderImpl(PROJECT, url("/app/index.html"));
    assertSame(MAIN_JS, finder.findFile(url("/app/main.js"), PROJECT));
    // findNavigatable wraps the found file in an OpenFileDescriptor.
    assertSame(MAIN_JS, ((OpenFileDescriptor)finder.findNavigatable(url("/app/main.js"), PROJECT)).getFile());
    assertEquals(List.of(url("/app/main.js")), finder.getRemoteUrls(MAIN_JS));
    assertTrue(finder.isDebuggable(MAIN_JS, PROJECT));

    // misses: a path no mapper knows, another host, a local file the file system does not have
    assertNull(finder.findFile(url("/app/other.js"), PROJECT));
    // Same path on another host: the mapper matches on the authority, so nothing is found.
    assertNull(finder.findFile(Urls.newUrl("http", "elsewhere.test", "/app/main.js"), PROJECT));
    assertNull(finder.findNavigatable(url("/app/other.js"), PROJECT));
    // A file URL is looked up on the local file system, which has no such path.
    assertNull(finder.findFile(Urls.newLocalFileUrl("/no/such/dir/a.js"), PROJECT));

    // a file nothing serves is not debuggable from the page, and is known by its own URL
    LightVirtualFile other = new LightVirtualFile("other.js");
    assertFalse(finder.isDebuggable(other, PROJECT));
    // With no mapper URL, the file falls back to the URL built from the virtual file itself.
    assertEquals(List.of(Urls.newFromVirtualFile(other)), finder.getRemoteUrls(other));
    // a script the program loaded without a project file keeps the script's URL
    Url scriptUrl = url("/gen/bundle.js");
    // Script is written as a lambda returning its URL. The wrapping file has no project
    // counterpart, so its remote URL is the script's own.
    Script script = () -> scriptUrl;
    assertEquals(List.of(scriptUrl), finder.getRemoteUrls(new VmScriptFile(script)));
  }

  @Test
  void localPageAsksNoMapper() {
    // A local file page makes the finder skip the mappers: served URLs are not found, every file
    // counts as debuggable, and remote URLs are the files' own.
    DebuggableFileFinderImpl finder = new DebuggableFileFinderImpl(PROJECT, Urls.newLocalFileUrl("/work/app/index.html"));
    assertNull(finder.findFile(url("/app/main.js"), PROJECT));
    assertTrue(finder.isDebuggable(new LightVirtualFile("any.js"), PROJECT));
    assertEquals(List.of(Urls.newFromVirtualFile(MAIN_JS)), finder.getRemoteUrls(MAIN_JS));
    // With no page URL at all, the finder reports itself as the default finder.
    assertEquals("DefaultFileFinder", new DebuggableFileFinderImpl(PROJECT, null).toString());
  }

  @Test
  void coverageViewWordsLinesAndFiles() {
    WipCoverageAnnotator annotator = WipCoverageAnnotator.Companion.getInstance(PROJECT);
    BaseCoverageAnnotator.FileCoverageInfo lines = new BaseCoverageAnnotator.FileCoverageInfo();
    // A new info object has zero total lines, which gives no text at all.
    assertNull(annotator.getLinesCoverageInformationString(lines));
    lines.totalLineCount = 3;
    assertEquals("no lines covered", annotator.getLinesCoverageInformationString(lines));
    lines.coveredLineCount = 2;
    // 2 of 3 lines is 66.7%, shown as 66, so the percentage is cut down rather than rounded to the
    // nearest whole number.
    assertEquals("66% lines covered", annotator.getLinesCoverageInformationString(lines));

    BaseCoverageAnnotator.DirCoverageInfo files = new BaseCoverageAnnotator.DirCoverageInfo();
    // Zero files gives null; one file is worded in the singular, more files in the plural.
    assertNull(annotator.getFilesCoverageInformationString(files));
    files.totalFilesCount = 1;
    assertEquals("1 file", annotator.getFilesCoverageInformationString(files));
    files.totalFilesCount = 4;
    assertEquals("4 files", annotator.getFilesCoverageInformationString(files));
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    InvocationHandler handler = (p, m, a) -> {
      // Named answers win over the fallbacks below, so a map may also supply equals, hashCode or
      // toString.
      if (answers.containsKey(m.getName())) return answers.get(m.getName());
      return switch (m.getName()) {
        // equals and hashCode go by identity, so proxies behave as distinct keys and values in
        // collections.
        case "equals" -> p == a[0];
        case "hashCode" -> System.identityHashCode(p);
        case "toString" -> type.getSimpleName();
        // Default interface methods run their own body on the proxy, so results they derive come
        // from the answered methods. Any other unanswered method returns null.
        default -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
      };
    };
    return (T)Proxy.newProxyInstance(ToolsJavaScriptDebuggerTest.class.getClassLoader(), new Class[]{type}, handler);
  }
}
