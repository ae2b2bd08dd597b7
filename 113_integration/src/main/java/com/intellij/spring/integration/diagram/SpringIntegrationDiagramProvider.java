/*
 * Registers the Spring Integration diagram type and hands the diagram framework its helpers: an
 * element manager, a VFS resolver, the extras and a node content manager. Each helper is created
 * once per provider instance, and the getters always return those same objects. createDataModel
 * builds a SpringIntegrationDataModel from the project, this provider and an optional starting
 * element. The ID, display name and action icon identify the diagram in the UI.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.diagram.BaseDiagramProvider;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

import icons.SpringIntegrationIcons;

import javax.swing.Icon;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringIntegrationDiagramProvider extends BaseDiagramProvider<SpringElementWrapper> {

  /**
   * The ID must match the pattern on getID: letters, digits, underscores and hyphens only.
   */
  private static final String ID = "SpringIntegration";
  /**
   * These helpers are final and are built when the provider is constructed, so every diagram made
   * by one provider shares them.
   */
  private final DiagramElementManager<SpringElementWrapper> myElementManager = new SpringIntegrationDiagramElementManager();
  private final DiagramVfsResolver<SpringElementWrapper> myVfsResolver = new SpringIntegrationDiagramVfsResolver();
  /**
   * This is the SpringIntegrationDiagramExtras instance that supplies the layouter and the
   * bean-name labels.
   */
  private final DiagramExtras<SpringElementWrapper> myDiagramExtras = new SpringIntegrationDiagramExtras();
  /**
   * The node content manager owns the SHOW_LABELS category that the extras read.
   */
  private final DiagramNodeContentManager myNodeContentManager = new SpringIntegrationDiagramNodeContentManager();


  @Pattern("[a-zA-Z0-9_-]*")
  @Override
  public String getID() {
    return ID;
  }

  @Override
  public DiagramElementManager<SpringElementWrapper> getElementManager() {
    return myElementManager;
  }

  @Override
  public DiagramVfsResolver<SpringElementWrapper> getVfsResolver() {
    return myVfsResolver;
  }

  @NotNull
  @Override
  public DiagramExtras<SpringElementWrapper> getExtras() {
    return myDiagramExtras;
  }

  @Override
  public DiagramNodeContentManager getNodeContentManager() {
    return myNodeContentManager;
  }

  @Override
  public String getPresentableName() {
    return "Spring Integration";
  }

  @Override
    public Icon getActionIcon(boolean isPopup) {
      return SpringIntegrationIcons.SpringIntegration;
    }

  /**
   * The virtual file and presentation model are not passed on; only the project, this provider and
   * the possibly null element reach the data model.
   */
  @Override
  public DiagramDataModel<SpringElementWrapper> createDataModel(@NotNull final Project project,
                                                                @Nullable SpringElementWrapper springElement,
                                                                @Nullable VirtualFile virtualFile,
                                                                DiagramPresentationModel presentationModel) {
    return new SpringIntegrationDataModel(project, this, springElement);
  }
}
