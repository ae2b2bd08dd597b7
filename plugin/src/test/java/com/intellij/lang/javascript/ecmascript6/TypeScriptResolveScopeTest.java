/*
 * Checks the resolve scope that the TypeScript provider registered in the plugin descriptor gives,
 * and how index entries store referenced paths. registeredProvider finds the provider's extension
 * entry by class name and instantiates it through the registry. A TypeScript file outside any
 * module gets a scope that reaches the project's JavaScript symbols, and a JavaScript file gets
 * null. The last test writes an index entry to bytes and reads it back.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.indexing.FileContent;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The resolve scope of TypeScript files, as the descriptor registers its provider with the host. */
class TypeScriptResolveScopeTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /**
   * Throws if no resolveScopeProvider entry names this class, so a missing registration fails the
   * test here.
   */
  private static TypeScriptResolveScopeProvider registeredProvider() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return (TypeScriptResolveScopeProvider)registry.getExtensions("com.intellij.resolveScopeProvider").stream()
      .filter(r -> TypeScriptResolveScopeProvider.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
  }

  @Test
  void aTypeScriptFileOutsideEveryModuleResolvesInTheProjectsJavaScriptSymbols() {
    LightVirtualFile file = new LightVirtualFile("main.ts", TypeScriptFileType.INSTANCE, "let a = 1;");
    GlobalSearchScope scope = registeredProvider().getResolveScope(file, project);
    assertNotNull(scope);
    // Not narrowed to the file and what it references: every file of the project's JavaScript symbols scope is in.
    LightVirtualFile other = new LightVirtualFile("other.ts", TypeScriptFileType.INSTANCE, "let b = 2;");
    GlobalSearchScope symbols = JSResolveUtil.getJavaScriptSymbolsResolveScope(project);
    // Checks the precondition first: other is in the symbols scope, so finding it in the
    // provider's scope shows that scope is not narrowed.
    assertTrue(symbols.contains(other));
    assertTrue(scope.contains(file));
    assertTrue(scope.contains(other));
  }

  @Test
  void otherFilesAreLeftToOtherProviders() {
    LightVirtualFile file = new LightVirtualFile("main.js", JavaScriptFileType.INSTANCE, "var a = 1;");
    // A null scope means the provider declines this file, and other providers decide.
    assertNull(registeredProvider().getResolveScope(file, project));
  }

  @Test
  void anIndexEntryKeepsTheReferencePathsItsFileNamesThroughTheIndexStorage() throws Exception {
    JSFile psiFile = TestElements.of(JSFile.class, Map.of("getReferencedPaths", Set.of("typings/node.d.ts")));
    // The entry is built from content whose PSI file reports one referenced path; one import
    // reference is added by hand afterwards.
    JSIndexEntry entry = new JSIndexEntry(TestElements.of(FileContent.class, Map.of("getPsiFile", psiFile)));
    entry.getImportReferences().put("m", "'./m'");

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    entry.write(new DataOutputStream(bytes));
    // Read back through the stream constructor, so both the referenced paths and the import
    // references must survive the write–read round trip.
    JSIndexEntry read = new JSIndexEntry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

    // Compared as a list, so the path must come back exactly once.
    assertEquals(List.of("typings/node.d.ts"), List.copyOf(read.getReferencedPaths()));
    assertEquals(Map.of("m", "'./m'"), read.getImportReferences());
  }
}
