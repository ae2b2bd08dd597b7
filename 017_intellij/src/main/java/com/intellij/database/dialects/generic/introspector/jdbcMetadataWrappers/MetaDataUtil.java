/*
 * Builds a dotted path for a model element by walking its parents up to the model root.
 */
package com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MetaDataUtil {
  private MetaDataUtil() {
  }

  /** The dotted name of the element below the model root, e.g. "DB.PUBLIC.ORDERS". */
  public static @NotNull String qName(@Nullable BasicElement element) {
    StringBuilder sb = new StringBuilder();
    for (BasicElement e = element; e != null && e.getKind() != ObjectKind.ROOT; e = e.getParent()) {
      // Each ancestor is prepended with a trailing dot. The root is left out, and a null element
      // gives an empty string.
      sb.insert(0, sb.length() == 0 ? e.getName() : e.getName() + ".");
    }
    return sb.toString();
  }
}
