// Stand-in for the host: the context of a database object editor: the object edited and its data source.
package com.intellij.database.view.editors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.psi.DbDataSource;

public interface DatabaseEditorContext {
  @Nullable DbDataSource getDataSource();
}
