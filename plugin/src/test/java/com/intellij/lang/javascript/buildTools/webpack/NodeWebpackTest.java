/*
 * Checks the webpack reference contributor that the plugin registers for module import strings.
 * Each test writes aliases into the config manager of the shared default project, finds the
 * contributor among the registered module reference contributors, and compares the text ranges of
 * the references it returns. The config is reset after every test.
 */
package com.intellij.lang.javascript.buildTools.webpack;

import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Module paths in import strings resolved through the aliases of the webpack config, by the contributor the descriptor registers. */
class NodeWebpackTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @AfterEach
  void clearConfig() {
    // The default project and its config manager are shared by all tests, so a config left behind
    // would carry its aliases into the next test.
    WebPackConfigManager.getInstance(project).setConfig(null);
  }

  private static JSModuleReferenceContributor contributor() {
    // Fails with NoSuchElementException when no WebPackReferenceContributor is registered.
    return JSModuleReferenceContributor.EP_NAME.getExtensionList().stream()
      .filter(c -> c instanceof WebPackReferenceContributor).findFirst().orElseThrow();
  }

  private PsiFile file(String name) {
    // The file type comes from the extension of the name, so the name decides which language the
    // file has.
    return PsiFileFactory.getInstance(project)
      .createFileFromText(name, FileTypeRegistry.getInstance().getFileTypeByFileName(name), "import a from 'x';");
  }

  private void useAliases(Map<String, String> aliases) {
    // The resolve section holds only the given aliases, with an empty list and nulls for its other
    // parts.
    WebPackConfigManager.getInstance(project)
      .setConfig(new WebPackConfig(new WebPackResolve(aliases, null, List.of(), null), new WebPackOutput()));
  }

  /** The file as the host hands it over: its view provider holds a (light) virtual file. */
  private static PsiFile withVirtualFile(PsiFile file) {
    FileViewProvider provider = new FileViewProvider() {
      @Override
      public VirtualFile getVirtualFile() {
        // Each call returns a new light file named after the real one, which reports the local
        // file system instead of its own.
        return new LightVirtualFile(file.getName()) {
          @Override
          public VirtualFileSystem getFileSystem() {
            return LocalFileSystem.getInstance();
          }
        };
      }
    };
    // Every PsiFile method goes to the real file except getViewProvider and getContainingFile. The
    // latter returns the proxy itself, so code that goes from the file to its containing file
    // still finds the provider with the virtual file.
    return (PsiFile)Proxy.newProxyInstance(NodeWebpackTest.class.getClassLoader(), new Class<?>[]{PsiFile.class}, (proxy, method, args) ->
      switch (method.getName()) {
        case "getViewProvider" -> provider;
        case "getContainingFile" -> proxy;
        default -> method.invoke(file, args);
      });
  }

  private static List<TextRange> ranges(PsiReference[] references) {
    return Arrays.stream(references).map(PsiReference::getRangeInElement).toList();
  }

  @Test
  void anAliasedPathGetsOneReferenceForTheAliasAndOneForEachSegmentBelowIt() {
    useAliases(Map.of("@", "/p/src"));
    PsiFile host = file("main.js");
    JSModuleReferenceContributor contributor = contributor();
    assertTrue(contributor.isApplicable(host));
    // The string starts at offset 1 of the element, after the quote. '@' at index 0 gives 1..2,
    // 'util' at 2..6 gives 3..7 and 'a' at 7..8 gives 8..9, and the slashes get no range.
    assertEquals(List.of(new TextRange(1, 2), new TextRange(3, 7), new TextRange(8, 9)),
                 ranges(contributor.getAllReferences("@/util/a", withVirtualFile(host), 1, null)));
  }

  @Test
  void aDollarAliasIsExactAndAnEmptyConfigGetsNothing() {
    useAliases(Map.of("lib$", "/p/lib.js"));
    PsiFile host = file("main.js");
    // the '$' alias matches only its own name, as one reference over the whole text
    assertEquals(List.of(new TextRange(1, 4)), ranges(contributor().getAllReferences("lib", host, 1, null)));

    // An empty resolve section has no aliases, so the contributor reports itself not applicable
    // and returns no references.
    WebPackConfigManager.getInstance(project).setConfig(new WebPackConfig(new WebPackResolve(), new WebPackOutput()));
    assertFalse(contributor().isApplicable(host));
    assertEquals(0, contributor().getAllReferences("@/a", host, 1, null).length);
  }
}
