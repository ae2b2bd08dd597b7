// Stand-in for the host: the root of a GlassFish web descriptor.
package com.intellij.javaee.oss.glassfish.model;

import com.intellij.javaee.model.xml.JavaeeDomModelElement;
import com.intellij.util.xml.GenericDomValue;

public interface GlassfishWebRoot extends JavaeeDomModelElement {
  GenericDomValue<String> getContextRoot();
}
