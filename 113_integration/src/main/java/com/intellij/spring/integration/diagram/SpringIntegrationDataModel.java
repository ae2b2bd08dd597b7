/*
 * Builds the nodes and edges of a message-flow diagram for integration endpoints. refreshDataModel
 * clears the diagram and reloads the module's message channels. It then makes or reuses a node for
 * each valid endpoint bean and walks that bean's XML. Each attribute whose value points to a known
 * channel adds a channel node and a directed MessageFlowEdge. The edge's direction and label come
 * from the attribute name and from the parent element's icon or tag name. A user-data flag on each
 * node makes sure its dependencies are walked only once.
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
   * Set on a node once its attributes have been walked, so a node reached again is not walked
   * twice.
   */
  private static final Key<Boolean> PROCESSED_KEY = Key.create("PROCESSED_KEY");
  /**
   * Attribute names whose channel feeds the endpoint. They give an edge from the channel to the
   * endpoint.
   */
  private static final HashSet<String> INBOUND_CHANNELS = new HashSet<String>(Arrays.asList("input-channel", "default-reply-channel", "reply-channel"));
  /**
   * Attribute names whose channel receives from the endpoint. They give an edge from the endpoint
   * to the channel.
   */
  private static final HashSet<String> OUTBOUND_CHANNELS = new HashSet<String>(Arrays.asList("default-output-channel", "output-channel", "default-request-channel", "request-channel", "default-publisher-channel", "default-channel"));
  /**
   * These also point from the endpoint to the channel, but the edge is labelled with the attribute
   * name.
   */
  private static final HashSet<String> NON_STANDARD_OUTBOUND_CHANNELS = new HashSet<String>(Arrays.asList("error-channel", "discard-channel","return-channel", "on-success-result-channel", "on-failure-result-channel", "confirm-ack-channel", "confirm-nack-channel"));
  /**
   * The bare "channel" attribute has no fixed direction. The parent's icon or tag name decides it.
   */
  private static final String CHANNEL = "channel";
  /**
   * Tag names of router sub-elements whose "channel" attribute is an outbound target.
   */
  private static final HashSet<String> ROUTER_OUTBOUND_CHANNEL_PARENTS = new HashSet<String>(Arrays.asList("mapping", "recipient"));
  /**
   * On an element with the outbound gateway icon, these two names swap roles. request-channel is
   * treated as inbound even though it is in OUTBOUND_CHANNELS, and reply-channel as outbound even
   * though it is in INBOUND_CHANNELS.
   */
  private static final String OUTBOUND_GATEWAY_INBOUND = "request-channel";
  private static final String OUTBOUND_GATEWAY_OUTBOUND = "reply-channel";

  private final SpringElementWrapper myElement;
  private final Collection<DiagramNode<SpringElementWrapper>> myNodes = new HashSet<DiagramNode<SpringElementWrapper>>();
  private final Collection<DiagramEdge<SpringElementWrapper>> myEdges = new HashSet<DiagramEdge<SpringElementWrapper>>();
  /**
   * Pointers to every message channel of the module, reloaded on each refresh. An attribute value
   * outside this set never produces an edge.
   */
  private final Collection<SpringBeanPointer> messageChannels = new HashSet<SpringBeanPointer>();

  public SpringIntegrationDataModel(Project project, SpringIntegrationDiagramProvider provider, SpringElementWrapper element) {
    super(project, provider);
    myElement = element;
  }

  @Override
  @NotNull
  public Collection<? extends DiagramNode<SpringElementWrapper>> getNodes() {
    return myNodes;
  }

  @NotNull
  @Override
  public Collection<? extends DiagramEdge<SpringElementWrapper>> getEdges() {
    return myEdges;
  }

  @Override
  @NotNull
  public String getNodeName(final DiagramNode<SpringElementWrapper> n) {
    return n.getIdentifyingElement().getName();
  }

  @Override
  @Nullable
  public DiagramNode<SpringElementWrapper> addElement(SpringElementWrapper element) {
    // Adds the node with no duplicate check of its own; the set's equality decides whether it is
    // stored twice.
    final SpringIntegrationNode node = new SpringIntegrationNode(element, getProvider());
    myNodes.add(node);

    return node;
  }

  public void refreshDataModel() {
    // Cleared before the checks below, so an early return leaves an empty diagram rather than
    // stale content.
    myEdges.clear();
    myNodes.clear();

    final Module module = myElement.getModule();
    // Without a module there is nothing to model. In dumb mode indexes are unavailable, so the
    // model is not built.
    if (module == null || DumbService.isDumb(getProject())) {
      return;
    }

    final CommonSpringModel myApplicationModel = myElement.getProcessingSpringModel(false);
    if (myApplicationModel == null) {
      return;
    }

    messageChannels.clear();
    messageChannels.addAll(SpringIntegrationUtil.getMessageChannels(module));

    // Traversal starts only at endpoint beans. Channels enter the diagram only as targets of
    // endpoint attributes.
    for (SpringBeanPointer springBean : myApplicationModel.getAllDomBeans()) {
      if (isIntegrationBeanPointer(springBean)) {
        final DiagramNode<SpringElementWrapper> node = getOrCreateElement(springBean);
        if (node != null) {
          processDependencies(springBean, node);
        }
      }
    }
  }

  private static boolean isIntegrationBeanPointer(@NotNull final SpringBeanPointer pointer) {
    return pointer.isValid() && pointer.getSpringBean() instanceof EndpointDomBean;
  }

  protected void processDependencies(@NotNull final SpringBeanPointer pointer, @NotNull final DiagramNode<SpringElementWrapper> parent) {
    if (isProcessed(parent)) {
      return;
    }
    setProcessed(parent);

    // The endpoint check is repeated here because processDependencies is protected and may be
    // called with any pointer.
    final CommonSpringBean bean = pointer.getSpringBean();
    if (bean instanceof EndpointDomBean) {
      addPointedDependencies(parent, bean);
    }
  }

  private void addPointedDependencies(final DiagramNode<SpringElementWrapper> parent, final CommonSpringBean bean) {
    // Only beans declared through a namespace element are walked, meaning DOM beans that are not
    // plain bean elements. Such a bean with no attribute pointing to a known channel adds no
    // edges.
    if (isCustomSchemaBean(bean)) {
      ((DomSpringBean)bean).acceptChildren(new DomElementVisitor() {
        @Override
        public void visitDomElement(DomElement element) {
          // An attribute present in XML is tested as a channel reference. Any other element is
          // searched through its defined children, so nested elements such as router mappings are
          // reached too.
          if (element instanceof GenericAttributeValue && DomUtil.hasXml(element)) {
            final Object pointer = ((GenericDomValue)element).getValue();
            // only attributes referencing known message channels produce edges
            if (pointer instanceof SpringBeanPointer && messageChannels.contains(pointer)) {
              final SpringBeanPointer messageChannelPointer = (SpringBeanPointer)pointer;
              final DiagramNode<SpringElementWrapper> node = getOrCreateElement(messageChannelPointer);
              if (node != null) {
                // createIntegrationEdge may return null, which addEdge ignores.
                addEdge(createIntegrationEdge(parent, node, (GenericAttributeValue)element));
              }
            }
          } else {
            final List<DomElement> children = DomUtil.getDefinedChildren(element, true, true);
            for (DomElement domElement : children) {
              domElement.accept(this);
            }
          }
        }
      });
    }
  }

  private void addEdge(@Nullable DiagramEdge<SpringElementWrapper> edge) {
    if (edge == null) return;

    if (!myEdges.contains(edge)) {
      myEdges.add(edge);
    }
  }

  /**
   * The tests run in a fixed order: inbound, then outbound, then labelled outbound, and anything
   * else becomes a labelled edge with an extra true flag. For example, "output-channel" on an
   * element without the gateway icon fails the inbound test, because it is not in INBOUND_CHANNELS
   * and is not "channel", then passes the outbound test, giving an edge from the endpoint to the
   * channel.
   */
  private static DiagramEdge<SpringElementWrapper> createIntegrationEdge(final DiagramNode<SpringElementWrapper> parent,
                                                        final DiagramNode<SpringElementWrapper> node,
                                                        final GenericAttributeValue identifyingAttributeValue) {
    final XmlAttribute xmlAttribute = identifyingAttributeValue.getXmlAttribute();
    if (xmlAttribute == null) {
      // With no backing XML attribute there is no name to classify, so no edge is made.
      return null;
    }
    final String attributeName = xmlAttribute.getName();

    // inbound channels flow from the channel into the endpoint
    if (isInboundChannel(identifyingAttributeValue, attributeName)) {
      return new MessageFlowEdge(node, parent, identifyingAttributeValue.getXmlElement());
    }

    if (isOutBoundChannel(identifyingAttributeValue, attributeName)) {
      return new MessageFlowEdge(parent, node, identifyingAttributeValue.getXmlElement());
    }
    if(isNonStandardOutBoundChannel(attributeName)) {
      return new MessageFlowEdge(parent, node, identifyingAttributeValue.getXmlElement(), attributeName);
    }
    // Any other channel-referencing attribute ends here. One case is "channel" on an element that
    // is neither an adapter nor a router mapping or recipient.
    return new MessageFlowEdge(parent, node, identifyingAttributeValue.getXmlElement(), attributeName, true);
  }

  private static boolean isNonStandardOutBoundChannel(String attributeName) {
    return NON_STANDARD_OUTBOUND_CHANNELS.contains(attributeName);
  }

  private static boolean isOutBoundChannel(GenericAttributeValue identifyingAttributeValue, String attributeName) {
    final DomElement parent = identifyingAttributeValue.getParent();
    // The gateway and adapter kinds are recognised by comparing the parent's presentation icon,
    // not its type.
    if (SpringIntegrationIcons.Diagram.OutboundGateway.equals(parent.getPresentation().getIcon())) {
      if (OUTBOUND_GATEWAY_INBOUND.equals(attributeName)) return false;
      if (OUTBOUND_GATEWAY_OUTBOUND.equals(attributeName)) return true;
    }

    final boolean inboundAdapter = SpringIntegrationIcons.Diagram.InboundAdapter.equals(parent.getPresentation().getIcon());
    final boolean outboundRouter = ROUTER_OUTBOUND_CHANNEL_PARENTS.contains(parent.getXmlElementName());

    // && binds tighter than ||. A name in OUTBOUND_CHANNELS always counts; "channel" counts only
    // under a mapping or recipient tag or on an inbound adapter.
    return OUTBOUND_CHANNELS.contains(attributeName)
        || CHANNEL.equals(attributeName) && (outboundRouter || inboundAdapter);
  }

  private static boolean isInboundChannel(GenericAttributeValue identifyingAttributeValue, String attributeName) {
    final DomElement parent = identifyingAttributeValue.getParent();
    if (SpringIntegrationIcons.Diagram.OutboundGateway.equals(parent.getPresentation().getIcon())) {
      if (OUTBOUND_GATEWAY_INBOUND.equals(attributeName)) return true;
      if (OUTBOUND_GATEWAY_OUTBOUND.equals(attributeName)) return false;
    }

    final boolean outboundAdapter = SpringIntegrationIcons.Diagram.OutboundAdapter.equals(parent.getPresentation().getIcon());

    // "channel" counts as inbound only on an outbound adapter. Any name in INBOUND_CHANNELS counts
    // on any parent except an outbound gateway, where reply-channel was already rejected above.
    return INBOUND_CHANNELS.contains(attributeName)
        || CHANNEL.equals(attributeName) && outboundAdapter;
  }

  private static boolean isCustomSchemaBean(final CommonSpringBean bean) {
    // Plain bean elements are excluded, leaving only beans from namespace elements.
    return bean instanceof DomSpringBean && !(bean instanceof SpringBean);
  }

  private static void setProcessed(@NotNull final DiagramNode<SpringElementWrapper> node) {
    node.putUserData(PROCESSED_KEY, true);
  }

  protected boolean isProcessed(@NotNull final DiagramNode<SpringElementWrapper> node) {
    final Boolean processed = node.getUserData(PROCESSED_KEY);
    // A missing flag counts as not processed.
    return processed != null && processed.booleanValue();
  }

  @Nullable
  public DiagramNode<SpringElementWrapper> getOrCreateElement(final SpringBeanPointer beanPointer) {
    // Looking up first keeps a single node per pointer as long as nodes are added through this
    // method.
    DiagramNode<SpringElementWrapper> node = getNode(beanPointer);
    if (node == null) {
      node = addNode(beanPointer);
    }

    return node;
  }

  @Nullable
  private DiagramNode<SpringElementWrapper> getNode(@NotNull final SpringBeanPointer bean) {
    for (DiagramNode<SpringElementWrapper> node : myNodes) {
      // A linear scan comparing each node's wrapped pointer with equals.
      if (bean.equals(node.getIdentifyingElement().getWrapped())) {
        return node;
      }
    }
    return null;
  }

  @Nullable
  public DiagramNode<SpringElementWrapper> addNode(final SpringBeanPointer springBeanPointer) {
    // A null pointer gives null instead of a node.
    return springBeanPointer == null ? null : addNode(SpringIntegrationBeanPointerWrapper.create(springBeanPointer));
  }

  @Nullable
  private DiagramNode<SpringElementWrapper> addNode(final SpringElementWrapper beanPointerWrapper) {
    final SpringIntegrationNode node = new SpringIntegrationNode(beanPointerWrapper, getProvider());
    // The node returned is the one just built, whether or not an equal node was already in the
    // set.
    if (!myNodes.contains(node)) {
      myNodes.add(node);
    }

    return node;
  }

  @Override
  @NotNull
  public ModificationTracker getModificationTracker() {
    // The project's DOM manager serves as the tracker, so any change to the DOM model counts as a
    // modification.
    return DomManager.getDomManager(getProject());
  }

  @Override
  public void dispose() {
  }
}
