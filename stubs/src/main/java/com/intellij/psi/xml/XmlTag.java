// Stand-in for the host: a tag of an XML/HTML document.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlTag extends XmlElement {
  XmlTag[] EMPTY = new XmlTag[0];

  default @NotNull XmlTagValue getValue() {
    return new XmlTagValue() {};
  }

  default @NotNull String getName() {
    return "";
  }

  default @Nullable String getAttributeValue(@NotNull String qualifiedName) {
    return null;
  }

  default @Nullable XmlTag getParentTag() {
    PsiElement parent = getParent();
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }

  /**
   * Always empty here, so every find method finds nothing; IntelliJ lists the child tags.
   */
  default XmlTag @NotNull [] getSubTags() {
    return EMPTY;
  }

  default @NotNull String getLocalName() {
    return getName();
  }

  default @Nullable XmlTag findFirstSubTag(@NotNull String qname) {
    XmlTag[] tags = findSubTags(qname);
    return tags.length == 0 ? null : tags[0];
  }

  default XmlTag @NotNull [] findSubTags(@NotNull String qname) {
    return java.util.Arrays.stream(getSubTags()).filter(tag -> qname.equals(tag.getName())).toArray(XmlTag[]::new);
  }

  default @Nullable String getSubTagText(@NotNull String qname) {
    XmlTag tag = findFirstSubTag(qname);
    return tag == null ? null : tag.getText();
  }

  default @NotNull String getNamespace() {
    return "";
  }

  /**
   * The namespace is ignored here, unlike IntelliJ, which matches it too.
   */
  default XmlTag @NotNull [] findSubTags(@NotNull String localName, @Nullable String namespace) {
    return java.util.Arrays.stream(getSubTags()).filter(tag -> localName.equals(tag.getLocalName())).toArray(XmlTag[]::new);
  }

  default @Nullable XmlAttribute getAttribute(@NotNull String qname) {
    return null;
  }

  default @NotNull String getNamespaceByPrefix(String prefix) {
    return "";
  }

  default @Nullable com.intellij.xml.XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
    return null;
  }

  default @Nullable com.intellij.xml.XmlElementDescriptor getDescriptor() {
    return null;
  }

  default @Nullable com.intellij.psi.xml.XmlAttribute setAttribute(String qname, String value) throws com.intellij.util.IncorrectOperationException {
    return null;
  }

  default XmlAttribute @NotNull [] getAttributes() {
    return new XmlAttribute[0];
  }
}
