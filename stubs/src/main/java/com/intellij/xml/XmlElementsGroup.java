// Stand-in for the host: a group (sequence or choice) of the child elements an element allows.
package com.intellij.xml;

public interface XmlElementsGroup {
}
