/*
 * Registers the Spring Web Flow diagram under the id "SpringWebFlow" and supplies one shared
 * element manager, the VFS resolver and a fresh data model for each diagram. The resolver saves a
 * diagram's element as a string and restores it later. A flow file is saved as its file URL and
 * anything else as its name, so restoring tries the string as a URL first and as a module name
 * second.
 */
package com.intellij.spring.webflow.diagram;

import com.intellij.diagram.BaseDiagramProvider;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowFlowWrapper;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowModuleWrapper;
import com.intellij.spring.webflow.diagram.managers.WebflowDiagramElementManager;
import com.intellij.spring.webflow.util.WebflowUtil;

import icons.SpringWebflowIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Diagram provider for Spring Web Flow: the element manager finds the flow file or module to show, and the data
 * model builds its state nodes and transition edges.
 */
public class WebflowDiagramProvider extends BaseDiagramProvider<WebflowElementWrapper> {
  /**
   * One element manager per provider instance, handed out by getElementManager for every diagram.
   */
  private final DiagramElementManager<WebflowElementWrapper> myElementManager = new WebflowDiagramElementManager();
  private final DiagramVfsResolver<WebflowElementWrapper> myVfsResolver = new DiagramVfsResolver<>() {
    /** A flow file is saved by its URL, a module by its name. */
    @Override
    public String getQualifiedName(WebflowElementWrapper element) {
      // A null element has no saved name.
      if (element == null) return null;
      // Only a PsiFile with a virtual file gets a URL; a PsiFile without one, and any module, fall
      // back to the wrapper's name.
      VirtualFile file = element.getElement() instanceof PsiFile ? ((PsiFile)element.getElement()).getVirtualFile() : null;
      return file != null ? file.getUrl() : element.getName();
    }

    @Override
    public WebflowElementWrapper resolveElementByFQN(String fqn, Project project) {
      // The string is first looked up as a file URL, and only an XML file there becomes a flow.
      // Otherwise it is taken as a module name; the module must have the Web Flow libraries. An
      // unknown name gives null, since isWebFlowAvailable is false for a null module.
      VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(fqn);
      PsiFile psiFile = file == null ? null : PsiManager.getInstance(project).findFile(file);
      if (psiFile instanceof XmlFile) return new WebflowFlowWrapper((XmlFile)psiFile);
      Module module = ModuleManager.getInstance(project).findModuleByName(fqn);
      return WebflowUtil.isWebFlowAvailable(module) ? new WebflowModuleWrapper(module) : null;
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
