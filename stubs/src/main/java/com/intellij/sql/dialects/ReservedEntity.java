// Stand-in for the host: a name the SQL engine resolves without a definition (e.g. dual, nextval).
package com.intellij.sql.dialects;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;

public class ReservedEntity implements DasObject {
  public final String name;
  private final ObjectKind myKind;

  public ReservedEntity(@NotNull String name, @NotNull ObjectKind kind) {
    this.name = name;
    myKind = kind;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  @Override
  public @NotNull ObjectKind getKind() {
    return myKind;
  }

  @Override
  public @org.jetbrains.annotations.Nullable DasObject getDasParent() {
    return null;
  }
}
