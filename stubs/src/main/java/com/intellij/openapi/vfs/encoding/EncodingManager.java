// Stand-in for the host: the file encodings (the default charset here).
package com.intellij.openapi.vfs.encoding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;

public class EncodingManager {
  private static final EncodingManager INSTANCE = new EncodingManager();

  public static @NotNull EncodingManager getInstance() {
    return INSTANCE;
  }

  public @Nullable Charset getEncoding(@Nullable VirtualFile file, boolean useParentDefaults) {
    return file == null ? null : file.getCharset();
  }

  /** The default encoding of files: the platform's here. */
  public @org.jetbrains.annotations.NotNull java.nio.charset.Charset getDefaultCharset() {
    return java.nio.charset.Charset.defaultCharset();
  }
}
