// Stand-in for the host: the Spring Web Flow plug-in's DOM of a <flow-location> of a 2.0 registry.
package com.intellij.spring.webflow.config.model.xml.version2_0;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface FlowLocation extends DomElement {
  @NotNull GenericAttributeValue<PsiFileSystemItem> getPath();

  @NotNull GenericAttributeValue<String> getId();
}
