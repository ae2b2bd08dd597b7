// Stand-in for the host: a rename usage that the rename itself rewrites.
package com.intellij.refactoring.rename.api;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface ModifiableRenameUsage extends RenameUsage {
  interface FileUpdater {
    @NotNull Collection<FileOperation> prepareFileUpdate(@NotNull ModifiableRenameUsage usage, @NotNull String newName);
  }
}
