// Stand-in for the host: a scope narrowed to Java sources of the scope it wraps.
package com.intellij.psi.impl.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

public class JavaSourceFilterScope extends GlobalSearchScope {
  private final GlobalSearchScope myBaseScope;

  public JavaSourceFilterScope(@NotNull GlobalSearchScope delegate) {
    myBaseScope = delegate;
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    return myBaseScope.contains(file) && "java".equals(file.getExtension());
  }
}
