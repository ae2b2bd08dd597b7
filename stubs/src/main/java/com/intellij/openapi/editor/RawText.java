// Stand-in for the host: the text as it was in the source of a copy (before any escaping was undone).
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public final class RawText {
  public final @Nullable String rawText;

  public RawText(@Nullable String rawText) {
    this.rawText = rawText;
  }
}
