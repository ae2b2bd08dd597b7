// Stand-in for the host: the server-specific descriptors of an integration (no DOM model here: no root element is found).
package com.intellij.javaee.oss.descriptor;

import com.intellij.javaee.facet.JavaeeFacet;

public class JavaeeDescriptorsManager {
  public <T> T getRootElement(Class<T> rootClass, JavaeeFacet facet) {
    return null;
  }
}
