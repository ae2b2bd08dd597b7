// Stand-in for the host: a primary or unique key of a table.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DasTableKey extends DasObject {
  @NotNull MultiRef<? extends DasTypedObject> getColumnsRef();
}
