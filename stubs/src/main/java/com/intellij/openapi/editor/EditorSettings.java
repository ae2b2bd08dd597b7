// Stand-in for the host: the settings of one editor.
package com.intellij.openapi.editor;

public interface EditorSettings {
  /** Whether local symbols are renamed in place; off here, since no template runs. */
  default boolean isVariableInplaceRenameEnabled() {
    return false;
  }

  // Display switches of the editor; nothing is displayed here.
  default void setWhitespacesShown(boolean val) {
  }

  default void setLineMarkerAreaShown(boolean val) {
  }

  default void setIndentGuidesShown(boolean val) {
  }

  default void setLineNumbersShown(boolean val) {
  }

  default void setFoldingOutlineShown(boolean val) {
  }

  default void setAdditionalColumnsCount(int additionalColumnsCount) {
  }

  default void setAdditionalLinesCount(int additionalLinesCount) {
  }

  default void setUseSoftWraps(boolean use) {
  }
}
