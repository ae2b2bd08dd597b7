// Stand-in for the host: a DOM attribute with a value.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import org.jetbrains.annotations.Nullable;

public interface GenericAttributeValue<T> extends GenericDomValue<T> {
  default @Nullable XmlAttribute getXmlAttribute() {
    // Always null here; IntelliJ gives the underlying XML attribute.
    return null;
  }

  default @Nullable XmlAttributeValue getXmlAttributeValue() {
    XmlAttribute attribute = getXmlAttribute();
    return attribute == null ? null : attribute.getValueElement();
  }

  @Override
  default @Nullable com.intellij.psi.xml.XmlElement getXmlElement() {
    return getXmlAttribute();
  }
}
