// Stand-in for the host: helper functions over database model objects.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicSchema;
import org.jetbrains.annotations.NotNull;

public final class ModelFun {
  private ModelFun() {}

  /** The element with its kind and the nearest schema among itself and its ancestors. */
  @NotNull
  public static Branch branch(@NotNull BasicElement element) {
    BasicElement e = element;
    while (e != null && !(e instanceof BasicSchema)) e = e.getParent();
    return new Branch(element, (BasicSchema)e);
  }

  /** The schema the database marks as current, if any. */
  @org.jetbrains.annotations.Nullable
  public static BasicSchema getCurrentSchema(@NotNull com.intellij.database.model.basic.BasicDatabase database) {
    return database.getCurrentSchema();
  }
}
