// Stand-in for the host: the root of the GlassFish CMP mapping descriptor.
package com.intellij.javaee.oss.glassfish.model;

import com.intellij.javaee.model.xml.JavaeeDomModelElement;

public interface GlassfishCmpRoot extends JavaeeDomModelElement {
}
