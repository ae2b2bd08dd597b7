// Stand-in for the host: a plain <bean> of a Spring XML file.
package com.intellij.spring.model.xml.beans;

import org.jetbrains.annotations.Nullable;

import com.intellij.spring.model.xml.DomSpringBean;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public interface SpringBean extends DomSpringBean {
  /**
   * Empty here, unlike the Spring plug-in's, which lists the bean's <property> tags.
   */
  default @NotNull List<SpringProperty> getProperties() {
    return Collections.emptyList();
  }

  default @NotNull List<ConstructorArg> getConstructorArgs() {
    return Collections.emptyList();
  }

  default @Nullable SpringPropertyDefinition getProperty(@NotNull String propertyName) {
    for (SpringProperty property : getProperties()) {
      if (propertyName.equals(property.getName().getStringValue())) return property;
    }
    return null;
  }
}
