// Stand-in for the host: Jetty descriptor helpers (no DOM model here).
package com.intellij.javaee.oss.jetty;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.oss.jetty.model.JettyConfigSetElement;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;

public class JettyUtil {
  public static JettyConfigSetElement getOrCreateContextRoot(JettyWebRootElement rootElement) {
    return rootElement.addSet();
  }

  public static String getContextRoot(JavaeeFacet facet) {
    return null;
  }
}
