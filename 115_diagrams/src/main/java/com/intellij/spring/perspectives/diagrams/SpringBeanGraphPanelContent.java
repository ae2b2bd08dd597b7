/*
 * Builds and tracks the Spring bean graph Swing component. createComponent makes a diagram builder
 * from the given provider, stores it on the caller's UserDataHolder under a private key, ties its
 * lifetime to the given Disposable and returns a zoomable viewport around its view. update and
 * getData later find that same builder through the holder, so they depend on createComponent
 * having run on that holder first; getData returns null before then. The holder is the only state
 * linking the calls.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.graph.settings.GraphSettings;
import com.intellij.openapi.graph.settings.GraphSettingsProvider;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.ui.JBColor;
import com.intellij.uml.UmlFileEditorImpl;
import com.intellij.uml.UmlGraphBuilderFactory;
import com.intellij.uml.components.UmlGraphZoomableViewport;
import com.intellij.uml.utils.UmlUtils;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBeanGraphPanelContent {

  /**
   * Key under which each holder keeps its own builder; a holder that has not passed through
   * createComponent yields null from getBuilder.
   */
  private static final Key<DiagramBuilder> GRAPH_BUILDER = Key.create("spring.graph");

  public JComponent createComponent(final Project project, UserDataHolder beanDataHolder, final Disposable disposable, DiagramProvider provider) {
    final DiagramBuilder graphBuilder = UmlGraphBuilderFactory.create(project, provider, null, null);
    beanDataHolder.putUserData(GRAPH_BUILDER, graphBuilder);

    // Registering with the parent Disposable disposes the builder when that parent is disposed, so
    // the caller's Disposable owns the builder's lifetime.
    Disposer.register(disposable, graphBuilder);

    final Graph2DView view = graphBuilder.getView();
    // Keeps the whole graph scaled into the view whenever the panel is resized.
    view.setFitContentOnResize(true);

    return createSimpleBeanGraphView(project, graphBuilder);
  }

  public void update(final UserDataHolder beanDataHolder) {
    // Looks up the builder stored by createComponent on this holder and asks UmlUtils to refresh
    // its data model.
    UmlUtils.refreshDataModelInSmartMode(getBuilder(beanDataHolder));
  }

  public Object getData(UserDataHolder beanDataHolder, @NonNls String dataId) {
    DiagramBuilder graphBuilder = getBuilder(beanDataHolder);
    if (graphBuilder == null) return null;

    // Hands the data id to the UML editor's lookup together with this holder's builder.
    return UmlFileEditorImpl.getData(dataId, graphBuilder);
  }

  @Nullable
  private static DiagramBuilder getBuilder(UserDataHolder beanDataHolder) {
    return beanDataHolder.getUserData(GRAPH_BUILDER);
  }

  private static JComponent createSimpleBeanGraphView(@NotNull Project project, @NotNull DiagramBuilder graphBuilder) {
    graphBuilder.getPresentationModel().registerActions();

    final Graph2DView view = graphBuilder.getView();
    view.getCanvasComponent().setBackground(JBColor.GRAY);

    final GraphSettings graphSettings = GraphSettingsProvider.getInstance(project).getSettings(graphBuilder.getGraph());
    // Makes the organic layouter, taken from the project's settings for this graph, the current
    // one.
    graphSettings.setCurrentLayouter(graphSettings.getOrganicLayouter());

    return new UmlGraphZoomableViewport(graphBuilder);
  }
}
