package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.util.JsTestFqn;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The files that may hold a test of a given full name: the JavaScript and TypeScript files of a scope, as the host's
 * file-type index lists them; the caller reads each file's test structure for the names.
 */
public final class JsTestFileByTestNameIndex {
  private JsTestFileByTestNameIndex() {
  }

  /** The files in {@code scope} that may hold the test {@code fqn}, other than {@code excludedFile}. */
  public static @NotNull List<VirtualFile> findFiles(@NotNull JsTestFqn fqn, @NotNull GlobalSearchScope scope, @Nullable VirtualFile excludedFile) {
    List<VirtualFile> files = new ArrayList<>();
    for (FileType fileType : new FileType[]{JavaScriptFileType.INSTANCE, TypeScriptFileType.INSTANCE}) {
      FileTypeIndex.processFiles(fileType, file -> {
        if (!file.equals(excludedFile)) files.add(file);
        return true;
      }, scope);
    }
    return files;
  }
}
