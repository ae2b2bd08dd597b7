// Stand-in for the host: builds and shows an open diagram.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DiagramBuilder extends Disposable {
  @NotNull DiagramProvider getProvider();

  @NotNull Graph2D getGraph();

  @NotNull Graph2DView getView();

  @NotNull DiagramPresentationModel getPresentationModel();

  @NotNull DiagramState getPresentation();

  @Nullable Node getNode(@NotNull DiagramNode<?> node);

  default boolean isPopupMode() {
    return false;
  }
}
