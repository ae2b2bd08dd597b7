// Stand-in for the host: a table in the schema editor model.
package com.intellij.database.schemaEditor.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.ObjectKind;

import java.util.ArrayList;
import java.util.List;

public class DeTable implements DasTable {
  public final String name;
  public final List<DeIndex> indices = new ArrayList<>();

  public DeTable(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  @Override
  public @NotNull ObjectKind getKind() {
    return ObjectKind.TABLE;
  }

  @Override
  public @Nullable DasObject getDasParent() {
    return null;
  }
}
