// Stand-in for the host: supplies indent options for particular files (extension point fileIndentOptionsProvider).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses registered at this extension point give a file's indent options, or null.
 */
public abstract class FileIndentOptionsProvider {
  public static final ExtensionPointName<FileIndentOptionsProvider> EP_NAME = ExtensionPointName.create("com.intellij.fileIndentOptionsProvider");

  public abstract @Nullable CommonCodeStyleSettings.IndentOptions getIndentOptions(@NotNull Project project,
                                                                                   @NotNull CodeStyleSettings settings,
                                                                                   @NotNull VirtualFile file);
}
