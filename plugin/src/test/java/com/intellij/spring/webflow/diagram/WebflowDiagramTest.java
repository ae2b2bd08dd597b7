/*
 * Tests the Web Flow diagram as its registered provider builds it. A reflective proxy helper fakes
 * DOM elements, and the fixture uses it to build a flow with a view state, an end state and a
 * decision state. Each model is created by the provider for a root wrapper and gets a builder
 * proxy that does nothing. The tests cover nodes and edges after refreshDataModel, a
 * self-referencing subflow, the start-state mark and node removal. They also cover a flow file
 * read from disk and reopened from its saved URL, and the element manager's labels.
 */
package com.intellij.spring.webflow.diagram;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.diagram.beans.WebflowDiagramEdge;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowDomElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowFlowWrapper;
import com.intellij.spring.webflow.diagram.managers.WebflowDiagramElementManager;
import com.intellij.spring.webflow.model.WebflowModel;
import com.intellij.spring.webflow.model.xml.DecisionState;
import com.intellij.spring.webflow.model.xml.EndState;
import com.intellij.spring.webflow.model.xml.Flow;
import com.intellij.spring.webflow.model.xml.Identified;
import com.intellij.spring.webflow.model.xml.If;
import com.intellij.spring.webflow.model.xml.Input;
import com.intellij.spring.webflow.model.xml.SubflowState;
import com.intellij.spring.webflow.model.xml.Transition;
import com.intellij.spring.webflow.model.xml.ViewState;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WebflowDiagramTest {
  /** A DOM element of the given type: the named methods answer the given values, lists are empty, attributes unset. */
  @SuppressWarnings("unchecked")
  private static <T> T dom(Class<T> type, Object... namesAndValues) {
    // Arguments pair up as a method name and then its answer, so the count must be even.
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) values.put((String)namesAndValues[i], namesAndValues[i + 1]);
    InvocationHandler handler = (proxy, method, args) -> {
      String name = method.getName();
      // equals and hashCode use identity, so a proxy equals only itself and each one is a distinct
      // key in sets and maps.
      if (name.equals("equals")) return proxy == args[0];
      if (name.equals("hashCode")) return System.identityHashCode(proxy);
      if (name.equals("toString")) return type.getSimpleName();
      // A name given in the table wins over every fallback below, even when its answer is null.
      if (values.containsKey(name)) return values.get(name);
      Class<?> returnType = method.getReturnType();
      // Each call to a list getter returns a new empty mutable list, not a shared one.
      if (returnType == List.class) return new ArrayList<>();
      // An unset attribute is itself a proxy whose value, string value and raw text are all null,
      // so callers can read it without a null check.
      if (returnType == GenericAttributeValue.class || returnType == GenericDomValue.class) return attr(null);
      // Default methods run their own body, so logic written in the interface still works on the
      // proxy.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      // A nested DOM getter returns a new empty proxy of its declared type on every call.
      if (DomElement.class.isAssignableFrom(returnType)) return dom(returnType);
      // boolean gets false because a null cannot be unboxed to it; anything else falls back to
      // null.
      return returnType == boolean.class ? false : null;
    };
    return (T)Proxy.newProxyInstance(WebflowDiagramTest.class.getClassLoader(), new Class<?>[]{type}, handler);
  }

  /**
   * The value and both text forms come from one object, the text forms through toString, so a
   * state given as a target reads as its proxy's simple type name.
   */
  private static GenericAttributeValue<Object> attr(Object value) {
    return dom(GenericAttributeValue.class, "getValue", value, "getStringValue", value == null ? null : value.toString(),
               "getRawText", value == null ? null : value.toString());
  }

  /**
   * on becomes the transition's event text and to its target state.
   */
  private static Transition transition(String on, Identified to) {
    return dom(Transition.class, "getOn", attr(on), "getTo", attr(to));
  }

  /**
   * Fields are built in order, so each state can point at states declared above it. The view's
   * transition goes to the end, and the decision's if goes to the view on then and to the end on
   * else.
   */
  private final EndState myEnd = dom(EndState.class, "getView", attr("done"));
  private final ViewState myView = dom(ViewState.class, "getView", attr("form"), "getTransitions", List.of(transition("next", myEnd)));
  private final DecisionState myDecision = dom(DecisionState.class, "getIfs",
                                                List.of(dom(If.class, "getTest", attr("ok"), "getThen", attr(myView), "getElse", attr(myEnd))));
  /**
   * determineStartState answers with the view state, which the tests expect to see marked as the
   * start.
   */
  private final Flow myFlow = dom(Flow.class, "getViewStates", List.of(myView), "getEndStates", List.of(myEnd),
                                  "getDecisionStates", List.of(myDecision), "determineStartState", myView);

  /** The Web Flow diagram provider, as the descriptor registers it. */
  private static DiagramProvider<WebflowElementWrapper> provider() {
    // The provider is found by its id SpringWebFlow, and orElseThrow fails the test if none is
    // registered.
    @SuppressWarnings("unchecked")
    DiagramProvider<WebflowElementWrapper> provider = (DiagramProvider<WebflowElementWrapper>)DiagramProvider.DIAGRAM_PROVIDER.getExtensionList().stream()
      .filter(p -> "SpringWebFlow".equals(p.getID())).findFirst().orElseThrow();
    return provider;
  }

  private WebflowDiagramDataModel model() {
    return model(myFlow);
  }

  private WebflowDiagramDataModel model(Flow flow) {
    // The flow file is an empty XML file, and only getFlow carries the states.
    WebflowModel flowModel = new WebflowModel() {
      @Override
      public @NotNull XmlFile getFlowFile() {
        return new XmlFile() {
        };
      }

      @Override
      public @NotNull Flow getFlow() {
        return flow;
      }
    };
    // The root wrapper gives the one flow model, and both its name and its wrapped element are
    // root.
    WebflowElementWrapper<String> root = new WebflowElementWrapper<>("root") {
      @Override
      public @NotNull String getName() {
        return "root";
      }

      @Override
      public @NotNull List<WebflowModel> getFlowModels() {
        return List.of(flowModel);
      }
    };
    return model(ProjectManager.getInstance().getDefaultProject(), root);
  }

  /** The registered provider's data model of the diagram of the element. */
  private WebflowDiagramDataModel model(Project project, WebflowElementWrapper root) {
    DiagramState state = new DiagramState();
    DiagramPresentationModel presentation = new DiagramPresentationModel() {
      @Override
      public @NotNull DiagramState getPresentation() {
        return state;
      }
    };
    // The cast ties the test to the provider's own data model class.
    WebflowDiagramDataModel model = (WebflowDiagramDataModel)provider().createDataModel(project, root, null, presentation);
    // The builder proxy answers false for boolean methods and null for all others, so the model
    // can call it without a real diagram.
    model.setBuilder((DiagramBuilder)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DiagramBuilder.class},
                                                            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
    return model;
  }

  private static Object element(DiagramNode<WebflowElementWrapper> node) {
    // Nodes are identified by the DOM element their wrapper holds, and since proxies compare by
    // identity, that means the very state objects.
    return node.getIdentifyingElement().getElement();
  }

  @Test
  void statesBecomeNodesAndTransitionsEdges() {
    WebflowDiagramDataModel model = model();
    model.refreshDataModel();
    java.util.Set<Object> nodes = new HashSet<>();
    for (DiagramNode<WebflowElementWrapper> node : model.getNodes()) nodes.add(element(node));
    assertEquals(java.util.Set.of(myView, myEnd, myDecision), nodes);

    List<String> edges = new ArrayList<>();
    for (DiagramEdge<WebflowElementWrapper> edge : model.getEdges()) {
      WebflowDiagramEdge e = (WebflowDiagramEdge)edge;
      // Each edge prints as source, edge type, custom info and target, and each element prints as
      // its proxy's simple type name.
      edges.add(element(edge.getSource()) + " -" + e.getType() + "(" + e.getCustomInfo() + ")-> " + element(edge.getTarget()));
    }
    Collections.sort(edges);
    // The decision's else edge carries null info, its then edge carries the test ok, and the
    // view's transition carries its event next. Sorting makes the order of edges irrelevant.
    assertEquals(List.of("DecisionState -ELSE(null)-> EndState", "DecisionState -THEN(ok)-> ViewState", "ViewState -TO(next)-> EndState"), edges);
  }

  @Test
  void aFlowThatUsesItselfAsASubflowIsDrawnOnce() {
    // The list is filled after the flow exists, so the subflow state can point back at the very
    // flow that holds it.
    List<SubflowState> subflows = new ArrayList<>();
    Flow flow = dom(Flow.class, "getSubflowStates", subflows, "getEndStates", List.of(myEnd));
    SubflowState again = dom(SubflowState.class, "getSubflow", attr(flow));
    subflows.add(again);
    WebflowDiagramDataModel model = model(flow);
    model.refreshDataModel();
    java.util.Set<Object> nodes = new HashSet<>();
    for (DiagramNode<WebflowElementWrapper> node : model.getNodes()) nodes.add(element(node));
    // The subflow state and the end state each appear once, so the flow is not expanded a second
    // time when it is met as its own subflow.
    assertEquals(java.util.Set.of(again, myEnd), nodes);
  }

  @Test
  void theDeterminedStartStateIsMarkedAndRemovingANodeDropsItsEdges() {
    WebflowDiagramDataModel model = model();
    model.refreshDataModel();
    DiagramNode<WebflowElementWrapper> view = null;
    for (DiagramNode<WebflowElementWrapper> node : model.getNodes()) if (element(node) == myView) view = node;
    assertNotNull(view);
    assertEquals(Boolean.TRUE, view.getIdentifyingElement().getUserData(WebflowDomElementWrapper.IS_START_STATE));
    // A new wrapper of a state that is already drawn adds nothing, so addElement returns null.
    assertNull(model.addElement(new WebflowDomElementWrapper(myView)), "a node is added once");

    model.removeNode(view);
    // Removing the view leaves two nodes, and both its incoming then edge and its outgoing next
    // edge go with it.
    assertEquals(2, model.getNodes().size());
    assertEquals(1, model.getEdges().size(), "only decision -> end is left");
  }

  @Test
  void aFlowFileOnDiskIsDrawnAndReopenedFromItsSavedUrl(@TempDir Path dir) throws IOException {
    // The file holds one view state whose submit transition goes to one end state, and it sets no
    // start state.
    Path flowPath = Files.writeString(dir.resolve("order-flow.xml"), "<flow xmlns=\"http://www.springframework.org/schema/webflow\">\n" +
      "  <view-state id=\"form\" view=\"order\">\n    <transition on=\"submit\" to=\"done\"/>\n  </view-state>\n" +
      "  <end-state id=\"done\"/>\n</flow>\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    VirtualFile flow = LocalFileSystem.getInstance().findFileByIoFile(flowPath.toFile());
    DiagramVfsResolver<WebflowElementWrapper> resolver = provider().getVfsResolver();
    // The saved name of a flow wrapper is its file's URL, and the URL of a file that does not
    // exist resolves to null.
    String saved = resolver.getQualifiedName(new WebflowFlowWrapper((XmlFile)PsiManager.getInstance(project).findFile(flow)));
    assertEquals(flow.getUrl(), saved);
    assertNull(resolver.resolveElementByFQN(flow.getUrl().replace("order", "gone"), project));

    // The same checks run on a wrapper built from the file and on one resolved from the saved URL,
    // so reopening must give the same diagram.
    for (WebflowElementWrapper root : List.of(new WebflowFlowWrapper((XmlFile)PsiManager.getInstance(project).findFile(flow)),
                                              resolver.resolveElementByFQN(saved, project))) {
      WebflowDiagramDataModel model = model(project, root);
      model.refreshDataModel();
      List<String> nodes = new ArrayList<>();
      for (DiagramNode<WebflowElementWrapper> node : model.getNodes()) {
        // Each node prints as its wrapper name, the id attribute of its XML tag, and a start mark
        // when IS_START_STATE is true.
        nodes.add(node.getIdentifyingElement().getName() + " " + ((DomElement)element(node)).getXmlTag().getAttributeValue("id") +
                  (node.getIdentifyingElement().getUserData(WebflowDomElementWrapper.IS_START_STATE) == Boolean.TRUE ? " (start)" : ""));
      }
      Collections.sort(nodes);
      assertEquals(List.of("end-state done", "view-state form (start)"), nodes);
      WebflowDiagramEdge edge = (WebflowDiagramEdge)model.getEdges().iterator().next();
      assertEquals(1, model.getEdges().size());
      assertEquals("view-state -TO(submit)-> end-state", edge.getSource().getIdentifyingElement().getName() + " -" + edge.getType() + "(" +
                                                         edge.getCustomInfo() + ")-> " + edge.getTarget().getIdentifyingElement().getName());
    }
  }

  @Test
  void elementManagerShowsStatePropertiesAndAssignments() {
    WebflowDiagramElementManager manager = (WebflowDiagramElementManager)provider().getElementManager();
    // Only wrappers are accepted as nodes, not the raw DOM element.
    assertTrue(manager.isAcceptableAsNode(new WebflowDomElementWrapper(myView)));
    assertFalse(manager.isAcceptableAsNode(myView));
    Object[] items = manager.getNodeItems(new WebflowDomElementWrapper(myView));
    // The first item listed for a view state is its view attribute, labelled View.
    assertEquals("View: form", items[0].toString());
    Input input = dom(Input.class, "getName", attr("id"), "getValue", attr("flowScope.id"));
    // An input shows as name = value, while an if shows only its test.
    assertEquals("id = flowScope.id", manager.getItemName(input, null).toString());
    If anIf = dom(If.class, "getTest", attr("ok"));
    assertEquals("ok", manager.getItemName(anIf, null).toString());
  }
}
