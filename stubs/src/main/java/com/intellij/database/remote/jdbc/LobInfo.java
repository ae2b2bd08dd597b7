// Stand-in for the host: a large object value read through the remote driver.
package com.intellij.database.remote.jdbc;

import java.io.File;
import java.io.Serializable;

public abstract class LobInfo<T> implements Serializable {
  public final T data;
  public final long length;

  protected LobInfo(T data, long length) {
    this.data = data;
    this.length = length;
  }

  /** Whether only part of the value was read. */
  public boolean isTruncated() {
    return false;
  }

  public static class ClobInfo extends LobInfo<String> {
    public ClobInfo(long length, String data) {
      super(data, length);
    }

    @Override
    public boolean isTruncated() {
      return data != null && data.length() < length;
    }
  }

  public static class FileClobInfo extends LobInfo<File> {
    public final String charset;

    public FileClobInfo(File file, String charset) {
      super(file, file.length());
      this.charset = charset;
    }
  }

  public static class FileBlobInfo extends LobInfo<File> {
    public FileBlobInfo(File file) {
      super(file, file.length());
    }
  }
}
