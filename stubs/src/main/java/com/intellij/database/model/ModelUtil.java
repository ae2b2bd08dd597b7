// Stand-in for the host: helpers over database models.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.families.Family;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class ModelUtil {
  private ModelUtil() {
  }

  /** The element of the family of the same kind and name as the given one. */
  public static <E extends BasicElement> @Nullable E findObject(@NotNull Family<E> family, @NotNull BasicElement similar) {
    for (E e : family) {
      if (e.getKind() == similar.getKind() && Objects.equals(e.getName(), similar.getName())) return e;
    }
    return null;
  }
}
