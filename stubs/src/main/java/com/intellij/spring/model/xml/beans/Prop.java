// Stand-in for the host: one <prop key="...">value</prop> of a Spring property.
package com.intellij.spring.model.xml.beans;

import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;

public interface Prop extends GenericDomValue<String> {
  @NotNull GenericAttributeValue<String> getKey();
}
