// Stand-in for the host: a table in the schema editor model.
package com.intellij.database.schemaEditor.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.ObjectKind;

import java.util.ArrayList;
import java.util.List;

public class DeTable extends DeObject implements DasTable {
  public final String name;
  public final List<DeIndex> indices = new ArrayList<>();
  public final List<DeObject> foreignKeys = new ArrayList<>();
  public final List<DeObject> keys = new ArrayList<>();

  public DeTable(@NotNull String name) {
    this.name = name;
  }

  /** Whether the table differs from the other one, the given children of each left out; this host compares nothing. */
  public boolean isAlteredIgnoringChild(@NotNull DeObject other, @NotNull java.util.Collection<DeObject> ignored1,
                                        @NotNull java.util.Collection<DeObject> ignored2) {
    return false;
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
