// Stand-in for the host: stores settings as child elements of the form <tag value="..."/>.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each value becomes a child <tag value="..."/>; a null value adds a child with no value
 * attribute, which the readers return as null or skip.
 */
public final class JDOMExternalizerUtil {
  private static final String VALUE = "value";

  private JDOMExternalizerUtil() {
  }

  public static void addElementWithValueAttribute(@NotNull Element parent, @NotNull String childTagName, @Nullable String attrValue) {
    Element child = new Element(childTagName);
    if (attrValue != null) child.setAttribute(VALUE, attrValue);
    parent.addContent(child);
  }

  public static @Nullable String getFirstChildValueAttribute(@NotNull Element parent, @NotNull String childTagName) {
    Element child = parent.getChild(childTagName);
    return child == null ? null : child.getAttributeValue(VALUE);
  }

  public static void addChildrenWithValueAttribute(@NotNull Element parent, @NotNull String childTagName, @NotNull List<String> attrValues) {
    for (String value : attrValues) {
      addElementWithValueAttribute(parent, childTagName, value);
    }
  }

  public static @NotNull List<String> getChildrenValueAttributes(@NotNull Element parent, @NotNull String childTagName) {
    List<String> result = new ArrayList<>();
    for (Object o : parent.getChildren(childTagName)) {
      String value = ((Element)o).getAttributeValue(VALUE);
      if (value != null) result.add(value);
    }
    return result;
  }
}
