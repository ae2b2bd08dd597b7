// Stand-in for the host: a <property> of a Spring bean.
package com.intellij.spring.model.xml.beans;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface SpringProperty extends DomElement, SpringPropertyDefinition {
  @NotNull GenericAttributeValue<String> getName();

  default @NotNull Props getProps() {
    return java.util.Collections::emptyList;
  }
}
