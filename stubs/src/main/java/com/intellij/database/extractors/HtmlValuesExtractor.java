// Stand-in for the host: writes rows as an HTML table.
package com.intellij.database.extractors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.datagrid.DataConsumer;

public class HtmlValuesExtractor implements DataExtractor {
  protected final ObjectFormatter myFormatter;

  public HtmlValuesExtractor(@NotNull ObjectFormatter formatter) {
    myFormatter = formatter;
  }

  protected String getValueAsString(@NotNull DataConsumer.Row row, @NotNull DataConsumer.Column column, @NotNull Dbms dbms, boolean forDisplay) {
    return getValueAsString(row, column, dbms, forDisplay, true);
  }

  protected String getValueAsString(@NotNull DataConsumer.Row row, @NotNull DataConsumer.Column column, @NotNull Dbms dbms, boolean forDisplay, boolean escape) {
    Object value = column.columnNum < row.values.length ? row.values[column.columnNum] : null;
    String text = myFormatter.objectToString(value, column, dbms, forDisplay);
    return escape ? escapeChars(text) : text;
  }

  protected @NotNull DataConsumer.Row getOriginalRow(@NotNull DataConsumer.Row row, @NotNull DataConsumer.Column column) {
    return row;
  }

  protected @NotNull DataConsumer.Column getOriginalColumn(@NotNull DataConsumer.Row row, @NotNull DataConsumer.Column column) {
    return column;
  }

  protected static String escapeChars(@Nullable String text) {
    return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
