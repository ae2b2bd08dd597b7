// Stand-in for the host: a <context-param> or <init-param> of a deployment descriptor.
package com.intellij.javaee.model.xml;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;

public interface ParamValue extends DomElement {
  @NotNull GenericDomValue<String> getParamName();

  @NotNull GenericDomValue<String> getParamValue();
}
