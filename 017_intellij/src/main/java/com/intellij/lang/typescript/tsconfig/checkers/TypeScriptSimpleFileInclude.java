/*
 * Models the include set of a single file: accept matches only that file, and the root files are a
 * one-element set holding it. Equality and the hash code follow the wrapped file, so two includes
 * built for the same file are interchangeable in sets or as map keys.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.typescript.tsconfig.TypeScriptFileInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

/** The include of a file no config covers: the file alone, which is also its only root. */
public final class TypeScriptSimpleFileInclude implements TypeScriptFileInclude {
  @NotNull private final VirtualFile myFile;

  public TypeScriptSimpleFileInclude(@NotNull VirtualFile file) {
    myFile = file;
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    return myFile.equals(file);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles(@NotNull Project project) {
    // Collections.singleton returns an immutable set, so callers cannot add roots to it.
    return Collections.singleton(myFile);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof TypeScriptSimpleFileInclude && myFile.equals(((TypeScriptSimpleFileInclude)o).myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }
}
