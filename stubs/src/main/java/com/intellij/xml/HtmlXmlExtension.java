// Stand-in for the host: the XML extension of HTML files.
package com.intellij.xml;

import com.intellij.psi.PsiFile;

public class HtmlXmlExtension extends XmlExtension {
  @Override
  public boolean isAvailable(PsiFile file) {
    return false;
  }
}
