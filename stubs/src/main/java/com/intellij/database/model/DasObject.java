// Stand-in for the host: an object of a database model seen through the read-only API.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DasObject {
  @NotNull String getName();

  @NotNull ObjectKind getKind();

  @Nullable DasObject getDasParent();
}
