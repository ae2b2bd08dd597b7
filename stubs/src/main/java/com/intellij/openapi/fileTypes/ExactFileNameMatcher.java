// Stand-in for the host: matches one file name exactly.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class ExactFileNameMatcher implements FileNameMatcher {
  private final String myFileName;

  public ExactFileNameMatcher(@NotNull String fileName) {
    myFileName = fileName;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myFileName.contentEquals(fileName);
  }
}
