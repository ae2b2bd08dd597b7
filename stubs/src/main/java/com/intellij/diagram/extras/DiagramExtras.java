// Stand-in for the host: optional behaviour of a diagram (data, layout, node components, handlers).
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Point;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DiagramExtras<T> {
  public @Nullable Object getData(String dataId, List<DiagramNode<T>> selection, DiagramBuilder builder) {
    return null;
  }

  public @Nullable Layouter getCustomLayouter(Graph2D graph, Project project) {
    return null;
  }

  public @NotNull JComponent createNodeComponent(DiagramNode<T> node, DiagramBuilder builder, Point basePoint, JPanel wrapper) {
    return createLabelNode(node, builder, wrapper);
  }

  public @NotNull JComponent createLabelNode(DiagramNode<T> node, DiagramBuilder builder, JPanel wrapper) {
    return new JLabel();
  }

  public @Nullable DiagramAddElementAction getAddElementHandler() {
    return null;
  }

  public @Nullable DiagramDnDProvider<T> getDnDProvider() {
    return null;
  }

  public @Nullable EditNodeHandler<T> getEditNodeHandler() {
    return null;
  }

  public @Nullable String suggestDiagramFileName(T element) {
    return null;
  }
}
