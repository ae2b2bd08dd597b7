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
}
