package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** The name under which a file or directory is imported from a place, with the file it resolves to. */
public interface JSModuleNameInfo {
  /** How the import path writes the file's extension. */
  enum ExtensionSettings {
    /** The path as it was found, taken over unchanged. */
    EXACT,
    /** The path keeps the file's own extension. */
    FORCE_EXTENSION,
    /** The path ends in the JavaScript extension the file compiles to. */
    FORCE_JS_EXTENSION,
    /** The path leaves the extension out. */
    NO_EXTENSION
  }

  @NotNull
  String getModuleName();

  /** The text the import statement names (the module name, with the file's extension where it is kept), in quotes. */
  @NotNull
  String getPath();

  /** Whether the name can be written into an import. */
  boolean isValid();

  /** The file or directory the name points at (a package's directory for a package name). */
  @NotNull
  VirtualFile getModuleFileOrDirectory();

  /** The file the name resolves to. */
  @NotNull
  VirtualFile getResolvedFile();
}
