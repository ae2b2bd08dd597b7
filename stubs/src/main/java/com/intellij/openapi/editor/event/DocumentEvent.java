// Stand-in for the host: one change to a document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public abstract class DocumentEvent extends java.util.EventObject {
  protected DocumentEvent(@NotNull Document document) {
    super(document);
  }

  public @NotNull Document getDocument() {
    return (Document)getSource();
  }

  public abstract int getOffset();

  public abstract int getOldLength();

  public abstract @NotNull CharSequence getNewFragment();

  /** The text the change replaced: the document text before the change is not kept here, so none. */
  public @NotNull CharSequence getOldFragment() {
    return "";
  }

  /** Where the moved text goes; the change offset when the change is no move. */
  public int getMoveOffset() {
    return getOffset();
  }
}
