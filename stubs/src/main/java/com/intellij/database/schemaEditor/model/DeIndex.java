// Stand-in for the host: an index in the schema editor model.
package com.intellij.database.schemaEditor.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;

public class DeIndex extends DeObject {
  public final String name;

  public DeIndex(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  @Override
  public @NotNull ObjectKind getKind() {
    return ObjectKind.INDEX;
  }

  @Override
  public @Nullable DasObject getDasParent() {
    return null;
  }
}
