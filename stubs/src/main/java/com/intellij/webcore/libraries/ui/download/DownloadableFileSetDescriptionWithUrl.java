// Stand-in for the host: a downloadable library with the web address of its files, which downloads itself into a project.
package com.intellij.webcore.libraries.ui.download;

import com.intellij.openapi.project.Project;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.webcore.libraries.LangScriptingContextProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public interface DownloadableFileSetDescriptionWithUrl extends DownloadableFileSetDescription {
  @NotNull String getUrl();

  void downloadLibrary(@NotNull Project project,
                       @NotNull LangScriptingContextProvider provider,
                       @Nullable Component notificationAreaComponent,
                       @Nullable Runnable onLibraryCreated);
}
