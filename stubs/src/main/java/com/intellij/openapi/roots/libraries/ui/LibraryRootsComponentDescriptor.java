// Stand-in for the host: what a library kind tells the library editor (root types, their look, detectors, attach buttons).
package com.intellij.openapi.roots.libraries.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.roots.OrderRootType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public abstract class LibraryRootsComponentDescriptor {
  /** How the root type is shown: the host's own look here (none). */
  public @Nullable OrderRootTypePresentation getRootTypePresentation(@NotNull OrderRootType type) {
    return null;
  }

  /** The detectors of roots under attached files. */
  public abstract @NotNull List<? extends RootDetector> getRootDetectors();

  /** The chooser of the files to attach. */
  public @NotNull FileChooserDescriptor createAttachFilesChooserDescriptor(@Nullable String libraryName) {
    return new FileChooserDescriptor(true, true, true, false, true, true);
  }

  /** The extra attach buttons: none. */
  public @NotNull List<? extends AttachRootButtonDescriptor> createAttachButtons() {
    return Collections.emptyList();
  }

  /** The root types the editor shows: classes and sources. */
  public OrderRootType[] getRootTypes() {
    return new OrderRootType[]{OrderRootType.CLASSES, OrderRootType.SOURCES};
  }
}
