// Stand-in for the host: the host's XML attribute value node.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.xml.XmlAttributeValue;

public class XmlAttributeValueImpl implements XmlAttributeValue {
}
