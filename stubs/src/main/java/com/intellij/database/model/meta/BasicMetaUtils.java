// Stand-in for the host: copies the properties of one model element onto another (this one copies none).
package com.intellij.database.model.meta;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModElement;
import org.jetbrains.annotations.NotNull;

public final class BasicMetaUtils {
  private BasicMetaUtils() {
  }

  public static void copyProperties(@NotNull BasicElement from, @NotNull BasicModElement to, boolean skipChildren) {
  }
}
