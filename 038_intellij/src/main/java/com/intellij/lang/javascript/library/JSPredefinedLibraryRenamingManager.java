package com.intellij.lang.javascript.library;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translates between the name a predefined library is stored under and the name it is shown under, for libraries
 * renamed after their mappings were stored. No predefined library of this version has been renamed, so either
 * lookup finds nothing and the caller keeps the name it has.
 */
final class JSPredefinedLibraryRenamingManager {
  /** The shown name of the library stored under that name, or null when it was not renamed. */
  @Nullable
  String getPresentationNameBySerializationName(@NotNull String serializationName) {
    return null;
  }

  /** The stored name of the library shown under that name, or null when it was not renamed. */
  @Nullable
  String getSerializationNameByPresentationName(@NotNull String presentationName) {
    return null;
  }
}
