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
}
