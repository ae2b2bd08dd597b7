// Stand-in for the host: an element of a Java EE descriptor's DOM model.
package com.intellij.javaee.model.xml;

import com.intellij.util.xml.DomElement;

public interface JavaeeDomModelElement extends DomElement {
}
