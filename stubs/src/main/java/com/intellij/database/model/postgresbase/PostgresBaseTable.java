// Stand-in for the host: a table of a PostgreSQL-like model.
package com.intellij.database.model.postgresbase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface PostgresBaseTable extends BasicTable {
}
