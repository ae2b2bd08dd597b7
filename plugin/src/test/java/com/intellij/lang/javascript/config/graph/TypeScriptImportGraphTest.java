/*
 * Tests the import graphs that the graph cache holds, over a fixed tree of test files and the
 * shared default project. Two tests go through the cache: a file no config covers gets a one-node
 * graph of its own, cached until a reset, and a queued change counts as a modification only when a
 * built graph holds the file. The remaining tests build graphs directly with
 * JSConfigGraphCache.create from the Imports stub. Between calls to recalculateEdges they edit the
 * stub's out map, which changes what a file imports, and then check nodes and in/out edges.
 */
package com.intellij.lang.javascript.config.graph;

import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.config.TypeScriptFileIncludeTest.TestFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The import graphs of the graph cache: a file no config covers, and how a graph follows and updates import edges. */
class TypeScriptImportGraphTest {
  /**
   * The default project, and so its cache service, is one instance shared by every test in this
   * class.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final JSConfigGraphCache cache = JSConfigGraphCache.getService(project);

  private final TestFile root = new TestFile("", null, true);
  private final TestFile nodeModules = new TestFile("node_modules", root, true);
  private final TestFile types = new TestFile("@types", nodeModules, true);
  private final TestFile typesNode = new TestFile("node", types, true);
  private final TestFile typesIndex = new TestFile("index.d.ts", typesNode, false);
  private final TestFile src = new TestFile("src", root, true);
  private final TestFile main = new TestFile("main.ts", src, false);
  private final TestFile a = new TestFile("a.ts", src, false);
  private final TestFile b = new TestFile("b.ts", src, false);
  private final TestFile c = new TestFile("c.ts", src, false);
  private final TestFile d = new TestFile("d.ts", src, false);

  @BeforeEach
  void emptyCache() {
    // Empties the shared cache before each test, so graphs and queued rebuilds from an earlier
    // test cannot affect this one.
    cache.reset(JSConfigGraphCache.ResetReason.MANUALLY);
  }

  @Test
  void aFileNoConfigCoversIsTheRootOfItsCachedFileScopeGraph() {
    JSImportGraph graph = cache.getFileScopeGraph(main);

    assertEquals(Set.of(main), graph.getRoots());
    assertEquals(Set.of(main), graph.getNodes());
    // While nothing resets the cache, the same graph object comes back; after a manual reset, a
    // fresh one is built.
    assertSame(graph, cache.getFileScopeGraph(main));
    cache.reset(JSConfigGraphCache.ResetReason.MANUALLY);
    assertNotSame(graph, cache.getFileScopeGraph(main));
  }

  @Test
  void aChangedFileIsRecalculatedOnTheNextRequestOnlyWhenABuiltGraphHoldsIt() {
    // The graph is built first so that main is held by a built graph; the count read next is the
    // baseline.
    cache.getFileScopeGraph(main).initialize();
    long count = cache.getGraphModificationTracker().getModificationCount();

    // a is not a node of main's graph, so queuing it and asking again leaves the count unchanged.
    cache.addToRebuildQueue(a);
    cache.getFileScopeGraph(main);
    assertEquals(count, cache.getGraphModificationTracker().getModificationCount());

    // main is in the built graph, so the next request rebuilds it and the count goes up by exactly
    // one.
    cache.addToRebuildQueue(main);
    cache.getFileScopeGraph(main);
    assertEquals(count + 1, cache.getGraphModificationTracker().getModificationCount());
  }

  @Test
  void theGraphFollowsImportsFromTheRootsThroughCycles() {
    // Roots {a}; a imports b, b imports c, and c imports b back, so the walk must stop at the b–c
    // cycle. d imports a, but nothing reached from a leads to d, so d stays out and b's importers
    // are {a, c}.
    Imports imports = new Imports(Set.of(a));
    imports.out.put(a, Set.of(b));
    imports.out.put(b, Set.of(c));
    imports.out.put(c, Set.of(b));
    imports.out.put(d, Set.of(a));
    JSImportGraph graph = JSConfigGraphCache.create(imports, main);

    assertEquals(Set.of(a, b, c), graph.getNodes());
    assertEquals(Set.of(a, c), toSet(graph.getIn(b)));
    assertEquals(Set.of(b), toSet(graph.getOut(c)));
    assertFalse(graph.containsFile(d));
  }

  @Test
  void recalculatingAFileDropsWhatNoRootReachesAnyMoreAndAddsItsNewImports() {
    // Start with a→b→c. After a is re-pointed to d, neither b nor c is reachable from the root.
    // The graph becomes {a, d}, with a as d's importer, and b is left with no importer.
    Imports imports = new Imports(Set.of(a));
    imports.out.put(a, Set.of(b));
    imports.out.put(b, Set.of(c));
    JSImportGraph graph = JSConfigGraphCache.create(imports, main);
    graph.initialize();

    imports.out.put(a, Set.of(d));
    graph.recalculateEdges(a);

    assertEquals(Set.of(a, d), graph.getNodes());
    assertEquals(Set.of(a), toSet(graph.getIn(d)));
    assertEquals(Set.of(), toSet(graph.getIn(b)));
  }

  @Test
  void aFileKeepsNoImporterThatWasDroppedFromTheGraph() {
    // Trace: a→b→d gives in(d) = {b}. Re-pointing a to d drops b and gives in(d) = {a}. a→{b, d}
    // brings b back, so its import of d makes in(d) = {a, b}. Emptying b's imports must then leave
    // exactly {a}.
    Imports imports = new Imports(Set.of(a));
    imports.out.put(a, Set.of(b));
    imports.out.put(b, Set.of(d));
    JSImportGraph graph = JSConfigGraphCache.create(imports, main);
    graph.initialize();

    imports.out.put(a, Set.of(d));
    graph.recalculateEdges(a);
    imports.out.put(a, Set.of(b, d));
    graph.recalculateEdges(a);
    imports.out.put(b, Set.of());
    graph.recalculateEdges(b);

    assertEquals(Set.of(a), toSet(graph.getIn(d)));
  }

  @Test
  void recalculatingAFileTheGraphLacksResetsTheGraphWhichIsBuiltAgainWhenAsked() {
    Imports imports = new Imports(Set.of(a));
    imports.out.put(a, Set.of(b));
    JSImportGraph graph = JSConfigGraphCache.create(imports, main);
    graph.initialize();

    // d was never a node, so recalculating it cannot be applied as an edge update. The graph drops
    // back to uninitialized instead.
    graph.recalculateEdges(d);

    assertFalse(graph.isInitialized());
    // Reading the nodes rebuilds the graph from the roots, which is why it reports initialized
    // again right afterwards.
    assertEquals(Set.of(a, b), graph.getNodes());
    assertTrue(graph.isInitialized());
  }

  /**
   * Drains the iterator into a HashSet, so the edge assertions are independent of iteration order
   * and duplicates collapse.
   */
  private static Set<VirtualFile> toSet(java.util.Iterator<VirtualFile> iterator) {
    Set<VirtualFile> result = new java.util.HashSet<>();
    iterator.forEachRemaining(result::add);
    return result;
  }

  /** Imports the test sets: the roots and, for each file, the files it imports. */
  private final class Imports implements JSFileImports {
    private final Set<VirtualFile> roots;
    /**
     * Mutable on purpose: tests change a file's imports here before recalculating that file.
     */
    private final Map<VirtualFile, Set<VirtualFile>> out = new HashMap<>();

    private Imports(Set<VirtualFile> roots) {
      this.roots = roots;
    }

    @Override
    public @NotNull Set<VirtualFile> getRootFiles() {
      return roots;
    }

    @Override
    public @NotNull Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
      // A file with no entry imports nothing.
      return out.getOrDefault(file, Set.of());
    }

    @Override
    public VirtualFile resolveFile(@NotNull String normalizedModulePath, @NotNull VirtualFile containingFile) {
      // No module path resolves to a file here, so the only edges are those put into out.
      return null;
    }

    @Override
    public boolean includesInPattern(@NotNull VirtualFile file) {
      // Only the root files count as matched by the include pattern.
      return roots.contains(file);
    }

    @Override
    public @NotNull Project getProject() {
      return project;
    }
  }
}
