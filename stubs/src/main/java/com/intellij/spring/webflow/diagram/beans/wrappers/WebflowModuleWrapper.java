// Stand-in for the host: the Spring Web Flow plug-in's diagram element of a module's flows.
package com.intellij.spring.webflow.diagram.beans.wrappers;

import com.intellij.openapi.module.Module;
import com.intellij.spring.webflow.model.WebflowModel;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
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
    return Collections.emptyList();
  }
}
