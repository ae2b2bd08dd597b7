// Stand-in for the host: the Spring Web Flow plug-in's DOM of a <flow-location-pattern> of a 2.0 registry.
package com.intellij.spring.webflow.config.model.xml.version2_0;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface FlowLocationPattern extends DomElement {
  @NotNull GenericAttributeValue<String> getValue();
}
