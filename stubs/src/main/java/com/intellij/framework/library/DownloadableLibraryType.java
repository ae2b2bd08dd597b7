// Stand-in for the host: a library type whose versions are listed in XML files and can be downloaded.
package com.intellij.framework.library;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.net.URL;

public abstract class DownloadableLibraryType {
  protected DownloadableLibraryType(@NotNull String libraryCategoryName, @NotNull String libraryTypeId, @NotNull String groupId,
                                    Icon icon, URL @NotNull ... localUrls) {
  }

  public abstract String @NotNull [] getDetectionClassNames();
}
