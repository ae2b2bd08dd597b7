// Stand-in for the host: the Configure root of a Jetty configuration file.
package com.intellij.javaee.oss.jetty.model;

import com.intellij.javaee.model.xml.JavaeeDomModelElement;

import java.util.List;

public interface JettyWebRootElement extends JavaeeDomModelElement {
  List<JettyConfigSetElement> getSets();

  JettyConfigSetElement addSet();
}
