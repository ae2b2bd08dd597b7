// Stand-in for the host: a Cassandra keyspace, with its options (null when unknown).
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicSchema;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public interface CassSchema extends BasicSchema {
  default @Nullable Map<String, String> getReplication() { return null; }

  default @Nullable Boolean getDurableWrites() { return null; }
}
