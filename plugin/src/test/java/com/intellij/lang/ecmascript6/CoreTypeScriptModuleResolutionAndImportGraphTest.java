/*
 * Each test builds a small tree under a fresh temporary root and asks a search what it reaches:
 * the TypeScript or JavaScript package processor, the resolver from
 * TypeScriptImportsResolverProvider, or a TypeScriptImportGraph. Results come back as virtual
 * files or as ResolvedModuleInfo. relative turns the latter into root-relative paths with forward
 * slashes, so expectations read the same on every system. The graph test drives the graph through
 * Edges, an edge table that it changes between building the graph and calling recalculateEdges.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.javascript.config.JSImportSimpleResolveContextImpl;
import com.intellij.lang.javascript.frameworks.modules.JSDirectorySearchProcessor;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportResolveContext;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Which file a TypeScript module name reaches in node_modules, and the import graph that guards path mappings against cycles. */
class CoreTypeScriptModuleResolutionAndImportGraphTest {
  /**
   * JUnit injects a new empty folder for each test method, so files written by one test are never
   * seen by another.
   */
  @TempDir Path root;


  /**
   * Creates missing parent folders first, so a deep path such as node_modules/typed/dist/api.d.ts
   * is written in one call; an existing file is overwritten.
   */
  private void write(String relativePath, String text) throws IOException {
    Path path = root.resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.write(path, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Wraps the path without checking that it exists; IoFile equality is by path, so the result can
   * be compared with files a resolver returns.
   */
  private VirtualFile file(String relativePath) {
    return new IoFile(root.resolve(relativePath).toFile());
  }

  /**
   * Maps a null result to null. Otherwise it rebases the module main file on root, e.g.
   * root/node_modules/typed/dist/api.d.ts gives node_modules/typed/dist/api.d.ts, with separators
   * turned back to '/'.
   */
  private String relative(@Nullable ResolvedModuleInfo info) {
    if (info == null) return null;
    return root.relativize(Path.of(info.getModuleMainFile().getPath())).toString().replace(File.separatorChar, '/');
  }

  /**
   * Loads a package folder as a node_modules entry the same way for every processor, so the two
   * searches in the first test differ only in the processor passed.
   */
  private static ResolvedModuleInfo loadPackage(NodeModuleDirectorySearchProcessor processor, VirtualFile packageDir) {
    return processor.loadDirectory(null, packageDir, ModuleType.NODE_MODULES_DIR, true);
  }

  @Test
  void aTypeScriptModuleNameReachesThePackageTypingsNotItsScript() throws IOException {
    // Both main and typings are set, and a top-level index.d.ts exists too, so the result shows
    // typings winning over both.
    write("node_modules/typed/package.json", "{\"main\": \"dist/index.js\", \"typings\": \"dist/api.d.ts\"}");
    write("node_modules/typed/dist/index.js", "");
    write("node_modules/typed/dist/api.d.ts", "export declare const a: number;");
    write("node_modules/typed/index.d.ts", "");

    NodeModuleDirectorySearchProcessor processor = TypeScriptNodeReference.TS_PROCESSOR;
    assertEquals("node_modules/typed/dist/api.d.ts", relative(loadPackage(processor, file("node_modules/typed"))));
    // The JavaScript search of the same package follows "main".
    assertEquals("node_modules/typed/dist/index.js",
                 relative(loadPackage(NodeModuleDirectorySearchProcessor.PROCESSOR, file("node_modules/typed"))));
  }

  @Test
  void typingsNamingAFolderOrNothingFallBackToATypeScriptIndexAndAScriptOnlyPackageGivesNone() throws IOException {
    // The typings value ends in a slash, and the package also has a top-level index.d.ts that the
    // folder's own index must beat.
    write("node_modules/folder/package.json", "{\"typings\": \"types/\"}");
    write("node_modules/folder/types/index.d.ts", "");
    write("node_modules/folder/index.d.ts", "");
    // Has both a main script and an index.ts, to show which one the TypeScript search takes.
    write("node_modules/untyped/package.json", "{\"main\": \"main.js\"}");
    write("node_modules/untyped/main.js", "");
    write("node_modules/untyped/index.ts", "");
    write("node_modules/plain/package.json", "{\"main\": \"index.js\"}");
    write("node_modules/plain/index.js", "");
    // The typings name a file that is never written.
    write("node_modules/broken/package.json", "{\"typings\": \"missing.d.ts\"}");
    write("node_modules/broken/index.tsx", "");

    NodeModuleDirectorySearchProcessor processor = TypeScriptNodeReference.TS_PROCESSOR;
    // A trailing slash is dropped and the folder resolves to its own index.
    assertEquals("node_modules/folder/types/index.d.ts", relative(loadPackage(processor, file("node_modules/folder"))));
    // Without typings "main" is not read: the package index with a TypeScript extension is used.
    assertEquals("node_modules/untyped/index.ts", relative(loadPackage(processor, file("node_modules/untyped"))));
    // Typings that do not resolve fall through to the index.
    assertEquals("node_modules/broken/index.tsx", relative(loadPackage(processor, file("node_modules/broken"))));
    // A package of scripts only has nothing a TypeScript import can reach.
    assertNull(loadPackage(processor, file("node_modules/plain")));
  }

  /** Resolve settings of a TypeScript file without a config: node-like resolution from its folder with the TypeScript package search. */
  private static final class FileContext extends JSImportSimpleResolveContextImpl implements TypeScriptImportResolveContext {
    /**
     * Returned by allowJs; the resolver test passes false.
     */
    private final boolean myAllowJs;

    FileContext(VirtualFile file, boolean allowJs) {
      super(file);
      myAllowJs = allowJs;
    }

    @Override public boolean allowJs() { return myAllowJs; }

    /**
     * The TypeScript package search, so a package import ends at the package typings rather than
     * its main script.
     */
    @NotNull @Override public JSDirectorySearchProcessor getNodeModuleSearchProcessor() { return TypeScriptNodeReference.TS_PROCESSOR; }
  }

  @Test
  void theResolverOfTheProviderTakesTypeScriptBeforeScriptsAndFollowsPackagesToTheirTypings() throws IOException {
    write("src/main.ts", "");
    write("src/util.ts", "");
    // A script beside util.ts with the same base name; the assertion below expects the .ts file.
    write("src/util.js", "");
    write("src/lib/index.ts", "");
    // A module that exists only as a script; with allowJs false it resolves to nothing.
    write("src/only.js", "");
    write("node_modules/typed/package.json", "{\"main\": \"index.js\", \"typings\": \"api.d.ts\"}");
    write("node_modules/typed/index.js", "");
    write("node_modules/typed/api.d.ts", "");
    VirtualFile main = file("src/main.ts");

    // Asks the provider for a resolver for main.ts in a context with allowJs false that searches
    // packages with the TypeScript processor.
    TypeScriptFileImportsResolver resolver =
      TypeScriptImportsResolverProvider.getResolver(ProjectManager.getInstance().getDefaultProject(), new FileContext(main, false), main);
    assertEquals(file("src/util.ts"), resolver.resolveFileModule("./util", main));
    assertEquals(file("src/lib/index.ts"), resolver.resolveFileModule("./lib", main));
    // The package's main index.js is passed over for its typings.
    assertEquals(file("node_modules/typed/api.d.ts"), resolver.resolveFileModule("typed", main));
    assertNull(resolver.resolveFileModule("./only", main));
    assertNull(resolver.resolveFileModule("./missing", main));
  }

  /** Import structure over a fixed table of edges. */
  private static final class Edges implements TypeScriptFileImports {
    private final VirtualFile myRoot;
    /**
     * Outgoing edges per file; a file with no entry imports nothing.
     */
    private final Map<VirtualFile, Set<VirtualFile>> myOut = new HashMap<>();

    Edges(VirtualFile root) { myRoot = root; }

    /**
     * Replaces the file's edges rather than adding to them: set(a, d) after set(a, b) leaves a
     * with d only.
     */
    void set(VirtualFile from, VirtualFile... to) { myOut.put(from, new HashSet<>(java.util.Arrays.asList(to))); }

    @NotNull @Override public Set<VirtualFile> getRootFiles() { return Collections.singleton(myRoot); }
    @NotNull @Override public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) { return myOut.getOrDefault(file, Collections.emptySet()); }
    /**
     * Resolves no module name; every edge the test expects is in the table.
     */
    @Nullable @Override public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile containingFile) { return null; }
    @Override public boolean includesInPattern(@NotNull VirtualFile file) { return true; }
  }

  /**
   * Drains the iterator that getIn and getOut return into a set, so the assertions ignore order.
   */
  private static Set<VirtualFile> toSet(Iterator<VirtualFile> iterator) {
    Set<VirtualFile> result = new HashSet<>();
    iterator.forEachRemaining(result::add);
    return result;
  }

  @Test
  void theImportGraphHoldsWhatTheRootReachesAndDropsFilesNoLongerReachable() throws IOException {
    // The files are written so that each IoFile below exists on disk.
    for (String name : new String[]{"a.ts", "b.ts", "c.ts", "d.ts"}) write("src/" + name, "");
    VirtualFile a = file("src/a.ts"), b = file("src/b.ts"), c = file("src/c.ts"), d = file("src/d.ts");
    Edges edges = new Edges(a);
    // The edges run a to b to c and back to a, plus d importing a from outside the cycle.
    edges.set(a, b);
    edges.set(b, c);
    edges.set(c, a);
    edges.set(d, a);

    TypeScriptImportGraph graph = new TypeScriptImportGraph(edges);
    // A cycle back to the root ends the walk; a file importing the root is not reached from it.
    assertTrue(graph.containsFile(c));
    assertFalse(graph.containsFile(d));
    assertEquals(Set.of(a, b, c), graph.getNodes());
    // Only c points at a among graph nodes; d's edge to a is absent because d is not reached.
    assertEquals(Set.of(c), toSet(graph.getIn(a)));
    assertEquals(Set.of(b), toSet(graph.getOut(a)));

    // a now re-exports d only: b and c can no longer be reached and leave the graph, d joins it.
    edges.set(a, d);
    // Rebuilds the edges of a after its entry changed from b to d.
    graph.recalculateEdges(a);
    assertEquals(Set.of(a, d), graph.getNodes());
    assertFalse(graph.containsFile(b));
    // d is now a's only importer, since the edge from c to a left along with c.
    assertEquals(Set.of(d), toSet(graph.getIn(a)));
  }
}
