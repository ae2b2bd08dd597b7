// Stand-in for the host: the Spring Web Flow plug-in's diagram element of a module's flows (the models of the module's flow definitions).
package com.intellij.spring.webflow.diagram.beans.wrappers;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.model.WebflowDomModelManager;
import com.intellij.spring.webflow.model.WebflowModel;
import com.intellij.spring.webflow.model.impl.FlowDefinition;
import com.intellij.spring.webflow.model.impl.FlowDefinitionsService;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class WebflowModuleWrapper extends WebflowElementWrapper<Module> {
  public WebflowModuleWrapper(@NotNull Module module) {
    super(module);
  }

  @Override
  public @NotNull String getName() {
    return getElement().getName();
  }

  @Override
  public @NotNull List<WebflowModel> getFlowModels() {
    List<WebflowModel> models = new ArrayList<>();
    for (FlowDefinition definition : FlowDefinitionsService.getInstance(getElement()).getFlowDefinitions()) {
      PsiFile file = PsiManager.getInstance(getElement().getProject()).findFile(definition.getFlowFile());
      WebflowModel model = file instanceof XmlFile ? WebflowDomModelManager.getInstance(file.getProject()).getWebflowModel((XmlFile)file) : null;
      if (model != null && !models.contains(model)) models.add(model);
    }
    return models;
  }
}
