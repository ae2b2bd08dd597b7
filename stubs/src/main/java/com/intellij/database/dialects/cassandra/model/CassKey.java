// Stand-in for the host: the primary key of a Cassandra table, with its clustering order.
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicKey;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public interface CassKey extends BasicKey {
  /** Whether every clustering column is in its default (ascending) order. */
  default boolean isDefaultClusteringOrder() {
    return true;
  }

  /** The clustering columns with their order, e.g. "ts desc, id asc", each name written through the function. */
  default @NotNull String getClusteringOrderBy(@NotNull Function<String, String> nameWriter) {
    return "";
  }
}
