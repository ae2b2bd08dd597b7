// Stand-in for the host: the library being edited in the library editor.
package com.intellij.openapi.roots.ui.configuration.libraryEditor;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface LibraryEditor {
  /** The library's files of that root type. */
  VirtualFile @NotNull [] getFiles(@NotNull OrderRootType rootType);
}
