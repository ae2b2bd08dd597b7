/*
 * Builds the nodes and message-flow edges of a Spring Integration diagram from the Spring model of
 * a root element. refreshDataModel clears both sets and then loads the module's message channels.
 * For each valid endpoint bean it gets or creates a node and walks that bean's XML attributes.
 * Every attribute whose value is a known channel pointer becomes an edge to that channel's node.
 * The edge direction is chosen from the attribute name and the parent element's icon or tag. A
 * user-data flag on each node ensures that a node's attributes are walked once per node instance.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.integration.model.xml.core.EndpointDomBean;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.spring.model.xml.beans.SpringBean;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import com.intellij.spring.perspectives.diagrams.edges.MessageFlowEdge;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomElementVisitor;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;

import icons.SpringIntegrationIcons;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringIntegrationDataModel extends DiagramDataModel<SpringElementWrapper> {
  /**
   * User-data key that marks a node whose attributes have already been walked.
   */
  private static final Key<Boolean> PROCESSED_KEY = Key.create("PROCESSED_KEY");

  /**
   * Attribute names whose channel feeds the endpoint, giving an edge from the channel to the
   * endpoint.
   */
  private static final HashSet<String> INBOUND_CHANNELS = new HashSet<String>(Arrays.asList("input-channel", "default-reply-channel", "reply-channel"));
  /**
   * Attribute names whose channel receives from the endpoint, giving an edge from the endpoint to
   * the channel.
   */
  private static final HashSet<String> OUTBOUND_CHANNELS = new HashSet<String>(Arrays.asList("default-output-channel",
                                                                                             "output-channel", "default-request-channel", "request-channel", "default-publisher-channel", "default-channel"));
  /**
   * Outbound attribute names whose edge also carries the attribute name as a label.
   */
  private static final HashSet<String> NON_STANDARD_OUTBOUND_CHANNELS = new HashSet<String>(
    Arrays.asList("error-channel", "discard-channel", "return-channel", "on-success-result-channel", "on-failure-result-channel", "confirm-ack-channel", "confirm-nack-channel"));
  /**
   * A bare "channel" attribute has no fixed direction; the parent element decides it.
   */
  private static final String CHANNEL = "channel";
  /**
   * Parent tag names under which a bare "channel" counts as outbound.
   */
  private static final HashSet<String> ROUTER_OUTBOUND_CHANNEL_PARENTS = new HashSet<String>(Arrays.asList("mapping", "recipient"));
  /**
   * On an outbound gateway these two names are read reversed. request-channel, which is in
   * OUTBOUND_CHANNELS, counts as inbound, and reply-channel, which is in INBOUND_CHANNELS, counts
   * as outbound.
   */
  private static final String OUTBOUND_GATEWAY_INBOUND = "request-channel";
  private static final String OUTBOUND_GATEWAY_OUTBOUND = "reply-channel";

  /**
   * Root element that supplies the module and the Spring model the diagram is built from.
   */
  private final SpringElementWrapper myElement;
  private final Collection<DiagramNode<SpringElementWrapper>> myNodes = new HashSet<DiagramNode<SpringElementWrapper>>();
  private final Collection<DiagramEdge<SpringElementWrapper>> myEdges = new HashSet<DiagramEdge<SpringElementWrapper>>();
  /**
   * Channel pointers of the module, refilled on each refresh; only attribute values found in this
   * set produce edges.
   */
  private final Collection<SpringBeanPointer> messageChannels = new HashSet<SpringBeanPointer>();

  public SpringIntegrationDataModel(final Project project, final SpringIntegrationDiagramProvider provider, SpringElementWrapper element) {
    super(project, provider);
    myElement = element;
  }

  @NotNull
  public Collection<? extends DiagramNode<SpringElementWrapper>> getNodes() {
    return myNodes;
  }

  @NotNull
  public Collection<? extends DiagramEdge<SpringElementWrapper>> getEdges() {
    return myEdges;
  }

  @NotNull
  public String getNodeName(final DiagramNode<SpringElementWrapper> node) {
    return node.getIdentifyingElement().getName();
  }

  @Override
  @Nullable
  public DiagramNode<SpringElementWrapper> addElement(final SpringElementWrapper element) {
    // Unlike addNode, there is no contains check here; the HashSet alone drops a node equal to one
    // already present.
    final SpringIntegrationNode paletteNode = new SpringIntegrationNode(element, getProvider());
    myNodes.add(paletteNode);
    return paletteNode;
  }

  public void refreshDataModel() {
    // Clearing comes first, so each early return below leaves an empty diagram rather than stale
    // content.
    myEdges.clear();
    myNodes.clear();

    final Module module = myElement.getModule();
    if (module == null) return;
    // In dumb mode the indices are unavailable, so nothing is built.
    if (DumbService.isDumb(getProject())) return;
    final CommonSpringModel myApplicationModel = myElement.getProcessingSpringModel(false);
    if (myApplicationModel == null) return;

    // Channels are reloaded only after the model is known to exist; the attribute visitor tests
    // values against this set.
    messageChannels.clear();
    messageChannels.addAll(SpringIntegrationUtil.getMessageChannels(module));

    // Only endpoint beans seed nodes; channel nodes appear only when some endpoint attribute
    // points at them.
    for (final SpringBeanPointer beanPointer : myApplicationModel.getAllDomBeans()) {
      if (isIntegrationBeanPointer(beanPointer)) {
        // This reuses a node already created as the target of an earlier endpoint's edge.
        final DiagramNode<SpringElementWrapper> node = getOrCreateElement(beanPointer, module);
        if (node != null) {
          processDependencies(beanPointer, node, module);
        }
      }
    }
  }

  /**
   * Validity is checked first, so getSpringBean is only called on a valid pointer.
   */
  private static boolean isIntegrationBeanPointer(@NotNull SpringBeanPointer beanPointer) {
    return beanPointer.isValid() && beanPointer.getSpringBean() instanceof EndpointDomBean;
  }

  protected void processDependencies(@NotNull SpringBeanPointer pointer, @NotNull DiagramNode<SpringElementWrapper> node, final Module module) {
    // The flag lives on the node, and refresh builds new node instances, so each refresh walks the
    // attributes again.
    if (isProcessed(node)) return;
    setProcessed(node);
    final CommonSpringBean springBean = pointer.getSpringBean();
    if (springBean instanceof EndpointDomBean) {
      addPointedDependencies(node, springBean, module);
    }
  }

  private void addPointedDependencies(final DiagramNode<SpringElementWrapper> node, CommonSpringBean springBean, final Module module) {
    // Only DOM beans from a custom schema, not plain bean elements, are walked; any other bean
    // adds no edges.
    if (isCustomSchemaBean(springBean)) {
      ((DomSpringBean)springBean).acceptChildren(new DomElementVisitor() {

        @Override
        public void visitDomElement(DomElement element) {
          // An attribute backed by XML is tested as a channel reference. Any other element
          // descends into its defined children, so attributes of nested tags such as router
          // mappings are reached too.
          if (element instanceof GenericAttributeValue && DomUtil.hasXml(element)) {
            final Object value = ((GenericDomValue)element).getValue();
            // A pointer to a bean outside the channel set yields no edge.
            if (value instanceof SpringBeanPointer && messageChannels.contains(value)) {
              final SpringBeanPointer beanPointer = (SpringBeanPointer)value;
              final DiagramNode<SpringElementWrapper> targetNode = getOrCreateElement(beanPointer, module);
              if (targetNode != null) {
                // The result may be null when the attribute has no XML attribute; addEdge ignores
                // null.
                final DiagramEdge<SpringElementWrapper> edge =
                  createIntegrationEdge(node, targetNode, (GenericAttributeValue)element);
                addEdge(edge);
              }
            }
          } else {
            List<DomElement> domElements = DomUtil.getDefinedChildren(element, true, true);
            for (DomElement child : domElements) {
              child.accept(this);
            }
          }
        }

      });
    }
  }

  private void addEdge(@Nullable final DiagramEdge<SpringElementWrapper> edge) {
    if (edge == null) return;

    if (!myEdges.contains(edge)) {
      myEdges.add(edge);
    }
  }

  private static DiagramEdge<SpringElementWrapper> createIntegrationEdge(final DiagramNode<SpringElementWrapper> node,
                                                                 final DiagramNode<SpringElementWrapper> targetNode,
                                                                 final GenericAttributeValue identifyingAttributeValue) {
    final XmlAttribute xmlAttribute = identifyingAttributeValue.getXmlAttribute();
    // Without an XML attribute there is no name to classify, so no edge is made.
    if (xmlAttribute == null) return null;

    final String attributeName = xmlAttribute.getName();
    // The inbound test runs first. For example, reply-channel on an outbound gateway fails
    // isInboundChannel through the gateway branch and passes isOutBoundChannel, giving endpoint to
    // channel. On any other element, reply-channel is in INBOUND_CHANNELS, giving channel to
    // endpoint.
    if (isInboundChannel(identifyingAttributeValue, attributeName)) {
      // Source and target are swapped, so the channel is the edge's source.
      return (DiagramEdge)new MessageFlowEdge(targetNode, node, identifyingAttributeValue.getXmlElement());
    }
    else if (isOutBoundChannel(identifyingAttributeValue, attributeName)) {
      return (DiagramEdge)new MessageFlowEdge(node, targetNode, identifyingAttributeValue.getXmlElement());
    }
    else if (isNonStandardOutBoundChannel(attributeName)) {
      return (DiagramEdge)new MessageFlowEdge(node, targetNode, identifyingAttributeValue.getXmlElement(), attributeName);
    } else {
      // Any unmatched attribute still yields an edge from endpoint to channel, labelled with its
      // name. An example is a bare "channel" on a parent that is neither an adapter nor a mapping
      // or recipient.
      return (DiagramEdge)new MessageFlowEdge(node, targetNode, identifyingAttributeValue.getXmlElement(), attributeName, true);
    }

  }

  private static boolean isNonStandardOutBoundChannel(final String attributeName) {
    return NON_STANDARD_OUTBOUND_CHANNELS.contains(attributeName);
  }

  private static boolean isOutBoundChannel(final GenericAttributeValue identifyingAttributeValue, final String attributeName) {
    DomElement parent = identifyingAttributeValue.getParent();
    // The parent's kind is recognised by comparing its presentation icon.
    if (SpringIntegrationIcons.Diagram.OutboundGateway.equals(parent.getPresentation().getIcon())) {
      if (OUTBOUND_GATEWAY_INBOUND.equals(attributeName)) {
        return false;
      }
      else if (OUTBOUND_GATEWAY_OUTBOUND.equals(attributeName)) {
        return true;
      }
    }
    final boolean inboundAdapter = SpringIntegrationIcons.Diagram.InboundAdapter.equals(parent.getPresentation().getIcon());
    final boolean outboundRouter = ROUTER_OUTBOUND_CHANNEL_PARENTS.contains(parent.getXmlElementName());
    // && binds tighter than ||. Any name in OUTBOUND_CHANNELS is outbound on its own, while a bare
    // "channel" is outbound only under a mapping or recipient tag or an inbound adapter.
    return OUTBOUND_CHANNELS.contains(attributeName) || CHANNEL.equals(attributeName) && (outboundRouter || inboundAdapter);
  }

  private static boolean isInboundChannel(final GenericAttributeValue identifyingAttributeValue, final String attributeName) {
    DomElement parent = identifyingAttributeValue.getParent();
    if (SpringIntegrationIcons.Diagram.OutboundGateway.equals(parent.getPresentation().getIcon())) {
      if (OUTBOUND_GATEWAY_INBOUND.equals(attributeName)) {
        return true;
      }
      else if (OUTBOUND_GATEWAY_OUTBOUND.equals(attributeName)) {
        return false;
      }
    }
    final boolean outboundAdapter = SpringIntegrationIcons.Diagram.OutboundAdapter.equals(parent.getPresentation().getIcon());
    // A bare "channel" counts as inbound only under an outbound adapter.
    return INBOUND_CHANNELS.contains(attributeName) || CHANNEL.equals(attributeName) && outboundAdapter;
  }

  private static boolean isCustomSchemaBean(final CommonSpringBean bean) {
    return bean instanceof DomSpringBean && !(bean instanceof SpringBean);
  }

  private static void setProcessed(@NotNull DiagramNode<SpringElementWrapper> targetNode) {
    targetNode.putUserData(PROCESSED_KEY, true);
  }

  protected boolean isProcessed(@NotNull final DiagramNode<SpringElementWrapper> targetNode) {
    Boolean processed = targetNode.getUserData(PROCESSED_KEY);
    // A missing value counts as not processed.
    return processed != null && processed;
  }

  @Nullable
  public DiagramNode<SpringElementWrapper> getOrCreateElement(final SpringBeanPointer beanPointer, final Module module) {
    // Lookup is a linear scan over all nodes, so its cost grows with the node count.
    DiagramNode<SpringElementWrapper> node = getNode(beanPointer);
    if (node == null) {
      node = addNode(beanPointer, module);
    }
    return node;
  }

  @Nullable
  private DiagramNode<SpringElementWrapper> getNode(@NotNull final SpringBeanPointer bean) {
    for (final DiagramNode<SpringElementWrapper> node : myNodes) {
      // Nodes are matched by the pointer their wrapper wraps, not by node identity.
      if (bean.equals(node.getIdentifyingElement().getWrapped())) {
        return node;
      }
    }
    return null;
  }

  @Nullable
  public DiagramNode<SpringElementWrapper> addNode(SpringBeanPointer element, final Module module) {
    // A null pointer gives a null node, and getOrCreateElement then returns null.
    return (element == null) ? null : addNode(SpringIntegrationBeanPointerWrapper.createIntegrationBeanWrapper(element, module));
  }

  @Nullable
  private DiagramNode<SpringElementWrapper> addNode(final SpringElementWrapper beanPointerWrapper) {
    // A fresh node is returned even when an equal one is already stored, in which case the
    // returned instance is not the one held in myNodes.
    final SpringIntegrationNode node = new SpringIntegrationNode(beanPointerWrapper, getProvider());
    if (!myNodes.contains(node)) {
      myNodes.add(node);
    }
    return node;
  }

  @NotNull
  public ModificationTracker getModificationTracker() {
    // The tracker is the project's DomManager, so the diagram follows DOM modifications across the
    // project.
    final DomManager domManager = DomManager.getDomManager(getProject());
    return domManager;
  }

  public void dispose() {
  }


}
