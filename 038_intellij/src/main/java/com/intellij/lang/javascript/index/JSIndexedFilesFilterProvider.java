package com.intellij.lang.javascript.index;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * An extension that may keep a file out of the JavaScript index; every registered one must accept
 * a file for it to be indexed.
 */
public interface JSIndexedFilesFilterProvider {
  ExtensionPointName<JSIndexedFilesFilterProvider> EP_NAME = ExtensionPointName.create("JavaScript.indexedFilesFilterProvider");

  boolean acceptInput(@NotNull VirtualFile file);
}
