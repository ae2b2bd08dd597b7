// Stand-in for the host: an SQLite table.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SqliteTable extends BasicTable {
}
