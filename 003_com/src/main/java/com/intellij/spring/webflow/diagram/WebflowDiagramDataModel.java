/*
 * Builds and keeps the node and edge graph of a Spring Web Flow diagram from the flow models
 * reachable through a root wrapper. refreshDataModel empties both sets, then updateDataModel walks
 * each flow model: addFlowNodes adds state, event and global-transition nodes and, depending on
 * settings, subflows and related flows, after which createEdges scans the finished node set to
 * link transitions, decisions, subflow starts and parent references. Nodes must exist before edges
 * are made, because an edge whose end is not on the diagram is dropped. DOM events, Spring facet
 * changes and project root or module messages all raise the modification count that
 * getModificationTracker exposes. createEdge lets the user add a transition through a dialog,
 * which is written into the flow XML inside a command.
 */
package com.intellij.spring.webflow.diagram;

import com.intellij.ProjectTopics;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.facet.ProjectWideFacetAdapter;
import com.intellij.facet.ProjectWideFacetListenersRegistry;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.facet.SpringFacet;
import com.intellij.spring.webflow.diagram.beans.WebflowDiagramEdge;
import com.intellij.spring.webflow.diagram.beans.WebflowDiagramNode;
import com.intellij.spring.webflow.diagram.beans.WebflowEdgeType;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowDomElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.spring.webflow.diagram.editor.CreateTransitionDialog;
import com.intellij.spring.webflow.diagram.managers.WebflowDiagramColorManager;
import com.intellij.spring.webflow.diagram.managers.WebflowNodeContentManager;
import com.intellij.spring.webflow.model.WebflowModel;
import com.intellij.spring.webflow.model.converters.ParentStateReference;
import com.intellij.spring.webflow.model.xml.ActionState;
import com.intellij.spring.webflow.model.xml.DecisionState;
import com.intellij.spring.webflow.model.xml.EndState;
import com.intellij.spring.webflow.model.xml.Flow;
import com.intellij.spring.webflow.model.xml.GlobalTransitions;
import com.intellij.spring.webflow.model.xml.Identified;
import com.intellij.spring.webflow.model.xml.IdentifiedWithParent;
import com.intellij.spring.webflow.model.xml.If;
import com.intellij.spring.webflow.model.xml.StartState;
import com.intellij.spring.webflow.model.xml.SubflowState;
import com.intellij.spring.webflow.model.xml.Transition;
import com.intellij.spring.webflow.model.xml.TransitionOwner;
import com.intellij.spring.webflow.model.xml.ViewState;
import com.intellij.spring.webflow.model.xml.ViewTransition;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.MessageHandler;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomEventListener;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.events.DomEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebflowDiagramDataModel extends DiagramDataModel<WebflowElementWrapper> {

  /**
   * Category for entry, exit, render, start and end action nodes; while it is disabled,
   * isShowEvents is false and addNodeWithEventNodes adds only the state node itself.
   */
  public static final DiagramCategory EVENTS = new DiagramCategory("Events", AllIcons.Actions.Lightning, true, true, true);
  /**
   * Read in addFlowNodes; when enabled, the flow each subflow state points to is expanded into
   * nodes of its own.
   */
  public static final DiagramCategory SUB_FLOWS = new DiagramCategory("Sub Flows", AllIcons.Nodes.Jsf.Component, true, true, true);

  /**
   * Hash sets make addElement and addEdge reject duplicates by equals; getNodes and getEdges hand
   * out these same live collections.
   */
  private final Collection<DiagramNode<WebflowElementWrapper>> myNodes = new HashSet<DiagramNode<WebflowElementWrapper>>();
  private final Collection<DiagramEdge<WebflowElementWrapper>> myEdges = new HashSet<DiagramEdge<WebflowElementWrapper>>();
  /**
   * Every getFlowModels call asks this wrapper again, so the model list is not cached here.
   */
  private final WebflowElementWrapper<?> myRootElementWrapper;
  /**
   * Read for category switches, and written in popup mode to turn the details and events
   * categories off.
   */
  private final DiagramPresentationModel myPresentationModel;

  public WebflowDiagramDataModel(final Project project,
                                 DiagramProvider<WebflowElementWrapper> provider,
                                 WebflowElementWrapper<?> rootElementWrapper,
                                 DiagramPresentationModel presentationModel) {
    super(project, provider);
    myRootElementWrapper = rootElementWrapper;
    myPresentationModel = presentationModel;
    // Dependencies start on; updateDataModel turns them off again when the builder is in popup
    // mode.
    setShowDependencies(true);

    // Any DOM event counts as a change; passing this as the parent disposable ties the listener's
    // lifetime to this model.
    DomManager.getDomManager(project).addDomEventListener(new DomEventListener() {
      public void eventOccured(final DomEvent event) {
        incModificationCount();
      }
    }, this);

    // Adding, removing or reconfiguring a Spring facet can change which flows resolve, so each of
    // these events marks the model modified.
    ProjectWideFacetListenersRegistry.getInstance(getProject()).registerListener(SpringFacet.FACET_TYPE_ID,
                                                                                 new ProjectWideFacetAdapter<SpringFacet>() {

                                                                                   @Override
                                                                                   public void facetConfigurationChanged(final SpringFacet facet) {
                                                                                     incModificationCount();
                                                                                   }

                                                                                   @Override
                                                                                   public void facetRemoved(final SpringFacet facet) {
                                                                                     incModificationCount();
                                                                                   }

                                                                                   @Override
                                                                                   public void facetAdded(final SpringFacet facet) {
                                                                                     incModificationCount();
                                                                                   }
                                                                                 },
                                                                                 this);

    // The connection is disposed with this model; the default handler receives every method call
    // on both subscribed topics, since neither subscribe call passes a handler of its own.
    final MessageBusConnection connection = getProject().getMessageBus().connect(this);
    connection.setDefaultHandler(new MessageHandler() {
      public void handle(final Method event, final Object... params) {
        incModificationCount();
      }
    });
    connection.subscribe(ProjectTopics.PROJECT_ROOTS);
    connection.subscribe(ProjectTopics.MODULES);
  }

  @Override
  public boolean isDependencyDiagramSupported() {
    return true;
  }

  public boolean isPsiListener() {
    return true;
  }

  /**
   * Returns true as soon as one flow model's flow file equals the given file; with no models it
   * returns false.
   */
  public boolean hasFile(final PsiFile file) {
    for (WebflowModel model : getFlowModels()) {
      if (!model.getFlowFile().equals(file)) continue;
      return true;
    }
    return false;
  }

  /**
   * Edges touching the node are collected first and removed after the loop, because removing from
   * myEdges while iterating it would fail.
   */
  public void removeNode(final DiagramNode<WebflowElementWrapper> node) {
    myNodes.remove(node);
    List<DiagramEdge<WebflowElementWrapper>> toRemove = new SmartList<DiagramEdge<WebflowElementWrapper>>();
    for (DiagramEdge<WebflowElementWrapper> edge : myEdges) {
      if (edge.getSource().equals(node) || edge.getTarget().equals(node)) {
        toRemove.add(edge);
      }
    }
    myEdges.removeAll(toRemove);
  }

  @NotNull
  public Collection<DiagramNode<WebflowElementWrapper>> getNodes() {
    return myNodes;
  }

  @NotNull
  public Collection<DiagramEdge<WebflowElementWrapper>> getEdges() {
    return myEdges;
  }

  /**
   * The node's tooltip doubles as its display name.
   */
  @NotNull
  public String getNodeName(@NotNull final DiagramNode<WebflowElementWrapper> node) {
    String tooltip = node.getTooltip();
    return tooltip;
  }

  /**
   * Returns null for a null or invalid element and also when an equal node is already present, so
   * callers read null as "not newly added" and skip the follow-up work such as colouring or event
   * edges.
   */
  @Override
  public DiagramNode<WebflowElementWrapper> addElement(@Nullable WebflowElementWrapper element) {
    if ((element == null) || !element.isValid()) return null;
    final WebflowDiagramNode node = new WebflowDiagramNode(element, getProvider());
    if (myNodes.contains(node)) return null;
    myNodes.add(node);
    return node;
  }

  /**
   * In popup mode no edges are created. Both nodes are assumed to wrap DOM elements; only a
   * non-global transition owner linked to an identified element goes through the transition
   * dialog, and every other pair falls back to the superclass.
   */
  @Override
  public DiagramEdge<WebflowElementWrapper> createEdge(@NotNull DiagramNode<WebflowElementWrapper> from,
                                                       @NotNull DiagramNode<WebflowElementWrapper> to) {
    if (getBuilder().isPopupMode()) return null;
    final DomElement fromDom = ((WebflowDomElementWrapper)from.getIdentifyingElement()).getElement();
    final DomElement toDom = ((WebflowDomElementWrapper)to.getIdentifyingElement()).getElement();
    if (fromDom instanceof TransitionOwner && !(fromDom instanceof GlobalTransitions) && toDom instanceof Identified) {
      return createTransitionEdge(((TransitionOwner)fromDom), ((Identified)toDom));
    }

    return super.createEdge(from, to);
  }

  /**
   * Runs inside DiagramAction.performCommand with all flow files as affected files. The dialog
   * offers action, subflow and view states of the source's flow as sources and identified children
   * of that flow plus its related flows as targets, and the user may pick a different pair than
   * the one dragged.
   */
  private DiagramEdge<WebflowElementWrapper> createTransitionEdge(@NotNull final TransitionOwner from, final Identified to) {
    final Callable<DiagramEdge<WebflowElementWrapper>> callable = () -> {
      final Flow flow = from.getParentOfType(Flow.class, true);
      // The source must sit inside a Flow; the target and source lists are built from it.
      assert flow != null;

      final List<Identified> targets = new ArrayList<Identified>(DomUtil.getChildrenOfType(flow, Identified.class));
      for (Flow parentFlow : flow.getAllRelatedFlows()) {
        targets.addAll(DomUtil.getChildrenOfType(parentFlow, Identified.class));
      }

      final List<TransitionOwner> sources = new ArrayList<TransitionOwner>();
      sources.addAll(flow.getActionStates());
      sources.addAll(flow.getSubflowStates());
      sources.addAll(flow.getViewStates());

      final CreateTransitionDialog dialog = new CreateTransitionDialog(getProject(), sources, from, targets, to);
      dialog.setTitle("Create New Transition");
      dialog.show();
      // Cancelling yields null, so no XML change and no edge.
      if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) return null;

      final TransitionOwner selectedFrom = dialog.getSelectedSource();
      final Identified selectedTo = dialog.getSelectedTarget();

      // If either file cannot be made writable, nothing is written and the command returns null.
      if (!FileModificationService.getInstance().preparePsiElementsForWrite(((PsiElement)selectedFrom.getXmlElement()), ((PsiElement)selectedTo.getXmlElement()))) return null;

      final Transition transition = selectedFrom.addTransition();
      // The on attribute is written only for a non-empty value, so an empty dialog field leaves
      // the new transition without one.
      final String onValue = dialog.getOn();
      if (StringUtil.isNotEmpty(onValue)) {
        transition.getOn().setStringValue(onValue);
      }
      transition.getTo().setValue(selectedTo);

      // The edge goes straight into myEdges; if the chosen source or target has no node on the
      // diagram, addEdge returns null although the transition was still written.
      return addEdge(findNodeByDomElement(selectedFrom), findNodeByDomElement(selectedTo), transition, WebflowEdgeType.TO, null);
    };
    return (DiagramEdge<WebflowElementWrapper>)DiagramAction.performCommand(getBuilder(), callable, "Spring Web Flow Edge", null, getAffectedFiles());
  }

  @NotNull
  public List<WebflowModel> getFlowModels() {
    final List<WebflowModel> flowModels = myRootElementWrapper.getFlowModels();
    return flowModels;
  }

  /**
   * The set collapses models that share a file: two models in one file give a single entry in the
   * array.
   */
  @NotNull
  public PsiFile[] getAffectedFiles() {
    final Set<XmlFile> modelFiles = new HashSet<XmlFile>();
    for (WebflowModel webflowModel : getFlowModels()) {
      modelFiles.add(webflowModel.getFlowFile());
    }
    final PsiFile[] files = ArrayUtil.toObjectArray(modelFiles, XmlFile.class);
    return files;
  }

  /**
   * Returns null when either end is missing, meaning that element has no node on the diagram, or
   * when an equal edge already exists.
   */
  @Nullable
  private WebflowDiagramEdge addEdge(@Nullable DiagramNode<WebflowElementWrapper> source,
                                     @Nullable DiagramNode<WebflowElementWrapper> target,
                                     @Nullable DomElement definingElement,
                                     @NotNull WebflowEdgeType edgeType,
                                     @Nullable String customInfo) {
    if (source == null || target == null) return null;
    final WebflowDiagramEdge edge = new WebflowDiagramEdge(source, target, definingElement, edgeType, customInfo);
    if (myEdges.contains(edge)) return null;
    myEdges.add(edge);
    return edge;
  }

  /**
   * Both sets are cleared first because addElement and addEdge refuse duplicates and never drop
   * stale entries on their own.
   */
  @Override
  public void refreshDataModel() {
    myNodes.clear();
    myEdges.clear();
    updateDataModel();
  }

  private void updateDataModel() {
    // Settings are reduced before building, so the later isShowDependencies and isShowEvents
    // checks already see them switched off.
    if (getBuilder().isPopupMode()) {
      setShowDependencies(false);
      myPresentationModel.getPresentation().setCategoryEnabled(WebflowNodeContentManager.DETAILS, false);
      myPresentationModel.getPresentation().setCategoryEnabled(EVENTS, false);
    }

    final List<WebflowModel> flowModels = getFlowModels();
    // Flows that are top-level models themselves are removed from each related list, so they are
    // reached only through their own loop iteration.
    final Set<Flow> skipFlows = ContainerUtil.map2Set(flowModels, flowModel -> flowModel.getFlow());
    final Set<Flow> processedFlows = new HashSet<Flow>();
    for (WebflowModel model : flowModels) {
      final Flow flow = model.getFlow();
      addFlowNodes(flow, processedFlows);
      if (isShowDependencies()) {
        final List<Flow> flows = flow.getAllRelatedFlows();
        flows.removeAll(skipFlows);
        for (Flow parentFlow : flows) {
          addFlowNodes(parentFlow, processedFlows);
        }
      }
    }

    // Edges are created only after all nodes exist, since findNodeByDomElement can resolve only
    // nodes already added.
    createEdges();
  }

  /**
   * The processedFlows check guards only the state nodes; the subflow, start-state,
   * global-transition and flow-event sections run on every call and rely on the duplicate checks
   * in addElement and addEdge.
   */
  private void addFlowNodes(@NotNull final Flow flow, Set<Flow> processedFlows) {
    if (processedFlows.add(flow)) {
      for (ActionState actionState : flow.getActionStates()) {
        addNodeWithEventNodes(actionState, actionState.getOnEntry(), actionState.getOnExit());
      }
      for (ViewState viewState : flow.getViewStates()) {
        addNodeWithEventNodes(viewState, viewState.getOnEntry(), viewState.getOnExit(), viewState.getOnRender());
      }
      for (DecisionState decisionState : flow.getDecisionStates()) {
        addNodeWithEventNodes(decisionState, decisionState.getOnEntry(), decisionState.getOnExit());
      }
      for (EndState endState : flow.getEndStates()) {
        addNodeWithEventNodes(endState, endState.getOnEntry());
      }
    }

    boolean showSubFlows = myPresentationModel.getPresentation().isCategoryEnabled(SUB_FLOWS);

    for (SubflowState subflowState : flow.getSubflowStates()) {
      addNodeWithEventNodes(subflowState, subflowState.getOnEntry(), subflowState.getOnExit());
      if (showSubFlows) {
        final Flow subFlow = subflowState.getSubflow().getValue();
        // Checking processedFlows before recursing stops endless recursion when flows call each
        // other as subflows, for example A calling B and B calling A.
        if (subFlow != null && !processedFlows.contains(subFlow)) {
          addFlowNodes(subFlow, processedFlows);
          if (isShowDependencies()) {
            final List<Flow> subFlowAllParentFlows = subFlow.getAllParentFlows();
            for (Flow parentFlow : subFlowAllParentFlows) {
              addFlowNodes(parentFlow, processedFlows);
            }
          }
        }
      }
    }

    // An explicit start-state element in the XML wins; otherwise determineStartState supplies it.
    // The flag is set only when that state already has a node.
    Identified startIdentified;
    if (DomUtil.hasXml(flow.getStartState())) {
      startIdentified = flow.getStartState().getIdref().getValue();
    } else {
      startIdentified = flow.determineStartState();
    }
    if (startIdentified != null) {
      final DiagramNode<WebflowElementWrapper> startNode = findNodeByDomElement(startIdentified);
      if (startNode != null) {
        final WebflowDomElementWrapper element = (WebflowDomElementWrapper)startNode.getIdentifyingElement();
        element.putUserData(WebflowDomElementWrapper.IS_START_STATE, Boolean.TRUE);
      }
    }

    final GlobalTransitions transitions = flow.getGlobalTransitions();
    // A global-transitions node appears only when at least one transition exists, and it is
    // coloured only when newly added.
    if (!transitions.getTransitions().isEmpty()) {
      final DiagramNode<WebflowElementWrapper> globalTransitionsNode = addElement(new WebflowDomElementWrapper(transitions));
      if (globalTransitionsNode != null) {
        globalTransitionsNode.putUserData(WebflowDiagramColorManager.CUSTOM_NODE_HEADER_COLOR, WebflowDiagramPresentationConstants.NODE_GLOBAL_TRANSITIONS_COLOR);
      }
    }

    if (isShowEvents()) {
      // Flow start and end actions have no owning state, so they become free-standing nodes
      // without event edges.
      addNodeWithEventNodes(null, flow.getOnStart(), flow.getOnEnd());
    }
  }

  private boolean isShowEvents() {
    return myPresentationModel.getPresentation().isCategoryEnabled(EVENTS);
  }

  /**
   * The source node is added whatever the events setting. Event elements without XML are skipped,
   * and an event edge is drawn only when both the source and the event node were newly added in
   * this call.
   */
  private void addNodeWithEventNodes(@Nullable final DomElement source,
                                     @NotNull final DomElement... eventElements) {
    final DiagramNode<WebflowElementWrapper> sourceNode = source != null ? addElement(new WebflowDomElementWrapper(source)) : null;

    // add events
    if (!isShowEvents()) return;
    for (DomElement domElement : eventElements) {
      if (!DomUtil.hasXml(domElement)) continue;
      final DiagramNode<WebflowElementWrapper> eventNode = addElement(new WebflowDomElementWrapper(domElement));
      if (eventNode != null) {
        eventNode.putUserData(WebflowDiagramColorManager.CUSTOM_NODE_HEADER_COLOR, WebflowDiagramPresentationConstants.NODE_EVENT_COLOR);
        if (sourceNode != null) {
          addEdge(sourceNode, eventNode, null, WebflowEdgeType.EVENT, null);
        }
      }
    }
  }

  /**
   * The first four branches exclude each other, and GlobalTransitions is tested before the general
   * TransitionOwner branch so global transitions get GLOBAL_TO edges rather than TO. The subflow
   * and parent checks are separate ifs and add edges on top of those. Only myEdges changes here,
   * so iterating myNodes is not disturbed.
   */
  private void createEdges() {
    for (DiagramNode<WebflowElementWrapper> diagramNode : myNodes) {
      final Object element = diagramNode.getIdentifyingElement().getElement();
      if (element instanceof StartState) {
        final StartState startState = (StartState)element;
        final Identified startIdentified = startState.getIdref().getValue();
        if (startIdentified != null) {
          addEdge(diagramNode, findNodeByDomElement((DomElement)startIdentified), null, WebflowEdgeType.TO, "Start");
        }
      }
      else if (element instanceof GlobalTransitions) {
        final GlobalTransitions globalTransitions = ((GlobalTransitions)element);
        for (ViewTransition transition : globalTransitions.getTransitions()) {
          final Identified toIdentified = transition.getTo().getValue();
          if (toIdentified == null) {
            continue;
          }
          // An on-exception class takes precedence and labels the edge with its simple name;
          // otherwise the on string, possibly null, becomes the label.
          final PsiClass onException = transition.getOnException().getValue();
          if (onException != null) {
            addEdge(diagramNode, findNodeByDomElement((DomElement)toIdentified), transition, WebflowEdgeType.ON_EXCEPTION, onException.getName());
          }
          else {
            String onValue = transition.getOn().getStringValue();
            addEdge(diagramNode, findNodeByDomElement(((DomElement)toIdentified)), transition, WebflowEdgeType.GLOBAL_TO, onValue);
          }
        }
      }
      else if (element instanceof TransitionOwner) {
        final TransitionOwner transitionOwner = ((TransitionOwner)element);
        final List<? extends Transition> transitions = transitionOwner.getTransitions();
        for (Transition transition : transitions) {
          final Identified toIdentified = transition.getTo().getValue();
          if (toIdentified == null) {
            continue;
          }
          final PsiClass onException = transition.getOnException().getValue();
          if (onException != null) {
            addEdge(diagramNode, findNodeByDomElement((DomElement)toIdentified), transition, WebflowEdgeType.ON_EXCEPTION, onException.getName());
          }
          else {
            String onValue = transition.getOn().getStringValue();
            addEdge(diagramNode, findNodeByDomElement(((DomElement)toIdentified)), transition, WebflowEdgeType.TO, onValue);
          }
        }
      }
      else if (element instanceof DecisionState) {
        final DecisionState decisionState = ((DecisionState)element);
        final List<If> ifs = decisionState.getIfs();
        for (If anIf : ifs) {
          // Each If gives a THEN edge labelled with its test expression and, if present, an
          // unlabelled ELSE edge defined by the else attribute.
          String test = anIf.getTest().getStringValue();
          final Identified thenIdentified = anIf.getThen().getValue();
          if (thenIdentified != null) {
            addEdge(diagramNode, findNodeByDomElement((DomElement)thenIdentified), anIf, WebflowEdgeType.THEN, test);
          }
          final Identified elseIdentified = anIf.getElse().getValue();
          if (elseIdentified != null) {
            addEdge(diagramNode, findNodeByDomElement((DomElement)elseIdentified), anIf.getElse(), WebflowEdgeType.ELSE, null);
          }
        }
      }

      if (element instanceof SubflowState) {
        final SubflowState subflowState = (SubflowState)element;
        final Flow subflow = subflowState.getSubflow().getValue();
        if (subflow != null) {
          // The subflow's start state comes from determineStartState; the edge appears only if
          // that state has a node, which needs the sub-flows category or the subflow being a model
          // itself.
          final Identified start = subflow.determineStartState();
          if (start != null) {
            addEdge(diagramNode, findNodeByDomElement((DomElement)start), null, WebflowEdgeType.SUBFLOW, "<<Subflow Start>>");
          }
          // A transition whose on value resolves to an Identified element is drawn in reverse,
          // from that element's node back to the subflow state.
          for (Transition transition : subflowState.getTransitions()) {
            final GenericAttributeValue on = transition.getOn();
            final Object onValue = on.getValue();
            if (onValue instanceof Identified) {
              addEdge(findNodeByDomElement((DomElement)onValue), diagramNode, null, WebflowEdgeType.SUBFLOW, transition.getOn().getStringValue());
            }
          }
        }
      }

      // Only ParentStateReference references of the parent attribute count; each one that resolves
      // gives a PARENT edge labelled as an extension. An attribute present in XML is expected to
      // have a value.
      if (isShowDependencies() && element instanceof IdentifiedWithParent) {
        final IdentifiedWithParent identifiedWithParent = (IdentifiedWithParent)element;
        if (DomUtil.hasXml(identifiedWithParent.getParentAction())) {
          final XmlAttributeValue xmlAttributeValue = identifiedWithParent.getParentAction().getXmlAttributeValue();
          assert xmlAttributeValue != null;
          final PsiReference[] references = xmlAttributeValue.getReferences();
          for (PsiReference reference : references) {
            if (!(reference instanceof  ParentStateReference)) continue;
            final ParentStateReference parentStateReference = (ParentStateReference)reference;
            final Identified identified = parentStateReference.getIdentified();
            if (identified == null) continue;
            addEdge(diagramNode, findNodeByDomElement(identified), identifiedWithParent.getParentAction(), WebflowEdgeType.PARENT, "<<extends>>");
          }
        }
      }
    }
  }

  @Nullable
  private DiagramNode<WebflowElementWrapper> findNodeByDomElement(@NotNull final DomElement domElement) {
    // A linear scan comparing wrapped elements with equals, returning null when the element has no
    // node; createEdges calls it once per edge, so the cost grows with nodes times edges.
    return ContainerUtil.find(myNodes, node -> node.getIdentifyingElement().getElement().equals(domElement));
  }

  @NotNull
  public ModificationTracker getModificationTracker() {
    // The model is its own tracker, and the listeners set up in the constructor raise its count.
    return this;
  }

  /**
   * Nothing to release here: every listener and the bus connection were registered with this model
   * as their parent disposable.
   */
  public void dispose() {
  }
}
