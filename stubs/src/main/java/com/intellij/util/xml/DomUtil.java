// Stand-in for the host: DOM helpers.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

import com.intellij.psi.PsiElement;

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
    // Always empty here, so both methods below return empty lists; IntelliJ lists the defined
    // children.
    return Collections.emptyList();
  }

  public static @Nullable DomElement getDomElement(@Nullable PsiElement element) {
    return null;
  }

  public static @NotNull <T> List<T> getDefinedChildrenOfType(@NotNull DomElement parent, @NotNull Class<T> type, boolean tags, boolean attributes) {
    List<T> result = new java.util.ArrayList<>();
    for (DomElement child : getDefinedChildren(parent, tags, attributes)) {
      if (type.isInstance(child)) result.add(type.cast(child));
    }
    return result;
  }

  public static @NotNull <T> List<T> getChildrenOfType(@NotNull DomElement parent, @NotNull Class<T> type) {
    return getDefinedChildrenOfType(parent, type, true, false);
  }
}
