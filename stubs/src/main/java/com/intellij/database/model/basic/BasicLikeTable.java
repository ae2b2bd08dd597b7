// Stand-in for the host: a table-like object (table, view, mat. view).
package com.intellij.database.model.basic;

import com.intellij.database.model.families.NamingFamily;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicLikeTable extends BasicSchemaObject {
  @NotNull
  NamingFamily<? extends BasicLikeColumn> getColumns();
}
