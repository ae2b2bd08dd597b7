package com.jetbrains.javascript.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Maps a project's files to the URLs a debugged page or program loads them by, and back. Each server or framework that
 * serves the project's files in its own way registers one at {@link #EP_NAME}; a mapper that does not know a URL or a
 * file answers null (or no URLs), and the next one is asked.
 */
public abstract class FileUrlMapper {
  public static final ExtensionPointName<FileUrlMapper> EP_NAME = ExtensionPointName.create("com.jetbrains.javascript.debugger.fileUrlMapper");

  /** The URLs the file is loaded by from the host of {@code authority} (any host when null); empty when unknown. */
  public abstract @NotNull List<Url> getUrls(@NotNull VirtualFile file, @NotNull Project project, @Nullable String authority);

  /** The project's file a URL stands for, or null; {@code requestor} is the page that asked for it, when known. */
  public abstract @Nullable VirtualFile getFile(@NotNull Url url, @NotNull Project project, @Nullable Url requestor);

  /** Where to go for a URL: by default its file, when this mapper knows one. */
  public @Nullable Navigatable getNavigatable(@NotNull Url url, @NotNull Project project, @Nullable Url requestor) {
    VirtualFile file = getFile(url, project, requestor);
    return file == null ? null : new OpenFileDescriptor(project, file);
  }
}
