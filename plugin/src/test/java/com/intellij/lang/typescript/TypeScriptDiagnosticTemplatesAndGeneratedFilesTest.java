/*
 * Exercises helpers that the TypeScript support registers: the English diagnostic template
 * provider, the listener that reacts to created and deleted compiler output, defaults derived from
 * a tsconfig, and the language filter of the completion ranking model. The template tests place
 * the same small messages JSON either in the system directory, where the provider looks for a
 * version's file, or hand it straight to the parser. The listener tests build a small in-memory
 * tree from TestFile, turn names into create and delete events, and look the listener up among the
 * registered async file listeners.
 */
package com.intellij.lang.typescript;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesEnProvider;
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesMemoryCache;
import com.intellij.openapi.application.PathManager;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.typescript.completion.ml.TypeScriptMLCompletionRankingProvider;
import com.intellij.lang.typescript.settings.exclude.TypeScriptGeneratedFilesListener;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import kotlin.Pair;
import kotlin.sequences.SequencesKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The TypeScript language service's helpers as the host joins them. */
class TypeScriptDiagnosticTemplatesAndGeneratedFilesTest {
  /** English diagnostic messages as the compiler publishes them: the message is the key, its code inside. */
  private static final String MESSAGES = """
    {
      "Cannot find name '{0}'.": {"category": "Error", "code": 2304},
      "Property '{0}' does not exist on type '{1}'.": {"category": "Error", "code": 2339},
      "A note without a code.": {"category": "Message"},
      "Not an object": "text"
    }""";

  @Test
  void theTemplatesOfAVersionAreReadFromItsMessagesFileByErrorCode() throws IOException {
    // A version whose messages file is already in the system directory is read from there, without a download.
    String version = "0.0.0-tsserver-test-" + System.nanoTime();
    // Adding nanoTime makes the version differ from any seen before. The file is named
    // diagnosticMessages-en-<version>.json under typescript-diag-message-parser in the system
    // path.
    Path file = Paths.get(PathManager.getSystemPath(), "typescript-diag-message-parser", "diagnosticMessages-en-" + version + ".json");
    Files.createDirectories(file.getParent());
    Files.writeString(file, MESSAGES);
    try {
      // The provider is a project service, taken here from the default project.
      DiagnosticTemplatesEnProvider provider = ProjectManager.getInstance().getDefaultProject().getService(DiagnosticTemplatesEnProvider.class);
      // Each code returns the list of message keys whose code field matches, here one for 2304 and
      // one for 2339.
      assertEquals(List.of("Cannot find name '{0}'."), provider.getTemplates(version, new DiagnosticTemplatesMemoryCache.GetCriteria(2304)));
      assertEquals(List.of("Property '{0}' does not exist on type '{1}'."), provider.getTemplates(version, new DiagnosticTemplatesMemoryCache.GetCriteria(2339)));
      // a code the file does not hold has no template
      assertEquals(List.of(), provider.getTemplates(version, new DiagnosticTemplatesMemoryCache.GetCriteria(1005)));
    }
    finally {
      // Runs even when an assertion fails, so the file does not stay behind in the shared system
      // directory.
      Files.deleteIfExists(file);
    }
  }

  @Test
  void messagesWithoutANumericCodeAreLeftOut(@TempDir Path dir) throws IOException {
    Path file = dir.resolve("diagnosticMessages.json");
    Files.writeString(file, MESSAGES);
    // The parser reads the file directly and yields code and message pairs in file order. The note
    // has no code and "Not an object" has a string instead of an object, so both are dropped.
    List<Pair<Integer, String>> pairs = SequencesKt.toList(DiagnosticTemplatesEnProvider.Companion.getCodeToTemplate(file));
    assertEquals(List.of(new Pair<>(2304, "Cannot find name '{0}'."), new Pair<>(2339, "Property '{0}' does not exist on type '{1}'.")), pairs);
  }

  /** A file of the test: a directory holds the files made in it. */
  private static final class TestFile extends VirtualFile {
    private final String myName;
    private final TestFile myParent;
    private final List<VirtualFile> myChildren = new ArrayList<>();

    /**
     * A file with a parent adds itself to the parent's children, which is the list getChildren
     * returns.
     */
    private TestFile(String name, TestFile parent) {
      myName = name;
      myParent = parent;
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getPath() {
      // Paths join the parent path and the name with /, so a child of the root /src gets
      // /src/app.ts.
      return myParent == null ? myName : myParent.getPath() + "/" + myName;
    }

    @Override
    public VirtualFile getParent() {
      return myParent;
    }

    @Override
    public VirtualFile[] getChildren() {
      // Returns a new array on each call, so callers cannot change the children list through it.
      return myChildren.toArray(VirtualFile[]::new);
    }
  }

  /**
   * Builds the root /src holding one child per name.
   */
  private static TestFile directoryWith(String... names) {
    TestFile directory = new TestFile("/src", null);
    for (String name : names) new TestFile(name, directory);
    return directory;
  }

  /**
   * A create event for the given name in the given directory. getFile looks the name up among the
   * directory's children, so for a name not yet in the tree it finds nothing.
   */
  private static VFileEvent created(String name, VirtualFile directory) {
    return new VFileCreateEvent() {
      @Override
      public String getChildName() {
        return name;
      }

      @Override
      public VirtualFile getParent() {
        return directory;
      }

      @Override
      public VirtualFile getFile() {
        return directory.findChild(name);
      }
    };
  }

  /**
   * A delete event carrying a file that exists in the tree.
   */
  private static VFileEvent deleted(VirtualFile file) {
    return new VFileDeleteEvent() {
      @Override
      public VirtualFile getFile() {
        return file;
      }
    };
  }

  @Test
  void theGeneratedFilesListenerActsOnlyOnChangesOfTypeScriptSourcesAndTheirOutput() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The listener is found by its type among the registered async file listeners.
    AsyncFileListener listener = registry.getExtensions("com.intellij.vfs.asyncListener").stream().map(registry::getInstance)
      .filter(TypeScriptGeneratedFilesListener.class::isInstance).map(AsyncFileListener.class::cast).findFirst().orElseThrow();

    // app.ts already has its output beside it, util.ts has none, and notes.md is no TypeScript
    // source.
    TestFile src = directoryWith("app.ts", "app.js", "app.js.map", "util.ts", "notes.md");
    // a source whose compiled output sits beside it, and output created beside its source
    assertNotNull(listener.prepareChange(List.of(created("app.ts", src))));
    // util.js is not in the tree, so this event has no file of its own.
    assertNotNull(listener.prepareChange(List.of(created("util.js", src))));
    // a source without output, and a file that is no output of a source, leave the exclusions alone
    assertNull(listener.prepareChange(List.of(created("util.ts", src))));
    assertNull(listener.prepareChange(List.of(created("notes.md", src))));
    // other.js has no other.ts beside it.
    assertNull(listener.prepareChange(List.of(created("other.js", src))));
    // a deleted source gives its output back, whether or not that output exists
    assertNotNull(listener.prepareChange(List.of(deleted(src.findChild("util.ts")))));
    // notes.md is no source, so deleting it gives nothing.
    assertNull(listener.prepareChange(List.of(deleted(src.findChild("notes.md")))));
  }

  @Test
  void outputIsExcludedOnlyBesideANonDeclarationSourceOfTheSameName() {
    TestFile src = directoryWith("app.ts", "view.tsx", "types.d.ts");
    // The outputs of app.ts are app.js, app.d.ts and app.js.map; the output of view.tsx is
    // view.jsx.
    assertTrue(TypeScriptGeneratedFilesListener.shouldExcludeFile("app.js", src));
    assertTrue(TypeScriptGeneratedFilesListener.shouldExcludeFile("app.d.ts", src));
    assertTrue(TypeScriptGeneratedFilesListener.shouldExcludeFile("app.js.map", src));
    assertTrue(TypeScriptGeneratedFilesListener.shouldExcludeFile("view.jsx", src));
    // a declaration file is no source of output
    assertFalse(TypeScriptGeneratedFilesListener.shouldExcludeFile("types.js", src));
    assertFalse(TypeScriptGeneratedFilesListener.shouldExcludeFile("main.js", src));
    // A source is not its own output, and with no directory nothing is excluded.
    assertFalse(TypeScriptGeneratedFilesListener.shouldExcludeFile("app.ts", src));
    assertFalse(TypeScriptGeneratedFilesListener.shouldExcludeFile("app.js", null));
  }

  @Test
  void tsconfigOptionsLeftOutFollowFromTheOnesGiven() {
    // without "module" and "moduleResolution": CommonJS and Node resolution for an ES5 target, ES2015 and Classic above it
    TypeScriptConfig es5 = TestElements.of(TypeScriptConfig.class, Map.of("getLanguageTarget", TypeScriptConfig.LanguageTarget.ES5));
    assertEquals(TypeScriptConfig.ModuleTarget.COMMON_JS, es5.getModule());
    assertEquals(TypeScriptConfig.ModuleResolution.NODE, es5.getResolution());
    TypeScriptConfig es6 = TestElements.of(TypeScriptConfig.class, Map.of("getLanguageTarget", TypeScriptConfig.LanguageTarget.ES6));
    assertEquals(TypeScriptConfig.ModuleTarget.ES2015, es6.getModule());
    assertEquals(TypeScriptConfig.ModuleResolution.CLASSIC, es6.getResolution());

    // "lib" names are stored lower-cased, the two old ES names under their yearly ones
    assertEquals("es2015", TypeScriptConfigUtil.toLibraryName("ES6"));
    assertEquals("es2016", TypeScriptConfigUtil.toLibraryName("es7"));
    // A dotted lib name keeps its dot.
    assertEquals("dom.iterable", TypeScriptConfigUtil.toLibraryName("DOM.Iterable"));
    // only a whole ES2015-or-later lib counts as one, not a part of it
    assertTrue(TestElements.of(TypeScriptConfig.class, Map.of("getLibNames", List.of("dom", "es2017"))).hasES6Lib());
    assertTrue(TestElements.of(TypeScriptConfig.class, Map.of("getLibNames", List.of("esnext"))).hasES6Lib());
    // es2017.object is only a part of es2017, and es5 is below ES2015, so this list has no ES2015
    // lib.
    assertFalse(TestElements.of(TypeScriptConfig.class, Map.of("getLibNames", List.of("dom", "es2017.object", "es5"))).hasES6Lib());
    // A config with no lib names also has no ES2015 lib.
    assertFalse(TestElements.of(TypeScriptConfig.class, Map.of()).hasES6Lib());
  }

  @Test
  void theCompletionRankingModelServesTheTypeScriptDialectsAlone() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The model is found by its type among the registered completion ranking models.
    TypeScriptMLCompletionRankingProvider model = registry.getExtensions("com.intellij.completion.ml.model").stream().map(registry::getInstance)
      .filter(TypeScriptMLCompletionRankingProvider.class::isInstance).map(TypeScriptMLCompletionRankingProvider.class::cast)
      .findFirst().orElseThrow();
    // TypeScript and its JSX dialect are accepted; plain ES6, Flow and the ANY language are not.
    assertTrue(model.isLanguageSupported(JavaScriptSupportLoader.TYPESCRIPT));
    assertTrue(model.isLanguageSupported(JavaScriptSupportLoader.TYPESCRIPT_JSX));
    assertFalse(model.isLanguageSupported(JavaScriptSupportLoader.ECMA_SCRIPT_6));
    assertFalse(model.isLanguageSupported(JavaScriptSupportLoader.FLOW_JS));
    assertFalse(model.isLanguageSupported(Language.ANY));
  }
}
