// Stand-in for the host: a <namespace prefix uri> of the Spring Web Services XML schema.
package com.intellij.spring.ws.model.ws;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface Namespace extends DomElement {
  @NotNull GenericAttributeValue<String> getPrefix();

  @NotNull GenericAttributeValue<String> getUri();
}
