// Stand-in for the host: the XML parser's composite element types.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlElementType {
  IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE", null);
  IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE", null);
}
