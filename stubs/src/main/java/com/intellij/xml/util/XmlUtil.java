// Stand-in for the host: XML helpers.
package com.intellij.xml.util;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.Nullable;

public final class XmlUtil {
  private XmlUtil() {
  }

  /** The file that defines the namespace; the host's resource catalogue is absent here, so none. */
  public static @Nullable XmlFile findNamespace(PsiFile base, String namespace) {
    return null;
  }
}
