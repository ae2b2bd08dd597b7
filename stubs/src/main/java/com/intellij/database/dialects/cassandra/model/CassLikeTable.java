// Stand-in for the host: a Cassandra table or materialized view, with its table options (null when unknown).
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.model.basic.BasicLikeTable;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public interface CassLikeTable extends BasicLikeTable {
  default @Nullable Double getBloomFilterFpChance() { return null; }

  default @Nullable Map<String, String> getCaching() { return null; }

  default @Nullable Boolean getCdc() { return null; }

  default @Nullable Map<String, String> getCompaction() { return null; }

  default @Nullable Map<String, String> getCompression() { return null; }

  default @Nullable Double getCrcCheckChance() { return null; }

  default @Nullable Double getDclocalReadRepairChance() { return null; }

  default @Nullable Integer getDefaultTimeToLive() { return null; }

  default @Nullable Integer getGcGraceSeconds() { return null; }

  default @Nullable Integer getMaxIndexInterval() { return null; }

  default @Nullable Integer getMemtableFlushPeriodInMs() { return null; }

  default @Nullable Integer getMinIndexInterval() { return null; }

  default @Nullable Double getReadRepairChance() { return null; }
}
