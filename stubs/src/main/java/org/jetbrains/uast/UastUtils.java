// Stand-in for the host: unified syntax tree helpers.
package org.jetbrains.uast;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UastUtils {
  private UastUtils() {
  }

  public static <T extends UElement> @Nullable T getParentOfType(@Nullable UElement element, @NotNull Class<T> parentClass, boolean strict) {
    for (UElement e = element == null ? null : strict ? element.getUastParent() : element; e != null; e = e.getUastParent()) {
      if (parentClass.isInstance(e)) return parentClass.cast(e);
    }
    return null;
  }
}
