// Stand-in for the host: a source of downloadable web libraries, listed in the library download table.
package com.intellij.webcore.libraries.ui.download;

import com.intellij.util.download.DownloadableFileSetVersions;

public abstract class DownloadableWebLibrariesSource {
  protected DownloadableWebLibrariesSource(String name, boolean isDefault) {
  }

  /** Hands the libraries the source offers to the callback (or an error message). */
  public abstract void prepareTableModel(DownloadableFileSetVersions.FileSetVersionsCallback<DownloadableFileSetDescriptionWithUrl> callback);
}
