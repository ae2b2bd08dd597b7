// Stand-in for the host: runs data extractors.
package com.intellij.database.extractors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.util.CharOut;

import java.util.List;

public final class ExtractorsUtil {
  /** Writes the rows through the extractor; this stand-in writes each row's values separated by tabs. */
  public static void extract(@NotNull CharOut out, @NotNull Dbms dbms, boolean transposed, @NotNull List<DataConsumer.Column> columns,
                             @NotNull DataExtractor extractor, @NotNull List<DataConsumer.Row> rows) {
    for (DataConsumer.Row row : rows) {
      StringBuilder sb = new StringBuilder();
      for (DataConsumer.Column column : columns) {
        if (sb.length() > 0) sb.append('\t');
        sb.append(column.columnNum < row.values.length ? row.values[column.columnNum] : null);
      }
      out.append(sb.append('\n'));
    }
  }

  /** The column's JDBC type. */
  public static int guessJdbcType(@NotNull DataConsumer.Column column) {
    return column.type;
  }
}
