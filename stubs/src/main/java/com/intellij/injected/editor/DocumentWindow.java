// Stand-in for the host: the document of an injected fragment, a window on its host document.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public interface DocumentWindow extends Document {
  @NotNull Document getDelegate();

  /** The offset in the host document of an offset in this fragment. */
  int injectedToHost(int injectedOffset);
}
