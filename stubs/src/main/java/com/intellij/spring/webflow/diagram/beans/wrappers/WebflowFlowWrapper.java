// Stand-in for the host: the Spring Web Flow plug-in's diagram element of a flow file (the file's flow model).
package com.intellij.spring.webflow.diagram.beans.wrappers;

import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.model.WebflowDomModelManager;
import com.intellij.spring.webflow.model.WebflowModel;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class WebflowFlowWrapper extends WebflowElementWrapper<XmlFile> {
  public WebflowFlowWrapper(@NotNull XmlFile file) {
    super(file);
  }

  @Override
  public @NotNull String getName() {
    String name = getElement().getName();
    return name == null ? "" : name;
  }

  @Override
  public @NotNull List<WebflowModel> getFlowModels() {
    WebflowModel model = WebflowDomModelManager.getInstance(getElement().getProject()).getWebflowModel(getElement());
    return model == null ? Collections.emptyList() : Collections.singletonList(model);
  }
}
