// Stand-in for the host: downloads a URL into a file, all or nothing.
package com.intellij.platform.templates.github;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

public final class DownloadUtil {
  private DownloadUtil() {
  }

  /** This host downloads nothing: always fails as a download that could not be made. */
  public static void downloadAtomically(@Nullable ProgressIndicator indicator, @NotNull String url, @NotNull File outputFile) throws IOException {
    throw new IOException("Cannot download " + url + ": this host makes no downloads");
  }
}
