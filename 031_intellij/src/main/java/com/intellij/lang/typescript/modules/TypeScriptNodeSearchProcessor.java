package com.intellij.lang.typescript.modules;

/** Finds the entry file of a package directory for TypeScript: its typings, else its index declarations or sources. */
public final class TypeScriptNodeSearchProcessor {
  /** The shared processor; the same one TypeScript node references resolve with. */
  public static final TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor TS_PROCESSOR = TypeScriptNodeReference.TS_PROCESSOR;

  private TypeScriptNodeSearchProcessor() {
  }
}
