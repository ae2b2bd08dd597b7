// Stand-in for the host: renames an element of a modifiable model.
package com.intellij.database.view;

import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModNamedElement;
import org.jetbrains.annotations.NotNull;

public class RenameHelper {
  public RenameHelper(@NotNull BasicModModel model) {
  }

  public void rename(@NotNull BasicModNamedElement element, @NotNull String newName) {
    element.setName(newName);
  }
}
