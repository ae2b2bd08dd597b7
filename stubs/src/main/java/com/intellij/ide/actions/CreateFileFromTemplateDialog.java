// Stand-in for the host: the "new file from template" dialog.
package com.intellij.ide.actions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class CreateFileFromTemplateDialog {
  public interface Builder {
    @NotNull Builder setTitle(@NotNull String title);

    @NotNull Builder addKind(@NotNull String kind, @Nullable Icon icon, @NotNull String templateName);
  }
}
