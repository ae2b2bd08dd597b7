// Stand-in for the host: tells whether a file name belongs to a file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileNameMatcher {
  boolean acceptsCharSequence(@NotNull CharSequence fileName);
}
