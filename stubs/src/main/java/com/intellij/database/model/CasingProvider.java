// Stand-in for the host: something that knows how a DBMS cases identifiers of each kind.
package com.intellij.database.model;

import com.intellij.database.util.Casing;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CasingProvider {
  @NotNull Casing getCasing(@NotNull ObjectKind kind, @Nullable DasObject context);
}
