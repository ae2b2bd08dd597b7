// Stand-in for the host: the text of a file open in the IDE.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface Document extends UserDataHolder {
  @NotNull String getText();

  void setText(@NotNull CharSequence text);
}
