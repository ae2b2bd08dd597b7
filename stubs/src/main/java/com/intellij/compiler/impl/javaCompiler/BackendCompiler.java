// Stand-in for the host: a Java compiler the user can choose in the compiler settings.
package com.intellij.compiler.impl.javaCompiler;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface BackendCompiler {
  /** The compilers registered in the descriptor, each made for the project. */
  com.intellij.openapi.extensions.ExtensionPointName<BackendCompiler> EP_NAME = com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.java.compiler");

  @NotNull String getId();

  @NotNull String getPresentableName();

  @NotNull Configurable createConfigurable();

  @NotNull Set<FileType> getCompilableFileTypes();
}
