/*
 * Supplies shared diagram extras: each node is drawn as an icon-and-title label, and the graph is
 * laid out in left-to-right hierarchic layers. createLabelNode ties the steps together. It reads
 * the BORDERS category from the builder's diagram state to pick the wrapper border, builds the
 * label through the provider's element manager, and then makes the label non-opaque.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.builder.util.GraphViewUtil;
import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.layout.hierarchic.HierarchicGroupLayouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringCommonExtras<T> extends DiagramExtras<T> {
  /**
   * A toggle in the diagram's categories; when it is enabled, nodes are drawn without the node
   * border.
   */
  public static final DiagramCategory BORDERS = new DiagramCategory("Borderless View", AllIcons.Graph.SnapToGrid, false, false, false);

  @NotNull
  @Override
  public JComponent createLabelNode(DiagramNode<T> node, DiagramBuilder builder, JPanel wrapper) {
    // Borders are kept only while the borderless category is off.
    setNodeBorders(wrapper, !new DiagramState(builder).isCategoryEnabled(BORDERS));
    final SimpleColoredComponent label = createLabel(builder, node);
    setColors(label);
    return label;
  }

  @Override
  public @Nullable Layouter getCustomLayouter(Graph2D graph, Project project) {
    // Nodes sit in breadth-first layers running left to right, at least 40 apart inside a layer
    // and 80 between layers.
    final HierarchicGroupLayouter layouter = GraphManager.getGraphManager().createHierarchicGroupLayouter();
    layouter.setOrientationLayouter(GraphManager.getGraphManager().createOrientationLayouter(LayoutOrientation.LEFT_TO_RIGHT));
    layouter.setMinimalNodeDistance(40);
    layouter.setMinimalLayerDistance(80);
    layouter.setLayerer(GraphManager.getGraphManager().createBFSLayerer());
    return layouter;
  }


  @NotNull
  public SimpleColoredComponent createLabel(DiagramBuilder builder, DiagramNode<T> node) {
    final SimpleColoredComponent label = new SimpleColoredComponent() {
      @Override
      protected boolean shouldDrawMacShadow() {
        // Never shadows in print mode; otherwise it also shadows under Darcula, where the base
        // check alone might not.
        return !GraphViewUtil.isPrintMode() && (super.shouldDrawMacShadow() || UIUtil.isUnderDarcula());
      }
    };
    final DiagramElementManager manager = builder.getProvider().getElementManager();
    final String presentableName = manager.getElementTitle(node.getIdentifyingElement());
    // With a null title the label shows only the node icon.
    if (presentableName != null) {
      if (GraphViewUtil.isPrintMode()) {
        label.append(presentableName, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, JBColor.BLACK));
      }
      else {
        // A null colour leaves the text in the component's own foreground.
        label.append(presentableName, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, null));
      }
    }
    label.setIcon(node.getIcon());
    return label;
  }

  public void setColors(SimpleColoredComponent label) {
    if (GraphViewUtil.isPrintMode()) {
      label.setForeground(JBColor.BLACK);
    }
    // Not opaque, so the wrapper's background shows through behind the text and icon.
    label.setOpaque(false);
    label.setIconOpaque(false);
    label.setForeground(JBColor.foreground());
  }

  protected void setNodeBorders(JPanel wrapper, final boolean preserveBorders) {
    // getNodeBorder is empty here, so both branches give an empty border unless a subclass
    // overrides it.
    wrapper.setBorder(preserveBorders? getNodeBorder() : JBUI.Borders.empty());
    final Container outerPanel = wrapper.getParent();
    // Clearing the parent panel's border leaves the wrapper's border as the only one around the
    // node.
    if (outerPanel instanceof JPanel) {
      ((JPanel)outerPanel).setBorder(null);
    }
    wrapper.setBackground(JBColor.background());
  }

  @NotNull
  protected Border getNodeBorder() {
    return JBUI.Borders.empty();
  }
}
