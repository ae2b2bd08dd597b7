/*
 * Builds module dependency data for a project scope, turns it into diagram nodes and edges, and
 * offers chained assertions over them for tests. Checker runs the calculation once in its
 * constructor. It indexes nodes by display title and edges by each endpoint item. assertExisting
 * then returns a NodeChecker bound to one node's item. Each NodeChecker method reads that item's
 * used-exported list or the edge index and fails through JUnit Assert; every one but assertFictive
 * returns the same checker.
 */
package com.intellij.lang.javascript.modules.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.fixtures.BasePlatformTestCase;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public abstract class BaseJSModuleDiagramDataTestCase extends BasePlatformTestCase {
  protected static class Checker {
    private final Map<String, JSStructuralUiNode> myNodes;
    private final MultiMap<JSStructuralDiagramItem, JSStructuralUiEdge> myEdges;

    /**
     * The dependency data must be calculated before getNodesAndEdges is asked for nodes and edges,
     * so the order of these calls matters.
     */
    public Checker(@NotNull Project project, @NotNull GlobalSearchScope scope) {
      JSModuleDependencyData data = new JSModuleDependencyData(project, scope);
      data.calculate();

      Pair<List<JSStructuralUiNode>, List<JSStructuralUiEdge>> nodesAndEdges = data.getNodesAndEdges(new JSModulesDiagramProvider());

      // Collectors.toMap throws IllegalStateException on a repeated key, so two nodes with the
      // same title make construction fail.
      myNodes = nodesMap(nodesAndEdges.first);
      // Set-backed values mean an edge whose source and target are the same item is kept once
      // under that key rather than twice.
      myEdges = new MultiMap<>() {
        @NotNull
        @Override
        protected Collection<JSStructuralUiEdge> createCollection() {
          return new HashSet<>();
        }
      };
      // Each edge is filed under both endpoints, so one lookup by item yields incoming and
      // outgoing edges; the assert methods filter by direction afterwards.
      nodesAndEdges.second.forEach((e) -> {
        myEdges.putValue(e.getSource().getIdentifyingElement(), e);
        myEdges.putValue(e.getTarget().getIdentifyingElement(), e);
      });
    }

    private static Map<String, JSStructuralUiNode> nodesMap(@NotNull List<JSStructuralUiNode> list) {
      return list.stream().collect(Collectors.toMap(n -> JSModulesDiagramProvider.getElementTitleStatic(n.getIdentifyingElement()), n -> n));
    }

    /**
     * Titles must be unique here too, or toMap throws while building the map.
     */
    private static Map<String, JSStructuralDiagramItem> itemsMap(@NotNull List<JSStructuralDiagramItem> list) {
      return list.stream().collect(Collectors.toMap(n -> JSModulesDiagramProvider.getElementTitleStatic(n), n -> n));
    }

    public NodeChecker assertExisting(@NotNull String name) {
      JSStructuralUiNode node = myNodes.get(name);

      // The node name is the failure message, so a missing title is reported by name.
      Assert.assertNotNull(name, node);
      JSStructuralDiagramItem item = node.getIdentifyingElement();

      return new NodeChecker() {
        @Override
        public void assertFictive() {
          // Passes only when the item has no element pointer.
          Assert.assertNull(item.getElementPointer());
        }

        @Override
        @Contract(value = "->this")
        public NodeChecker assertNoDetails() {
          Assert.assertTrue(item.getUsedExported().isEmpty());
          return this;
        }

        @Override
        @Contract(value = "_->this")
        public NodeChecker assertNotImported(@NotNull String name) {
          List<JSStructuralDiagramItem> exported = item.getUsedExported();

          // An empty list passes at once, since nothing can then be imported.
          if (exported.isEmpty()) return this;

          Map<String, JSStructuralDiagramItem> map = itemsMap(exported);
          // Passes when the name is absent, or present but exported by this item.
          Assert.assertTrue(name, !map.containsKey(name) || item.isExported(map.get(name)));
          return this;
        }

        @Override
        @Contract(value = "_,_,_->this")
        public NodeChecker assertExported(@Nullable String name, @Nullable String leadingToNode, @Nullable String member) {
          // A null argument skips its check: name drives the export check, leadingToNode the edge
          // check. member is checked only together with leadingToNode.
          if (name != null) {
            List<JSStructuralDiagramItem> exported = item.getUsedExported();

            if (exported.isEmpty()) Assert.fail();

            Map<String, JSStructuralDiagramItem> map = itemsMap(exported);

            // Fails unless the name is listed and isExported holds for it.
            Assert.assertFalse(!map.containsKey(name) || !item.isExported(map.get(name)));
          }
          if (leadingToNode != null) {
            Collection<JSStructuralUiEdge> edges = myEdges.get(item);
            // Keeps edges whose source has the leadingToNode title and whose target is this item.
            List<JSStructuralUiEdge> confirmers = ContainerUtil.filter(edges, (e) ->
              leadingToNode.equals(JSModulesDiagramProvider.getElementTitleStatic(e.getSource().getIdentifyingElement()))
              && e.getTarget().getIdentifyingElement().equals(item));

            Assert.assertFalse(confirmers.isEmpty());
            if (member != null) {
              // Member is passed first and name second to isLinks; assertImported passes them the
              // other way round.
              Assert.assertTrue(member,
                                ContainerUtil.or(confirmers, (e) ->
                                  e.getTarget().getIdentifyingElement().equals(item) && e.isLinks(member, name)));
            }
          }
          return this;
        }

        @Override
        @Contract(value = "_,_,_->this")
        public NodeChecker assertImported(@Nullable String name, @Nullable String fromNode, @Nullable String member) {
          if (name != null) {
            List<JSStructuralDiagramItem> exported = item.getUsedExported();

            if (exported.isEmpty()) Assert.fail();

            Map<String, JSStructuralDiagramItem> map = itemsMap(exported);

            // Mirror of the export check: the name must be listed but not exported by this item.
            Assert.assertTrue(name, map.containsKey(name) && !item.isExported(map.get(name)));
          }
          if (fromNode != null) {
            Collection<JSStructuralUiEdge> edges = myEdges.get(item);
            // Keeps edges from this item whose target has the fromNode title.
            List<JSStructuralUiEdge> confirmers = ContainerUtil.filter(edges, (e) ->
              fromNode.equals(JSModulesDiagramProvider.getElementTitleStatic(e.getTarget().getIdentifyingElement()))
              && e.getSource().getIdentifyingElement().equals(item));

            Assert.assertFalse(confirmers.isEmpty());
            if (member != null) {
              Assert.assertTrue(member,
                                ContainerUtil.or(confirmers, (e) ->
                                  e.getSource().getIdentifyingElement().equals(item) && e.isLinks(name, member)));
            }
          }
          return this;
        }
      };
    }
  }

  public interface NodeChecker {

    void assertFictive();

    NodeChecker assertNoDetails();

    NodeChecker assertNotImported(String name);

    NodeChecker assertExported(String name, String leadingToNode, String member);

    /**
     * The implementation matches this second argument against the title of the edge's target node.
     */
    NodeChecker assertImported(String name, String leadingToNode, String member);
  }
}
