// Stand-in for the host: formats cell values as text.
package com.intellij.database.extractors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.datagrid.DataConsumer;

public class ObjectFormatter {
  public static class ImageInfo {
    public final String format;
    public final int width;
    public final int height;
    public final long size;
    public final byte[] bytes;

    public ImageInfo(String format, int width, int height, long size, byte[] bytes) {
      this.format = format;
      this.width = width;
      this.height = height;
      this.size = size;
      this.bytes = bytes;
    }
  }

  public static class TextInfo {
    public final byte[] bytes;

    public TextInfo(byte[] bytes) {
      this.bytes = bytes;
    }
  }

  public @Nullable Object objectToObject(@Nullable Object o, @Nullable DataConsumer.Column column) {
    return o;
  }

  public @Nullable String objectToString(@Nullable Object o, DataConsumer.Column column, Dbms dbms, boolean forDisplay) {
    return o == null ? null : String.valueOf(o);
  }

  /** Whether the column holds booleans (a BIT or BOOLEAN JDBC type). */
  public static boolean isBooleanColumn(@NotNull DataConsumer.Column column) {
    return column.type == java.sql.Types.BOOLEAN || column.type == java.sql.Types.BIT;
  }

  /** The value read as a boolean: a Boolean, a number (0 is false), or "true"/"false" ignoring case; null otherwise. */
  public static @Nullable Boolean getBooleanValue(@Nullable Object value) {
    if (value instanceof Boolean) return (Boolean)value;
    if (value instanceof Number) return ((Number)value).intValue() != 0;
    if (value instanceof String && ("true".equalsIgnoreCase((String)value) || "false".equalsIgnoreCase((String)value))) return Boolean.valueOf((String)value);
    return null;
  }

  public @NotNull com.intellij.database.run.ui.grid.editors.Formatter getTimeFormat() {
    return simpleFormat("HH:mm:ss");
  }

  public @NotNull com.intellij.database.run.ui.grid.editors.Formatter getZonedTimeFormat() {
    return simpleFormat("HH:mm:ssXXX");
  }

  private static com.intellij.database.run.ui.grid.editors.Formatter simpleFormat(String pattern) {
    return new com.intellij.database.run.ui.grid.editors.Formatter() {
      @Override
      public @NotNull String format(@Nullable Object value) {
        return value == null ? "" : new java.text.SimpleDateFormat(pattern).format(value);
      }

      @Override
      public @Nullable Object parse(@NotNull String text) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(pattern).parse(text);
      }
    };
  }

  /** The cell's value as plain text. */
  public @Nullable String getPlainValue(@NotNull DataConsumer.Column column, @NotNull DataConsumer.Row row, @NotNull Dbms dbms) {
    return objectToString(column.getValue(row), column, dbms, false);
  }
}
