// Stand-in for the host: a DB2 table.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface Db2Table extends BasicTable {
}
