// Stand-in for the host: a Cassandra table.
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.families.NamingFamily;
import org.jetbrains.annotations.NotNull;

public interface CassTable extends CassLikeTable, BasicTable {
  @NotNull NamingFamily<? extends BasicKey> getKeys();
}
