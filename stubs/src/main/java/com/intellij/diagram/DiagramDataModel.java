// Stand-in for the host: the nodes and edges of one open diagram.
package com.intellij.diagram;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class DiagramDataModel<T> implements Disposable, ModificationTracker {
  private final Project myProject;
  private final DiagramProvider<T> myProvider;
  private DiagramBuilder myBuilder;
  private boolean myShowDependencies;
  private long myModificationCount;

  protected DiagramDataModel(Project project, DiagramProvider<T> provider) {
    myProject = project;
    myProvider = provider;
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramProvider<T> getProvider() {
    return myProvider;
  }

  public abstract @NotNull Collection<? extends DiagramNode<T>> getNodes();

  public abstract @NotNull Collection<? extends DiagramEdge<T>> getEdges();

  public abstract @NotNull String getNodeName(DiagramNode<T> node);

  public abstract @Nullable DiagramNode<T> addElement(T element);

  public abstract void refreshDataModel();

  public abstract @NotNull ModificationTracker getModificationTracker();

  @Override
  public void dispose() {
  }

  /** The builder showing this model; the host sets it when it opens the diagram. */
  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  public void setBuilder(DiagramBuilder builder) {
    myBuilder = builder;
  }

  public boolean isShowDependencies() {
    return myShowDependencies;
  }

  public void setShowDependencies(boolean showDependencies) {
    myShowDependencies = showDependencies;
  }

  public boolean isDependencyDiagramSupported() {
    return false;
  }

  public @Nullable DiagramEdge<T> createEdge(@NotNull DiagramNode<T> from, @NotNull DiagramNode<T> to) {
    return null;
  }

  public void incModificationCount() {
    myModificationCount++;
  }

  @Override
  public long getModificationCount() {
    return myModificationCount;
  }
}
