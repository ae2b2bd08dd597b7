// Stand-in for the host: the root of a GlassFish application descriptor.
package com.intellij.javaee.oss.glassfish.model;

import com.intellij.javaee.model.xml.JavaeeDomModelElement;

public interface GlassfishAppRoot extends JavaeeDomModelElement {
}
