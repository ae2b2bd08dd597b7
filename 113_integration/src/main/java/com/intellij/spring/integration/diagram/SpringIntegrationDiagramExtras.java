/*
 * Configures the Spring Integration diagram's graph layout and node labels. getCustomLayouter
 * builds a left-to-right incremental hierarchic layout. createNodeComponent decorates the
 * component from SpringDiagramExtras with a name label below each node. The label is shown only
 * when the node wraps a Spring bean pointer and the SHOW_LABELS category is enabled in the diagram
 * presentation. No add-element handler and no drag-and-drop provider are supplied.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.layout.hierarchic.IncrementalHierarchicLayouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.NodeLabel;
import com.intellij.openapi.graph.view.NodeRealizer;
import com.intellij.openapi.graph.view.SmartNodeLabelModel;
import com.intellij.openapi.project.Project;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.perspectives.diagrams.SpringDiagramExtras;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import com.intellij.ui.JBColor;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationDiagramExtras extends SpringDiagramExtras{
    /**
     * A new layouter is created on each call, so settings made here never leak between diagrams.
     */
    public Layouter getCustomLayouter(Graph2D graph, Project project) {
        final IncrementalHierarchicLayouter layouter = GraphManager.getGraphManager().createIncrementalHierarchicLayouter();

        // Node and edge labels count in the layout, so the name labels added in
        // createNodeComponent get room and do not overlap edges.
        layouter.setConsiderNodeLabelsEnabled(true);
        layouter.setIntegratedEdgeLabelingEnabled(true);
        // Edges are routed without orthogonal bends, with 30 units between parallel edges and no
        // special routing of edges that loop back against the flow.
        layouter.setOrthogonallyRouted(false);
        layouter.setEdgeToEdgeDistance(30.0);
        layouter.setBackloopRoutingEnabled(false);
        layouter.setLayoutOrientation(LayoutOrientation.LEFT_TO_RIGHT);

        return layouter;
    }

    @Override
    @NotNull
    public JComponent createNodeComponent(DiagramNode<SpringElementWrapper> node, DiagramBuilder builder, Point basePoint, final JPanel wrapper) {
        // The base component is always returned unchanged; this override only changes the graph
        // realizer behind the node.
        final JComponent component = super.createNodeComponent(node, builder, basePoint, wrapper);
        // The realizer is looked up through the builder's graph, so the node must already be in
        // that graph.
        final NodeRealizer realizer = builder.getGraph().getRealizer(builder.getNode(node));
        Object o = node.getIdentifyingElement().getWrapped();
        // A bean pointer whose name is null keeps whatever labels it had: neither branch runs for
        // it.
        if (o instanceof SpringBeanPointer && isShowLabels(builder)) {
            final String name = ((SpringBeanPointer)o).getName();
            if (name != null) {
                final NodeLabel label = GraphManager.getGraphManager().createNodeLabel();
                final SmartNodeLabelModel labelModel = GraphManager.getGraphManager().createSmartNodeLabelModel();
                // The discrete south position puts the text under the node, e.g. a bean named
                // "inputChannel" is captioned beneath its box.
                label.setLabelModel(labelModel, labelModel.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_SOUTH));
                label.setText(name);
                label.setTextColor(JBColor.foreground());
                realizer.setLabel(label);
            }
        } else if (realizer.labelCount() > 0) {
            realizer.removeLabel(0);
        }
        return component;
    }

    /**
     * Reads the current presentation state on each call, so toggling the category takes effect the
     * next time node components are created.
     */
    private static boolean isShowLabels(DiagramBuilder builder) {
        DiagramState diagramState = builder.getPresentation();
        return diagramState.isCategoryEnabled(SpringIntegrationDiagramNodeContentManager.SHOW_LABELS);
    }

    /**
     * Callers get null for the add-element action.
     */
    public DiagramAddElementAction getAddElementHandler() {
        return null;
    }

    /**
     * Callers get null for the drag-and-drop provider as well.
     */
    public DiagramDnDProvider<SpringElementWrapper> getDnDProvider() {
        return null;
    }
}
