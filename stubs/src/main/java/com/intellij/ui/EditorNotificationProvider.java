// Stand-in for the host: supplies banners shown above editors (extension point editorNotificationProvider).
package com.intellij.ui;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.function.Function;

public interface EditorNotificationProvider {
  ExtensionPointName<EditorNotificationProvider> EP_NAME = ExtensionPointName.create("com.intellij.editorNotificationProvider");

  @Nullable Function<? super @NotNull FileEditor, ? extends @Nullable JComponent> collectNotificationData(@NotNull Project project,
                                                                                                      @NotNull VirtualFile file);
}
