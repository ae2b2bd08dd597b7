package com.intellij.lang.javascript.modules.imports;

/** What an import statement to be added brings in: a module and the names taken from it. */
public interface JSImportDescriptor {
}
