// Stand-in for the host: a document held in memory.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public class DocumentImpl implements Document {
  private String myText;

  public DocumentImpl(@NotNull CharSequence text, boolean forUseInNonAWTThread) {
    // Ignores the thread flag, which IntelliJ's DocumentImpl honours.
    myText = text.toString();
  }

  public DocumentImpl(@NotNull CharSequence text) {
    this(text, false);
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  @Override
  public void setText(@NotNull CharSequence text) {
    myText = text.toString();
  }
}
