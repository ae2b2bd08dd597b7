// Stand-in for the host: an XML file.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface XmlFile extends PsiFile, XmlElement {
  /**
   * Always null here; IntelliJ returns the file's parsed document.
   */
  default @Nullable XmlDocument getDocument() {
    return null;
  }

  default @Nullable XmlTag getRootTag() {
    XmlDocument document = getDocument();
    return document == null ? null : document.getRootTag();
  }
}
