// Stand-in for the host: a Set element of a Jetty configuration file.
package com.intellij.javaee.oss.jetty.model;

import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;

public interface JettyConfigSetElement extends GenericDomValue<String> {
  GenericAttributeValue<String> getName();
}
