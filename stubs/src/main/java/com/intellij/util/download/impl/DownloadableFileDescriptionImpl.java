// Stand-in for the host: one file of a downloadable set, by its address.
package com.intellij.util.download.impl;

import com.intellij.util.download.DownloadableFileDescription;
import org.jetbrains.annotations.NotNull;

public class DownloadableFileDescriptionImpl implements DownloadableFileDescription {
  private final String myDownloadUrl;

  public DownloadableFileDescriptionImpl(@NotNull String downloadUrl, @NotNull String presentableFileName, @NotNull String extension) {
    myDownloadUrl = downloadUrl;
  }

  @Override
  public @NotNull String getDownloadUrl() {
    return myDownloadUrl;
  }
}
