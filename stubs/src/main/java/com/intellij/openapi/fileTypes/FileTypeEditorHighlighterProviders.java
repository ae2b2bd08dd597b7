// Stand-in for the host: the editor highlighter providers registered per file type (editorHighlighterProvider).
package com.intellij.openapi.fileTypes;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileTypeEditorHighlighterProviders {
  public static final FileTypeEditorHighlighterProviders INSTANCE = new FileTypeEditorHighlighterProviders();

  private FileTypeEditorHighlighterProviders() {
  }

  /** The provider registered for the file type's name; null where none is. */
  public @Nullable EditorHighlighterProvider forFileType(@NotNull FileType fileType) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.editorHighlighterProvider").stream()
      .filter(registration -> fileType.getName().equals(registration.attributes.get("filetype")))
      .map(registry::getInstance).map(EditorHighlighterProvider.class::cast).findFirst().orElse(null);
  }
}
