// Stand-in for the host: an Exasol table.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolTable extends BasicTable {
  @Override
  @NotNull
  com.intellij.database.model.families.NamingFamily<? extends ExasolTableColumn> getColumns();
}
