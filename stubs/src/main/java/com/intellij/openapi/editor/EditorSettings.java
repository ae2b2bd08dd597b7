// Stand-in for the host: the settings of one editor.
package com.intellij.openapi.editor;

public interface EditorSettings {
  /** Whether local symbols are renamed in place; off here, since no template runs. */
  default boolean isVariableInplaceRenameEnabled() {
    return false;
  }
}
