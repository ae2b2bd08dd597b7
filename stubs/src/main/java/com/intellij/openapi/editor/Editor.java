// Stand-in for the host: a text editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface Editor extends UserDataHolder {
  @NotNull Document getDocument();

  /** No selection here. */
  default @NotNull SelectionModel getSelectionModel() {
    return new SelectionModel() { };
  }

  default @NotNull CaretModel getCaretModel() {
    return new CaretModel() { };
  }
}
