// Stand-in for the host: an object of a database model seen through the read-only API.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DasObject {
  @NotNull String getName();

  @NotNull ObjectKind getKind();

  @Nullable DasObject getDasParent();

  default @Nullable String getComment() {
    return null;
  }

  /** The children of the kind. */
  default @NotNull com.intellij.util.containers.JBIterable<? extends DasObject> getDasChildren(@Nullable ObjectKind kind) {
    return com.intellij.util.containers.JBIterable.empty();
  }
}
