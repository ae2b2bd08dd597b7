// Stand-in for the host: something that can be opened, with the text of the action that opens it.
package com.intellij.pom;

import org.jetbrains.annotations.Nullable;

public interface NavigatableWithText extends Navigatable {
  @Nullable
  String getNavigateActionText(boolean focusEditor);
}
