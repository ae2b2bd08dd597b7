// Stand-in for the host: a visitor of DOM elements.
package com.intellij.util.xml;

public interface DomElementVisitor {
  void visitDomElement(DomElement element);
}
