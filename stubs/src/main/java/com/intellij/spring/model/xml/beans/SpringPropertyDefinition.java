// Stand-in for the host: a property definition of a Spring bean (XML <property> or p: attribute).
package com.intellij.spring.model.xml.beans;

import org.jetbrains.annotations.Nullable;

public interface SpringPropertyDefinition {
  default @Nullable String getPropertyName() {
    return null;
  }
}
