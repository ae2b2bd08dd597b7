// Stand-in for the host: file types of REST client bodies (all plain text here).
package com.intellij.ws.rest.client;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RestClientFileUtil {
  public static @NotNull FileType findFileType(@Nullable String mimeType) {
    return PlainTextFileType.INSTANCE;
  }
}
