// Stand-in for the host: Jetty descriptor helpers (no facet model here: a facet has no context root).
package com.intellij.javaee.oss.jetty;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.oss.jetty.model.JettyConfigSetElement;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;

public class JettyUtil {
  /** The root's Set of the context path, added where the root has none. */
  public static JettyConfigSetElement getOrCreateContextRoot(JettyWebRootElement rootElement) {
    for (JettyConfigSetElement set : rootElement.getSets()) {
      if ("contextPath".equals(set.getName().getValue())) return set;
    }
    JettyConfigSetElement set = rootElement.addSet();
    set.getName().setValue("contextPath");
    return set;
  }

  public static String getContextRoot(JavaeeFacet facet) {
    return null;
  }
}
