/*
 * Checks that XulJSClassProvider reports a JavaScript class only for XML files whose root tag is
 * in the XUL or XBL namespace.
 */
package com.intellij.lang.javascript.frameworks.mozilla;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Which XML files back a JavaScript class for Mozilla's XUL and XBL. */
class NodeXulJSClassProviderTest {
  /**
   * Builds an XmlFile whose root tag has the given namespace. Null means no root tag at all, the
   * case tested last.
   */
  private static XmlFile file(String rootNamespace) {
    return new XmlFile() {
      @Override
      public XmlTag getRootTag() {
        return rootNamespace == null ? null : new XmlTag() {
          @Override
          public String getNamespace() {
            return rootNamespace;
          }
        };
      }
    };
  }

  @Test
  void onlyXulAndXblRootsBackAClass() {
    XulJSClassProvider provider = new XulJSClassProvider();
    assertTrue(provider.hasJSClass(file("http://www.mozilla.org/keymaster/gatekeeper/there.is.only.xul")));
    assertTrue(provider.hasJSClass(file("http://www.mozilla.org/xbl")));
    assertFalse(provider.hasJSClass(file("http://www.w3.org/1999/xhtml")));
    // An empty namespace string backs no class either.
    assertFalse(provider.hasJSClass(file("")));
    // a file without a root tag
    assertFalse(provider.hasJSClass(file(null)));
  }
}
