// Stand-in for the host: base of the actions that mark folders as roots.
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MarkRootActionBase {
  public static @Nullable ContentEntry findContentEntry(@NotNull ModifiableRootModel model, @NotNull VirtualFile vFile) {
    return null;
  }
}
