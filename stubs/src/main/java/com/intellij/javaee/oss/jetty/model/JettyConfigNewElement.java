// Stand-in for the host: a New element of a Jetty configuration file.
package com.intellij.javaee.oss.jetty.model;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface JettyConfigNewElement extends DomElement {
  GenericAttributeValue<String> getClazz();

  JettyConfigSetElement addSet();
}
