// Stand-in for the host: an Arg element of a Jetty configuration file.
package com.intellij.javaee.oss.jetty.model;

import com.intellij.util.xml.DomElement;

public interface JettyConfigArgElement extends DomElement {
  JettyConfigNewElement addNew();
}
