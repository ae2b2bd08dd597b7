// Stand-in for the host: the server-specific descriptors an integration registers (no DOM model here: no root element is found).
package com.intellij.javaee.oss.descriptor;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.util.xml.DomElement;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaeeDescriptorsManager {
  private final Map<Class<?>, JavaeeDescriptor> myItems = new LinkedHashMap<>();

  public void addItem(Class<? extends JavaeeDescriptor> kind, Class<? extends DomElement> rootClass, String name) {
    try {
      myItems.put(rootClass, kind.getDeclaredConstructor().newInstance());
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public JavaeeDescriptor getItem(Class<? extends DomElement> rootClass) {
    return myItems.get(rootClass);
  }

  public <T> T getRootElement(Class<T> rootClass, JavaeeFacet facet) {
    return null;
  }
}
