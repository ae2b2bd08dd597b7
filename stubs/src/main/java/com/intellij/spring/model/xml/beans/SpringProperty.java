// Stand-in for the host: a <property> of a Spring bean.
package com.intellij.spring.model.xml.beans;

import org.jetbrains.annotations.Nullable;

import com.intellij.spring.model.SpringBeanPointer;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface SpringProperty extends DomElement, SpringPropertyDefinition {
  @NotNull GenericAttributeValue<String> getName();

  default @NotNull Props getProps() {
    return java.util.Collections::emptyList;
  }

  /**
   * Detached from the tag's ref attribute here, unlike the Spring plug-in's DOM.
   */
  default @NotNull GenericAttributeValue<SpringBeanPointer> getRefAttr() {
    return new GenericAttributeValue<SpringBeanPointer>() { };
  }

  default @Nullable SpringBeanPointer getRefValue() {
    return getRefAttr().getValue();
  }
}
