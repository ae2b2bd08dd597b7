package com.intellij.lang.javascript.index;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An extension naming further file types whose implicit elements the JavaScript index keeps.
 */
public interface JSImplicitElementsIndexFileTypeProvider {
  ExtensionPointName<JSImplicitElementsIndexFileTypeProvider> EP_NAME =
    ExtensionPointName.create("JavaScript.implicitElementsIndexFileTypeProvider");

  FileType @NotNull [] getFileTypes();

  /** Collects the file types of every registered provider. */
  final class Provider {
    private Provider() {
    }

    public static FileType @NotNull [] getFileTypes() {
      List<FileType> fileTypes = new ArrayList<>();
      for (JSImplicitElementsIndexFileTypeProvider provider : EP_NAME.getExtensionList()) {
        fileTypes.addAll(Arrays.asList(provider.getFileTypes()));
      }
      return fileTypes.toArray(new FileType[0]);
    }
  }
}
