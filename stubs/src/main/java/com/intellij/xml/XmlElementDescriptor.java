// Stand-in for the host: describes an XML element (tag).
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

public interface XmlElementDescriptor {
  XmlElementDescriptor[] EMPTY_ARRAY = new XmlElementDescriptor[0];
  /** Content types; 0 is empty. */
  int CONTENT_TYPE_ANY = 1;
  int CONTENT_TYPE_MIXED = 3;

  default String getQualifiedName() {
    return null;
  }

  default String getDefaultName() {
    return null;
  }

  default XmlElementDescriptor[] getElementsDescriptors(XmlTag context) {
    return EMPTY_ARRAY;
  }

  default XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) {
    return null;
  }

  default XmlAttributeDescriptor[] getAttributesDescriptors(XmlTag context) {
    return XmlAttributeDescriptor.EMPTY;
  }

  default XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) {
    return null;
  }

  default XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
    return null;
  }

  default XmlNSDescriptor getNSDescriptor() {
    return null;
  }

  default XmlElementsGroup getTopGroup() {
    return null;
  }

  /**
   * Zero marks empty content, so a descriptor that does not override this reports an element
   * without content; the platform interface leaves this method abstract.
   */
  default int getContentType() {
    return 0;
  }

  default String getDefaultValue() {
    return null;
  }

  default PsiElement getDeclaration() {
    return null;
  }

  default String getName(PsiElement context) {
    return null;
  }

  default String getName() {
    return null;
  }

  default void init(PsiElement element) {
  }

  default Object[] getDependences() {
    return new Object[0];
  }
}
