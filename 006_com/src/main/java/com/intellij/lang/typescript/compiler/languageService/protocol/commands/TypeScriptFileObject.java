/*
 * Holds the path of the one file a service command names, and the no-argument constructor leaves
 * it null. Equality goes by exact class and path. TypeScriptCommandSetRequest keys its nested
 * requests by these objects, so for equal arguments a later command replaces an earlier one.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/** The arguments of a service command that names one file. */
public class TypeScriptFileObject implements JSLanguageServiceObject {
  public LocalFilePath file;

  public TypeScriptFileObject() {
  }

  public TypeScriptFileObject(@Nullable String file) {
    this.file = LocalFilePath.create(file);
  }

  @Override
  public boolean equals(Object o) {
    // An object of a subclass never equals a base object with the same path.
    return this == o || o != null && getClass() == o.getClass() && Objects.equals(file, ((TypeScriptFileObject)o).file);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(file);
  }
}
