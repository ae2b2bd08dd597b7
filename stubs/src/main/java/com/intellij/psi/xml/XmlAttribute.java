// Stand-in for the host: an attribute of an XML tag.
package com.intellij.psi.xml;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlAttribute extends XmlElement {
  default @NotNull String getName() {
    return "";
  }

  default @Nullable String getValue() {
    return null;
  }

  default @Nullable XmlAttributeValue getValueElement() {
    return null;
  }

  default @Nullable XmlTag getParent() {
    return null;
  }

  default @NotNull String getLocalName() {
    String name = getName();
    return name.substring(name.indexOf(':') + 1);
  }

  default @NotNull String getNamespace() {
    return "";
  }

  default @org.jetbrains.annotations.Nullable com.intellij.xml.XmlAttributeDescriptor getDescriptor() {
    return null;
  }

  /** Renames the attribute (a Kotlin `name = ...` assignment); the stand-in tree keeps the name. */
  default void setName(@NotNull String name) {
  }
}
