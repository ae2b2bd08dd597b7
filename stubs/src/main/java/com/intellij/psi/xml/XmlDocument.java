// Stand-in for the host: the document of an XML file.
package com.intellij.psi.xml;

import org.jetbrains.annotations.Nullable;

public interface XmlDocument extends XmlElement {
  default @Nullable Object getMetaData() {
    return null;
  }

  default @Nullable XmlTag getRootTag() {
    return null;
  }
}
