package com.intellij.lang.javascript.index;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;

/** Adds file types whose files the JavaScript indexes read. */
public interface IndexedFileTypeProvider {
  ExtensionPointName<IndexedFileTypeProvider> EP_NAME = ExtensionPointName.create("JavaScript.indexedFileTypeProvider");

  FileType[] getFileTypesToIndex();
}
