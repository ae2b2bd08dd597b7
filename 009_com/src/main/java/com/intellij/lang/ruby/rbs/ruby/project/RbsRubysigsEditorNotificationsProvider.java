/*
 * Shows an informational banner above the editor of an RBS file that lies inside the rubysigs
 * synthetic library of the project's Ruby SDK, naming the RBS and Ruby versions those signatures
 * were made for. Each check that fails returns a function yielding null, so no panel is shown.
 */
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotificationProvider;

import java.util.function.Function;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

public final class RbsRubysigsEditorNotificationsProvider implements EditorNotificationProvider, DumbAware {
  @Override
  public @NotNull Function<? super @NotNull FileEditor, ? extends @Nullable JComponent> collectNotificationData(@NotNull Project project, @NotNull VirtualFile file) {
    // Files that are not RBS are rejected before any SDK lookup is done.
    if (!FileTypeRegistry.getInstance().isFileOfType(file, RbsFileType.INSTANCE)) {
      return fileEditor -> null;
    }

    Sdk sdk = RubySdkUtil.findRubySdk(project);
    if (sdk == null) {
      return fileEditor -> null;
    }

    RbsRubysigsSyntheticLibrary library = RbsRubysigsSyntheticLibrary.forSdk(sdk);
    // forSdk returns null when the SDK's rubysigs directory is not in the virtual file system, and
    // contains limits the banner to files under that library's roots.
    if (library == null || !library.contains(file)) {
      return fileEditor -> null;
    }
    String usedRbsVersion = library.getUsedRbsVersion();
    String usedRubyVersion = library.getUsedRubyVersion();
    // Both version files must have been read; if either value is missing, no banner is shown.
    if (usedRbsVersion == null || usedRubyVersion == null) {
      return fileEditor -> null;
    }
    String message = RbsBundle.message("rbs.rubysigs.banner", usedRbsVersion, usedRubyVersion);
    // The message is built once here and reused for each editor the returned function is applied
    // to.
    return (editor) -> new EditorNotificationPanel(editor, EditorNotificationPanel.Status.Info).text(message);
  }
}
