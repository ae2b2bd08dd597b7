// Stand-in for the host: DOM helpers.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class DomUtil {
  private DomUtil() {
  }

  public static boolean hasXml(@NotNull DomElement element) {
    return element.getXmlElement() != null;
  }

  public static @NotNull List<DomElement> getDefinedChildren(@NotNull DomElement parent, boolean tags, boolean attributes) {
    return Collections.emptyList();
  }
}
