package com.intellij.spring.webflow.diagram;

import com.intellij.diagram.BaseDiagramProvider;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.spring.webflow.diagram.managers.WebflowDiagramElementManager;

import icons.SpringWebflowIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Diagram provider for Spring Web Flow: the element manager finds the flow file or module to show, and the data
 * model builds its state nodes and transition edges.
 */
public class WebflowDiagramProvider extends BaseDiagramProvider<WebflowElementWrapper> {
  private final DiagramElementManager<WebflowElementWrapper> myElementManager = new WebflowDiagramElementManager();
  private final DiagramVfsResolver<WebflowElementWrapper> myVfsResolver = new DiagramVfsResolver<>() {
    @Override
    public String getQualifiedName(WebflowElementWrapper element) {
      return element == null ? null : element.getName();
    }

    @Override
    public WebflowElementWrapper resolveElementByFQN(String fqn, Project project) {
      return null;
    }
  };

  @Override
  public String getID() {
    return "SpringWebFlow";
  }

  @Override
  public DiagramElementManager<WebflowElementWrapper> getElementManager() {
    return myElementManager;
  }

  @Override
  public DiagramVfsResolver<WebflowElementWrapper> getVfsResolver() {
    return myVfsResolver;
  }

  @Override
  public String getPresentableName() {
    return "Spring Web Flow";
  }

  @Override
  public Icon getActionIcon(boolean isPopup) {
    return SpringWebflowIcons.SpringWebFlow;
  }

  @Override
  public DiagramDataModel<WebflowElementWrapper> createDataModel(@NotNull Project project,
                                                                 @Nullable WebflowElementWrapper element,
                                                                 @Nullable VirtualFile file,
                                                                 DiagramPresentationModel presentationModel) {
    return new WebflowDiagramDataModel(project, this, element, presentationModel);
  }
}
