// Stand-in for the host: the Spring Web Flow plug-in's diagram element of a flow DOM element.
package com.intellij.spring.webflow.diagram.beans.wrappers;

import com.intellij.openapi.util.Key;
import com.intellij.spring.webflow.model.WebflowModel;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class WebflowDomElementWrapper extends WebflowElementWrapper<DomElement> {
  public static final Key<Boolean> IS_START_STATE = Key.create("IS_START_STATE");

  public WebflowDomElementWrapper(@NotNull DomElement element) {
    super(element);
  }

  @Override
  public @NotNull String getName() {
    return getElement().getXmlElementName();
  }

  @Override
  public boolean isValid() {
    return getElement().isValid();
  }

  @Override
  public @NotNull List<WebflowModel> getFlowModels() {
    return Collections.emptyList();
  }
}
