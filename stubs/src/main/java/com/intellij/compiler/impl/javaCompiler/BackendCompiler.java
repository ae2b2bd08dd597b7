// Stand-in for the host: a Java compiler the user can choose in the compiler settings.
package com.intellij.compiler.impl.javaCompiler;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface BackendCompiler {
  @NotNull String getId();

  @NotNull String getPresentableName();

  @NotNull Configurable createConfigurable();

  @NotNull Set<FileType> getCompilableFileTypes();
}
