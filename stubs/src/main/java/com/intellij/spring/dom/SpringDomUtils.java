// Stand-in for the host: Spring XML helpers.
package com.intellij.spring.dom;

import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;

public final class SpringDomUtils {
  private SpringDomUtils() {
  }

  public static boolean isSpringXml(@NotNull XmlFile file) {
    return false;
  }
}
