/*
 * Checks the Spring Integration diagram provider's setup and the rules by which it orients
 * message-flow edges between an endpoint and a channel. The provider is looked up among the
 * diagram provider extensions by its ID. Edges come from the data model's private static
 * createIntegrationEdge, called by reflection with fixed endpoint and channel nodes and a stub
 * attribute whose name, parent tag and parent icon are chosen per case. Direction is then read
 * from source and target: inbound attributes run from the channel to the endpoint, everything else
 * from the endpoint to the channel.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.hierarchic.IncrementalHierarchicLayouter;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.spring.perspectives.diagrams.SpringDependencyType;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import com.intellij.spring.perspectives.diagrams.edges.MessageFlowEdge;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.ElementPresentation;
import com.intellij.util.xml.GenericAttributeValue;
import icons.SpringIntegrationIcons;
import org.junit.jupiter.api.Test;

import javax.swing.Icon;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

class SpringIntegrationDiagramTest {
  /**
   * Fails with a NoSuchElementException if no provider with the ID SpringIntegration is
   * registered.
   */
  private static SpringIntegrationDiagramProvider provider() {
    return (SpringIntegrationDiagramProvider)DiagramProvider.DIAGRAM_PROVIDER.getExtensionList().stream()
      .filter(p -> "SpringIntegration".equals(p.getID())).findFirst().orElseThrow();
  }

  @Test
  void providerBuildsAnEmptyModelForAnElementOutsideAnyModule() {
    SpringIntegrationDiagramProvider provider = provider();
    assertEquals("Spring Integration", provider.getPresentableName());
    assertTrue(provider.getVfsResolver() instanceof SpringIntegrationDiagramVfsResolver);
    // An FQN naming a module and bean that do not exist in the default project resolves to null.
    assertNull(provider.getVfsResolver().resolveElementByFQN("module=m;bean_name=x", ProjectManager.getInstance().getDefaultProject()));
    // The wrapped pointer supplies null, so the element lies in no module, and refreshing must
    // leave the model without nodes or edges.
    DiagramDataModel<SpringElementWrapper> model =
      provider.createDataModel(ProjectManager.getInstance().getDefaultProject(), SpringIntegrationBeanPointerWrapper.create(() -> null), null, null);
    model.refreshDataModel();
    assertTrue(model.getNodes().isEmpty());
    assertTrue(model.getEdges().isEmpty());
  }

  @Test
  void layoutRunsLeftToRightWithStraightEdges() {
    // The layouter is requested with null arguments and must be a hierarchic layouter.
    IncrementalHierarchicLayouter layouter = (IncrementalHierarchicLayouter)provider().getExtras().getCustomLayouter(null, null);
    assertEquals(LayoutOrientation.LEFT_TO_RIGHT, layouter.getLayoutOrientation());
    assertFalse(layouter.isOrthogonallyRouted());
    assertFalse(layouter.isBackloopRoutingEnabled());
    assertTrue(layouter.isConsiderNodeLabelsEnabled());
    assertNull(provider().getExtras().getAddElementHandler());
    assertNull(provider().getExtras().getDnDProvider());
  }

  // --- edge direction rules ---

  private static final DiagramNode<SpringElementWrapper> ENDPOINT = node(), CHANNEL = node();

  /**
   * Stub node with no element or provider; the edge checks only need distinct node objects.
   */
  private static DiagramNode<SpringElementWrapper> node() {
    return new DiagramNode<>() {
      @Override
      public SpringElementWrapper getIdentifyingElement() {
        return null;
      }

      @Override
      public DiagramProvider<SpringElementWrapper> getProvider() {
        return null;
      }
    };
  }

  /**
   * The attribute stub exposes just its XML name and a parent with a tag name and a presentation
   * icon, which is the input the direction rules are tested on.
   */
  private static GenericAttributeValue<Object> attribute(String name, String parentTag, Icon parentIcon) {
    XmlAttribute xmlAttribute = new XmlAttribute() {
      @Override
      public String getName() {
        return name;
      }
    };
    DomElement parent = new DomElement() {
      @Override
      public String getXmlElementName() {
        return parentTag;
      }

      @Override
      public ElementPresentation getPresentation() {
        return new ElementPresentation() {
          @Override
          public Icon getIcon() {
            return parentIcon;
          }
        };
      }
    };
    return new GenericAttributeValue<>() {
      @Override
      public XmlAttribute getXmlAttribute() {
        return xmlAttribute;
      }

      @Override
      public DomElement getParent() {
        return parent;
      }
    };
  }

  private static MessageFlowEdge edge(String attribute, String parentTag, Icon parentIcon) throws Exception {
    // The method is private, so it is looked up by its parameter types and made accessible; invoke
    // gets null as its target because the method is static.
    Method method = SpringIntegrationDataModel.class.getDeclaredMethod("createIntegrationEdge", DiagramNode.class, DiagramNode.class, GenericAttributeValue.class);
    method.setAccessible(true);
    return (MessageFlowEdge)method.invoke(null, ENDPOINT, CHANNEL, attribute(attribute, parentTag, parentIcon));
  }

  /**
   * Compared with assertSame, so the edge must hold these very node objects.
   */
  private static void assertFlow(DiagramEdge<?> edge, DiagramNode<?> from, DiagramNode<?> to) {
    assertSame(from, edge.getSource());
    assertSame(to, edge.getTarget());
  }

  @Test
  void inboundAttributesRunFromTheChannelIntoTheEndpoint() throws Exception {
    assertFlow(edge("input-channel", "service-activator", null), CHANNEL, ENDPOINT);
    // A plain "channel" counts as inbound when the parent is an outbound channel adapter with its
    // icon.
    assertFlow(edge("channel", "outbound-channel-adapter", SpringIntegrationIcons.Diagram.OutboundAdapter), CHANNEL, ENDPOINT);
    // On an outbound gateway request-channel is inbound and reply-channel outbound.
    assertFlow(edge("request-channel", "outbound-gateway", SpringIntegrationIcons.Diagram.OutboundGateway), CHANNEL, ENDPOINT);
    assertFlow(edge("reply-channel", "outbound-gateway", SpringIntegrationIcons.Diagram.OutboundGateway), ENDPOINT, CHANNEL);
  }

  @Test
  void outboundAndOtherAttributes() throws Exception {
    // An output channel is an outbound message flow with no label.
    MessageFlowEdge output = edge("output-channel", "transformer", null);
    assertFlow(output, ENDPOINT, CHANNEL);
    assertEquals(SpringDependencyType.MESSAGE_FLOW, output.getType());
    assertNull(output.getLabel());
    assertFlow(edge("channel", "mapping", null), ENDPOINT, CHANNEL);
    // On an inbound channel adapter the same "channel" attribute is outbound.
    assertFlow(edge("channel", "inbound-channel-adapter", SpringIntegrationIcons.Diagram.InboundAdapter), ENDPOINT, CHANNEL);

    MessageFlowEdge error = edge("error-channel", "poller", null);
    assertFlow(error, ENDPOINT, CHANNEL);
    // The error channel edge is labelled with the attribute name.
    assertEquals("error-channel", error.getLabel());
    assertEquals(SpringDependencyType.MESSAGE_FLOW, error.getType());

    // A plain "channel" elsewhere, or any unlisted name, is an outbound flow of unknown kind.
    MessageFlowEdge unknown = edge("channel", "bridge", null);
    assertFlow(unknown, ENDPOINT, CHANNEL);
    assertEquals(SpringDependencyType.MESSAGE_FLOW_UNKNOWN, unknown.getType());
    assertEquals("channel", unknown.getLabel());
  }
}
