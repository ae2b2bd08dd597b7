// Stand-in for the host: what one data import writes: the target table, its editor context and the columns to insert.
package com.intellij.database.dbimport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.datagrid.AutoValueDescriptor;
import com.intellij.database.schemaEditor.model.DeTable;
import com.intellij.database.view.editors.DatabaseEditorContext;

import java.util.List;

public class ImportInfo {
  private final DeTable myTable;
  private final DatabaseEditorContext myContext;
  private final List<AutoValueDescriptor> myConsumers;

  public ImportInfo(@NotNull DeTable table, @NotNull DatabaseEditorContext context, @NotNull List<AutoValueDescriptor> consumers) {
    myTable = table;
    myContext = context;
    myConsumers = consumers;
  }

  public @NotNull DeTable getTable() {
    return myTable;
  }

  public @NotNull DatabaseEditorContext getContext() {
    return myContext;
  }

  public @NotNull List<AutoValueDescriptor> getConsumersForInsert() {
    return myConsumers;
  }
}
