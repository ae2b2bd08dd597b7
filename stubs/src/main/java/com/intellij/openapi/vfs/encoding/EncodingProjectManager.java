// Stand-in for the host: the encodings of a project's files; the default one is the application's.
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;

public class EncodingProjectManager {
  private static final EncodingProjectManager INSTANCE = new EncodingProjectManager();

  public static @NotNull EncodingProjectManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull Charset getDefaultCharset() {
    return Charset.defaultCharset();
  }
}
