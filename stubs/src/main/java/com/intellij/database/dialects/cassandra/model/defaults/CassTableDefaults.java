// Stand-in for the host: the server's default values of Cassandra table options.
package com.intellij.database.dialects.cassandra.model.defaults;

import java.util.Map;

public final class CassTableDefaults {
  public static final String comment = "";
  public static final Map<String, String> caching = Map.of("keys", "ALL", "rows_per_partition", "NONE");
  public static final Map<String, String> compaction =
    Map.of("class", "org.apache.cassandra.db.compaction.SizeTieredCompactionStrategy", "max_threshold", "32", "min_threshold", "4");
  public static final Map<String, String> compression =
    Map.of("chunk_length_in_kb", "64", "class", "org.apache.cassandra.io.compress.LZ4Compressor");

  private CassTableDefaults() {
  }
}
