// Stand-in for the host: the Spring Web Flow plug-in's DOM of a 2.0 <flow-registry> bean.
package com.intellij.spring.webflow.config.model.xml.version2_0;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface FlowRegistry extends DomSpringBean {
  @NotNull List<FlowLocation> getFlowLocations();

  @NotNull List<FlowLocationPattern> getFlowLocationPatterns();

  @NotNull GenericAttributeValue<PsiFileSystemItem> getBasePath();
}
