// Stand-in for the host: builds object paths.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;

public final class ObjectPaths {
  public static @Nullable ObjectPath of(@Nullable DasObject object) {
    return ObjectPath.of(object);
  }

  /** The search path whose current element is the given namespace. */
  public static @Nullable SearchPath searchPathOf(@Nullable DasObject namespace) {
    return SearchPath.of(of(namespace));
  }
}
