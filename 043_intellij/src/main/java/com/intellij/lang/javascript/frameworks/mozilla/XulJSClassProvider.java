/*
 * Marks a XUL or XBL file as holding JavaScript classes, judged only by the namespace of its root
 * tag, and treats every tag in such files as a script tag.
 */
package com.intellij.lang.javascript.frameworks.mozilla;

import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassProvider;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public class XulJSClassProvider extends XmlBackedJSClassProvider {
  public boolean hasJSClass(final XmlFile file) {
    final XmlTag rootTag = file.getRootTag();
    // A file without a root tag passes null to the namespace check rather than failing here.
    return XulLanguageInjector.isMozillaXulOrXblNs(rootTag != null ? rootTag.getNamespace() : null);
  }

  public boolean isScriptTag(final XmlTag tag) {
    return true;
  }

  public boolean processAllTags() { return true; }
}
