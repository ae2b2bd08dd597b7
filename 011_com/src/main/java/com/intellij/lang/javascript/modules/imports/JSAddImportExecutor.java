package com.intellij.lang.javascript.modules.imports;

import org.jetbrains.annotations.NotNull;

/** Adds an import of one kind (an ES6 import, a require call, ...) at the place it was made for. */
public interface JSAddImportExecutor {
  /** Adds the import, or adds the names to an existing import of the same module. */
  void createImportOrUpdateExisting(@NotNull JSImportDescriptor descriptor);

  /** Imports the candidate through its descriptor; a candidate without one has nothing to import. */
  default void createImportOrUpdateExisting(@NotNull JSImportCandidate candidate) {
    JSImportDescriptor descriptor = candidate.getDescriptor();
    if (descriptor != null) createImportOrUpdateExisting(descriptor);
  }

  /** The text of the statement that imports the descriptor, as shown to the user. */
  @NotNull
  String getImportStatementText(@NotNull JSImportDescriptor descriptor);

  /** Executors of higher priority are offered first. */
  int priority();
}
