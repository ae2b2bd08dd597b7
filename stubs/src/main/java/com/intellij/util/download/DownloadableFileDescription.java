// Stand-in for the host: one file of a downloadable set.
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

public interface DownloadableFileDescription {
  /** Where the file is downloaded from. */
  @NotNull String getDownloadUrl();
}
