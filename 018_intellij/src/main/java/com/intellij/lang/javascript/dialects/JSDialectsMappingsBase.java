package com.intellij.lang.javascript.dialects;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * The project's per-file JavaScript language levels, by level id. No per-file level is set in this
 * build, so every file answers null and takes the project's level.
 */
public class JSDialectsMappingsBase {
  public @Nullable String getMapping(@Nullable VirtualFile file) {
    return null;
  }
}
