package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import org.jetbrains.annotations.NotNull;

/** Receives the import descriptors found for an element, one at a time. */
@FunctionalInterface
public interface JSImportDescriptorProcessor {
  /** Returns false to stop the search. */
  boolean processDescriptor(@NotNull JSImportDescriptor descriptor);
}
