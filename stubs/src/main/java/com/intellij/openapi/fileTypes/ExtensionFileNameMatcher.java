// Stand-in for the host: matches the file names with one extension.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class ExtensionFileNameMatcher implements FileNameMatcher {
  private final String myDotExtension;

  public ExtensionFileNameMatcher(@NotNull String extension) {
    myDotExtension = "." + extension;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return fileName.toString().endsWith(myDotExtension);
  }
}
